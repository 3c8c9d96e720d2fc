/*
 * Wraps a Quartz scheduler that runs two fixed jobs in "group1": an index build at second 0 of
 * every minute, and a data clear at midnight. Each job's data map carries settings read from the
 * disconfig table. FullTextSearchServer calls deleteJob, then both add methods, then start, and
 * later calls stop. Every setting lookup opens its own database connection. A missing row and a
 * failed lookup both give "", which callers treat as unset.
 */
package com.lanmeren.dis.service;

import com.lanmeren.dis.service.job.ClearDataJob;
import com.lanmeren.dis.service.job.OneMinuteBuildJob;
import com.lanmeren.db.util.ConnectionUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneScheduler {
	private static final Logger log = LoggerFactory.getLogger(LuceneScheduler.class);


	private Scheduler sched = null;
	
	
	public LuceneScheduler() {
        try {
			sched = new StdSchedulerFactory().getScheduler();	
		} catch (SchedulerException e) {
			log.error("Error, StdSchedulerFactory initial fail.", e);
		}
	}
	
	
	/**
	 * 
	 * @param job Job Detail
	 * @param cronExpression cron expression
	 * @throws SchedulerException
	 */
	public void scheduleJob(JobDetail job, String cronExpression) throws SchedulerException {
		// An invalid cron expression surfaces from cronSchedule as a RuntimeException and is only
		// logged. A SchedulerException from registering the job still propagates to the caller.
		// The trigger reuses the job's name and group.
		try {
			String name = job.getKey().getName();
			String group = job.getKey().getGroup();
			CronTrigger trigger = TriggerBuilder.newTrigger()
					.withIdentity(name, group)
					.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
					.build();
			sched.scheduleJob(job, trigger);	
		} catch (RuntimeException e) {
			log.error("parse cron expression error.", e);
		}
	}
	
	public void addOneMinuteBuildJob(){
		JobDetail jobDetail = JobBuilder.newJob(OneMinuteBuildJob.class).withIdentity("OneMinuteBuild", "group1").build();
		JobDataMap map = jobDetail.getJobDataMap();
		// The path is resolved once, when the job is added. A later config change takes effect
		// only after a reload.
		map.put("path", getFilePath());
		try {
			  this.scheduleJob(jobDetail, "0 0/1 * * * ?");  
		} catch (SchedulerException e) {
			e.printStackTrace();
		} 
	}
	
	
	public void addClearDataJob(){
		JobDetail jobDetail = JobBuilder.newJob(ClearDataJob.class).withIdentity("ClearData", "group1").build();
		JobDataMap map = jobDetail.getJobDataMap();
		map.put("path", getFilePath());
		// Stored as an Integer. A non-numeric keepTime throws NumberFormatException out of this
		// method, because only SchedulerException is caught.
		map.put("keepTime", getKeepTime());
		try {
			  this.scheduleJob(jobDetail, "0 0 0 * * ?");  
		} catch (SchedulerException e) {
			e.printStackTrace();
		} 
	}
	
	
	 /**
	  * Covers the three keys this class may have registered, so a restart begins with no leftover
	  * jobs.
	  */
	 public void deleteJob(){
	     try {
	    	 List<JobKey> keyList = new ArrayList<JobKey>();
	    	 keyList.add(new JobKey("RangeBuild", "group1"));
	    	 keyList.add(new JobKey("OneMinuteBuild", "group1"));
	    	 keyList.add(new JobKey("ClearData", "group1"));
	    	 sched.deleteJobs(keyList);
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}
	
	
	public void start() {
		try {
			sched.start();
		} catch (SchedulerException e) {
			log.error("Error, StdScheduler start fail.", e);
		}
	}
	
	public void stop() {
		try {
			// Passing true makes shutdown wait until running jobs finish.
			sched.shutdown(true);
		} catch (SchedulerException e) {
			log.error("Error, StdScheduler shutdown fali.", e);
		}
	}
	
	/**
	 * get cron expression
	 * @return
	 */
    private String getCronExpression() {
    	// Expects "HH:mm", so "02:30" gives "0 30 02 * * ?". Any value without exactly one colon
    	// falls back to midnight.
    	String times = getConfigValue("buildIndexTime");
    	if (times != null && !times.isEmpty()) {
    		String[] temp = times.split(":");
    		if (temp.length == 2) {
    			return "0 " + temp[1] + " " + temp[0] + " * * ?";
    		}
    	}
    	return "0 0 0 * * ?";
    }
	
	private String getFilePath() {
    	String path = getConfigValue("filePath");
    	if (path != null && !path.isEmpty()) {
    		// absolute path -- like: \\, /, :\\",  like: \\myserver\abc/, /mnt/abc/, c:\\abc/
    		if (path.startsWith("\\") || path.startsWith("/") || (path.length() > 1 && path.substring(1,2).equals(":"))) {
    			return path;
    		} else {
    			// A relative value such as "index", with home "/opt/dis", becomes
    			// "/opt/dis/index".
    			return System.getProperty("com.lanmeren.dis.server.home") + File.separator + path;
    		}
    	}
    	// With no configured path, this relative name resolves against the process working
    	// directory.
    	return "FullTextSearchIndex";
    }
	
	private Integer getKeepTime() {
		String time = getConfigValue("keepTime");
		if (time != null && !time.isEmpty()) {
			// Counted in months by LuceneService.clearData, so "12" keeps one year of logs.
			return Integer.valueOf(time);
		} 
		return 6;
	}
	
	private String getConfigValue(String name) {
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
			String sql = "SELECT value FROM disconfig WHERE module = 'fulltextsearch' AND configname = ? ";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = 	ps.executeQuery();
			if (rs.next()) {
				// Only the first matching row is used if the name repeats.
				return rs.getString(1);
			}
			return "";
		} 
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (conn != null) conn.close(); } catch (SQLException e) {e.printStackTrace();}
		} 
		return "";
	}
	
}
