/*
 * Checks that a character sequence parses as XML, using the XmlMapper of the application's
 * MappingJackson2XmlHttpMessageConverter bean; null counts as valid.
 */
package com.lanmeren.trinity.validation.constraintvalidation;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.validation.constraints.XmlData;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;

import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link XmlData}, validate if the value is valid xml data.
 * 
 */
@Component
public class XmlDataValidator implements ConstraintValidator<XmlData, CharSequence>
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
		
		try
		{
			// Reading into Object.class accepts any content the mapper can read, so this checks
			// syntax rather than a schema.
			this.getXmlMapper().readValue(value.toString(), Object.class);
			
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * The converter bean is looked up through SpringContextUtil on every call, so validation
	 * follows the mapper settings that converter has at that moment.
	 */
	private XmlMapper getXmlMapper()
	{
		MappingJackson2XmlHttpMessageConverter XMLConveter = SpringContextUtil
			.getContext().getBean(MappingJackson2XmlHttpMessageConverter.class);
		
		return (XmlMapper) XMLConveter.getObjectMapper();
	}
}
