package com.lanmeren.tcpcmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks how an RPC interface method is called; methods without it are called SYNC.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Invocation {
	InvokeType value() default InvokeType.SYNC;
}
