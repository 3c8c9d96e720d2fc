/*
 * Checks that a character sequence is a UUID, leaving null to other constraints and delegating the
 * format check to StrUtil.checkUUID.
 */
package com.lanmeren.trinity.validation.constraintvalidation;

import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Implementation of {@link Uuid}, validate if the value is UUID.
 * 
 */
public class UuidValidator implements ConstraintValidator<Uuid, CharSequence>
{
	@Override
	public boolean isValid(CharSequence value, ConstraintValidatorContext context)
	{
		if (value == null)
		{
			return true;
		}
		if (!(value instanceof CharSequence))
		{
			throw new IllegalArgumentException("Illegal method signature, expected parameter of type CharSqeuence.");
		}
		
		// A hyphenated UUID in text form has 36 characters, so anything longer is rejected before
		// StrUtil.checkUUID runs.
		if(value.length() > 36)
		{
			return false;
		}
		
		return StrUtil.checkUUID(value.toString());
	}
}
