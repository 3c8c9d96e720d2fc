/*
 * Gives Spring's scheduled tasks their own thread pool. configureTasks hands the registrar the
 * scheduler built by taskScheduler(). That scheduler has five threads whose names start with
 * custom-schedule, and on shutdown it waits up to one second for running tasks.
 */
package com.lanmeren.trinity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

public class SchedulingConfiguration implements SchedulingConfigurer {
    private static final Logger log = LoggerFactory.getLogger(SchedulingConfiguration.class);

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setTaskScheduler(taskScheduler());
    }

    @Bean
    TaskScheduler taskScheduler(){
        log.info("Createing Custom Task Scheduler Executor");
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        executor.setPoolSize(5);
        executor.setAwaitTerminationMillis(1000);
        executor.setThreadNamePrefix("custom-schedule");
        // initialize() creates the underlying executor right away, since configureTasks uses the
        // object as soon as it is returned.
        executor.initialize();
        return executor;
    }
}
