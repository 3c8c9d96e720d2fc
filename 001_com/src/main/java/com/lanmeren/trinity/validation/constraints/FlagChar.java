package com.lanmeren.trinity.validation.constraints;

import com.lanmeren.trinity.validation.constraintvalidation.FlagCharValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates the annotated character<b>(Character)</b> or string<b>(CharSequence)</b> with length of 1, if its
 * element is one of value that configured in {@link FlagChar#flags()}.
 * <br/>
 * Supported types are:
 * <ul>
 * <li>Character and its sequence with fixed size of 1</li>
 * </ul>
 */
@Documented
@Constraint(validatedBy = { FlagCharValidator.class })
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE })
@Retention(RetentionPolicy.RUNTIME)
public @interface FlagChar
{
	String message() default "The value should be a flag character!";
	
	/**
	 * Flags
	 * 
	 * @return flag characters
	 */
	char[] flags() default
	{ '1', '0' };
	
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
