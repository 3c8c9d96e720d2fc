package com.lanmeren.trinity.web.auditing.annotation;

import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps these values readable by reflection while the program runs. targetType,
 * parameterUid and parameterDescription default to empty strings; action and level must always be
 * given.
 */
@Inherited
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)	
public @interface Auditing {
    
    /**
     * Get Reference Type of the Audit
     * 
     * @return reference type
     */
	String targetType() default "";
    
	/**
     * Get Action of the Audit
     * 
     * @return action
     */
    Action action();
    
    /**
     * Get Level of the Audit
     * 
     * @return level
     */
    Level level();
    
    /**
     * Get parameter that holds UID referred ID
     */
    String parameterUid() default "";

    /**
     * Get parameter that holds UID referred name
     */
    String parameterDescription() default "";
    
    /**
     * Quick evaluate
     */
    boolean quickEvaluate() default false;
}
