/*
 * Sets a LuceneService's file path from the job data map's "path" entry and then calls
 * oneMinuteBuild.
 */
package com.lanmeren.dis.service.job;

import com.lanmeren.dis.service.LuceneService;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The job will auto refresh lucene index Data.
 * 
 */
public class OneMinuteBuildJob implements Job {
	private LuceneService service = new LuceneService();
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		// A missing "path" entry makes get return null, so toString throws NullPointerException
		// before the build runs.
		service.setFilePath(data.get("path").toString());
		service.oneMinuteBuild();
	}

}
