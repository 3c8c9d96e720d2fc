package com.lanmeren.trinity.validation.constraints;

import com.lanmeren.trinity.validation.constraintvalidation.UuidValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates that the annotated string is a UUID (36 characters at most).
 */
@Documented
@Constraint(validatedBy = { UuidValidator.class })
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Uuid
{
	String message() default "The value should be a UUID!";
	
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
