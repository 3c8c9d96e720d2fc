package com.lanmeren.trinity.validation.constraintvalidation;

import com.lanmeren.trinity.validation.constraints.FlagChar;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Implementation of {@link FlagChar}, Validates the annotated character<b>(Character)</b> or string<b>(CharSequence)</b>
 * with length of 1, if its element is one of value that configured in {@link FlagChar#flags()}.
 * 
 */
public class FlagCharValidator implements ConstraintValidator<FlagChar, Object>
{
	private char[] flags;
	
	@Override
	public void initialize(FlagChar constraintAnnotation)
	{
		this.flags = constraintAnnotation.flags();
	}
	
	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context)
	{
		if (value == null)
		{
			return true;
		}
		
		Character c = null;
		if (value instanceof Character)
		{
			c = (Character) value;
		}
		else if (value instanceof CharSequence)
		{
			CharSequence cs = (CharSequence) value;
			if (cs.length() != 1)
			{
				return false;
			}
			c = cs.charAt(0);
		}
		else
		{
			throw new IllegalArgumentException(
				"Illegal method signature, expected parameter of type Character or CharSequence.");
		}
		
		for (char additional : this.flags)
		{
			if (c == additional)
			{
				return true;
			}
		}
		
		return false;
	}
}
