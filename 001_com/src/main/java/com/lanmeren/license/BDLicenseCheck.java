package com.lanmeren.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a big-data plugin class (or factory method) as licensed under the module id; BDUtil reads it at
 * run time and validates the plugin's licence key against that id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface BDLicenseCheck {
	String id();
}
