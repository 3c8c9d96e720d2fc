package com.lanmeren.trinity;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for code that Spring does not create. As a bean factory
 * post-processor it is made before every other singleton, so the context is already here while
 * the security filter chain is built. getContext() is null until then.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware, BeanFactoryPostProcessor {

	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}

	public static ApplicationContext getContext() {
		return context;
	}
}
