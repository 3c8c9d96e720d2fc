/*
 * Declares a Bean Validation constraint checked by XmlDataValidator on fields, parameters and type
 * uses; it is retained at runtime so the validator can find it, and it takes effect only where
 * validation is run.
 */
package com.lanmeren.trinity.validation.constraints;

import com.lanmeren.trinity.validation.constraintvalidation.XmlDataValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates that the annotated string is well-formed XML data.
 */
@Documented
@Constraint(validatedBy = { XmlDataValidator.class })
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlData
{
	// Default text of the violation reported when the value fails the check.
	String message() default "The value should be XML data!";
	
	/**
	 * Validation groups
	 * 
	 * @return groups
	 */
	Class<?>[] groups() default
	{};
	
	/**
	 * Customized payload
	 * 
	 * @return payload
	 */
	Class<? extends Payload>[] payload() default
	{};
}
