package com.lanmeren.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a data-movement plugin or transformer rule class as licensed under the module id; DMPluginUtil
 * and TRRuleFactory read it at run time and validate the licence key that is stored under that id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface DMLicenseCkeck {
	String id();
}
