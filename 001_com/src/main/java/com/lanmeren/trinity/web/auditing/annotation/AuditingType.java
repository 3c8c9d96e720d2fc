/*
 * Marks a class, and through @Inherited its subclasses, with a required audit target type string,
 * kept at runtime so reflection can read it.
 */
package com.lanmeren.trinity.web.auditing.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditingType {
    
    /**
     * Get Reference Type of the Audit
     * 
     * @return reference type
     */
    String targetType();

}
