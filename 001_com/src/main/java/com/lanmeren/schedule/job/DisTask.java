package com.lanmeren.schedule.job;

import org.quartz.JobExecutionException;

/**
 * Task contract: it reports its job type, runs job data and returns an int, and exposes a message
 * result.
 */
public interface DisTask {
    public String getJobType();
    public String getMessageResult();
    public int execute(String jobType, String jobData) throws JobExecutionException;
}
