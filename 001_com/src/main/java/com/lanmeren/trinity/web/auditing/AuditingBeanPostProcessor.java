/*
 * Replaces each bean whose class carries @AuditingType with a CGLIB subclass instance whose method
 * calls go through AuditingMethodInterceptor; the new instance is autowired before it takes the
 * bean's place.
 */
package com.lanmeren.trinity.web.auditing;

import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.stereotype.Component;

/**
 * Bean processor for AuditingType annotated services
 * 
 */
@Component
public class AuditingBeanPostProcessor implements BeanPostProcessor
{
	@Autowired
	private AuditingMethodInterceptor auditingMethodInterceptor;

	@Autowired
	private AutowireCapableBeanFactory autowireCapableBeanFactory;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
	{
		// Only an annotation on the bean's runtime class is checked here.
		if (bean.getClass().isAnnotationPresent(AuditingType.class))
		{
			// Enhancer.create builds a new instance through the no-argument constructor, so the
			// class needs one; fields already set on the original bean are not carried over.
			Object proxy = Enhancer.create(bean.getClass(), auditingMethodInterceptor);

			// Because the proxy is a fresh object, its injected fields are filled here; without
			// this they would stay null.
			autowireCapableBeanFactory.autowireBean(proxy);

			return BeanPostProcessor.super.postProcessBeforeInitialization(proxy, beanName);
		}

		return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
	}
}
