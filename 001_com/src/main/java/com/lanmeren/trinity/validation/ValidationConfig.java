package com.lanmeren.trinity.validation;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

/**
 * Creates a {@link MethodValidationPostProcessor} bean to enable bean validation at the method level on a Spring Controller.
 * This is neccessary as a class annotated with {@link org.springframework.validation.annotation.Validated} must also have a
 * {@link MethodValidationPostProcessor} bean.
 *
 */
@Configuration
public class ValidationConfig
{
	@Bean
	public MethodValidationPostProcessor methodValidationPostProcessor()
	{
		return new MethodValidationPostProcessor();
	}
}
