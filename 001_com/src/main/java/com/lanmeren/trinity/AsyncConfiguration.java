/*
 * Configures Spring asynchronous processing. Uncaught exceptions from async methods go to Spring's
 * simple handler, which logs them. Spring MVC async requests run on an injected task executor with
 * a 30-second default timeout. The interceptor built by callableProcessingInterceptor is injected
 * into webMcvConfigurer and registered there, so a Callable-returning request that times out is
 * logged before the standard timeout handling runs.
 */
package com.lanmeren.trinity;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.CallableProcessingInterceptor;
import org.springframework.web.context.request.async.TimeoutCallableProcessingInterceptor;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class AsyncConfiguration implements AsyncConfigurer {

    private static final Logger log = LoggerFactory.getLogger(AsyncConfiguration.class);

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new SimpleAsyncUncaughtExceptionHandler();
    }

    @Bean
    public WebMvcConfigurer webMcvConfigurer(final AsyncTaskExecutor taskExecutor, final CallableProcessingInterceptor callableProcessingInterceptor){
        return new WebMvcConfigurer() {
            @Override
            public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
                // 30_000 is in milliseconds, so a Callable that has not finished within 30 seconds
                // is handed to the registered timeout interceptors.
                configurer.setDefaultTimeout(30_000).setTaskExecutor(taskExecutor);
                configurer.registerCallableInterceptors(callableProcessingInterceptor);
            }
        };
    }

    @Bean
    public CallableProcessingInterceptor callableProcessingInterceptor() {
        return new TimeoutCallableProcessingInterceptor() {
            @Override
            public <T> Object handleTimeout(NativeWebRequest request, Callable<T> task) throws Exception {
                log.error("Process Timeout!");
                // Delegating to the superclass keeps the standard outcome of a timeout, an
                // AsyncRequestTimeoutException that Spring MVC renders as a 503 response; the
                // override only adds the log line.
                return super.handleTimeout(request, task);
            }
        };
    }
}
