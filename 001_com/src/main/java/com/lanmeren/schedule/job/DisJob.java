package com.lanmeren.schedule.job;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of every schedule: runs the DisTask class that schedule.properties names for the
 * job type (CLASSNAME) on the schedule's xmldata (CONFIG), and leaves its result code (RETURN_CD)
 * and message (EXE_RESULT) in the job data for DisJobListener.
 */
public class DisJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		String className = data.getString("CLASSNAME");
		String jobType = data.getString("JOBTYPE");
		data.put("RETURN_CD", Integer.valueOf(-1));
		if (className == null) {
			data.put("EXE_RESULT", "No task class for job type [" + jobType + "]");
			throw new JobExecutionException("No task class for job type [" + jobType + "]");
		}
		DisTask task;
		try {
			task = (DisTask) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			data.put("EXE_RESULT", "Cannot create task [" + className + "]: " + e);
			throw new JobExecutionException(e);
		}
		int code = task.execute(jobType, data.getString("CONFIG"));
		data.put("RETURN_CD", Integer.valueOf(code));
		data.put("EXE_RESULT", task.getMessageResult());
	}
}
