/*
 * Configures a LuceneService from the job's "path" and "keepTime" data-map entries, then calls
 * clearData and clearNotExistData in that order.
 */
package com.lanmeren.dis.service.job;

import com.lanmeren.dis.service.LuceneService;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The job will clean the data , if data record is out of time.
 * 
 */
public class ClearDataJob implements Job {

	private LuceneService service = new LuceneService();

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		JobDataMap data = context.getJobDetail().getJobDataMap();
		
		service.setFilePath(data.get("path").toString());
		// keepTime must be an integer string, so "7" becomes 7, and anything else throws
		// NumberFormatException.
		service.setKeepTime(Integer.valueOf(data.get("keepTime").toString()));
		service.clearData();
		service.clearNotExistData();

	}

}
