/*
 * Wraps a Quartz Scheduler from StdSchedulerFactory. It turns DisSchedule rows into DisJob details
 * with cron triggers and offers lookup, pause, resume, delete and listener-matcher operations.
 * Most methods log a SchedulerException and return a default instead of throwing. scheduleJob and
 * updateTrigger instead turn runtime errors, such as a malformed cron expression, into
 * SchedulerException. The job-type-to-class map is read once at construction and copied into each
 * job's data as CLASSNAME. One DisJobListener instance serves every listened job through key
 * matchers.
 */
package com.lanmeren.schedule;

import com.lanmeren.dis.dao.dto.DisSchedule;
import com.lanmeren.schedule.job.DisJob;
import com.lanmeren.schedule.util.SchedulePropertyUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Matcher;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobScheduler {
    private Logger log = LoggerFactory.getLogger(JobScheduler.class);

    private Scheduler sched;
    private DisJobListener jobListener;
    /**
     * <JobType, ClassName>
     */
    private Map<String, String> clsMap;

    public JobScheduler() {
        sched = null;
        jobListener = new DisJobListener();
        clsMap = new HashMap<String, String>();

        // Each property name is a job type and its value a class name, stored as written; lookups
        // trim the job type first.
        Properties prop = SchedulePropertyUtils.readScheduleProperties();
        if ( null != prop && !prop.isEmpty() ) {
            String name;
            String value;
            Set<String> nameSet = prop.stringPropertyNames();

            for (String name_ : nameSet) {
                name = name_;
                value = prop.getProperty(name);
                clsMap.put(name, value);
                log.info("add schedule task [" + name + "=" + value + "].");
            }
        }

        try {
            // If this fails, sched stays null and later calls on it throw NullPointerException.
            sched = new StdSchedulerFactory().getScheduler();
        }
        catch (SchedulerException e) {
            log.error("Error, StdSchedulerFactory initial fail.", e);
        }
    }

    public boolean checkExistJob(JobKey jobkey) {

        boolean exist = false;

        try {
            exist = sched.checkExists(jobkey);
        }
        catch (SchedulerException e) {
            exist = false;
        }

        return exist;
    }

    public JobDetail createJobDetail(DisSchedule schedJob, int seq) {
        String name = schedJob.getJobname() + seq;
        String group = schedJob.getJobgroup() + seq;
        JobDetail jobDetail = JobBuilder.newJob(DisJob.class).withIdentity(name, group).build();
        JobDataMap dataMap = jobDetail.getJobDataMap();

        // DisJobListener reads UUID back to find the row to update, and JobHandler.compareJob
        // reads CONFIG to detect changed settings.
        dataMap.put("UUID", schedJob.getScheduleuuid());
        dataMap.put("CONFIG", schedJob.getXmldata());
        dataMap.put("JOBTYPE", schedJob.getJobtype());
        
        // A null job type throws NullPointerException here. An unmapped type simply gets no
        // CLASSNAME entry.
        if (clsMap.containsKey(schedJob.getJobtype().trim())) {
            dataMap.put("CLASSNAME", clsMap.get(schedJob.getJobtype().trim()));
        }

        log.debug("parse Job");
        log.debug("Job ID: " + schedJob.getScheduleuuid());
        log.debug("JobType: " + schedJob.getJobtype());
        log.debug("JobClass: " + clsMap.get(schedJob.getJobtype().trim()));
        log.info("Create jobDetail name: " + name + ", group: " + group);

        return jobDetail;
    }

    public void scheduleJob(JobDetail job, String cronExpression) throws SchedulerException {
        try {
            String name = job.getKey().getName();
            String group = job.getKey().getGroup();

            // Giving the trigger the job's name and group lets getCronExpression and
            // changeJobStatus find it from a JobKey alone.
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(name, group).withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();

            sched.scheduleJob(job, trigger);
        }
        catch (RuntimeException e) {
            log.error("Add schedule job error .", e);
            // Wrapping the error lets addSchedule's single SchedulerException catch handle parse
            // errors too.
            throw new SchedulerException("Add schedule job error .", e);
        }
    }

    public void pauseJob(JobKey jobkey) {
        try {
            sched.pauseJob(jobkey);
        }
        catch (SchedulerException e) {
            log.error("Pause job error", e);
        }
    }

    public void resumeJob(JobKey jobkey) {
        try {
            sched.resumeJob(jobkey);
        }
        catch (SchedulerException e) {
            log.error("Resume job error", e);
        }
    }

    public void changeJobStatus(String active, Set<JobKey> jobkeySet) {
        // Only SchedulerException is caught below, so a non-numeric flag throws
        // NumberFormatException to the caller.
        int flag = Integer.valueOf(active);

        try {

            Trigger.TriggerState state;

            for (JobKey jobkey : jobkeySet) {
                // A missing trigger yields state NONE, which matches neither branch.
                state = sched.getTriggerState(new TriggerKey(jobkey.getName(), jobkey.getGroup()));

                // 活动状态，状态是停止，则恢复开启
                if ( state == Trigger.TriggerState.PAUSED && flag == 1 ) {
                    this.resumeJob(jobkey);
                }
                // 非活状态，状态为开启，则停止对应的 job
                else if ( state == Trigger.TriggerState.NORMAL && flag == 0 ) {
                    this.pauseJob(jobkey);
                }

                System.out.println("change status active: " + active + ", trigger status: " + state.name());
            }
        }
        catch (SchedulerException e) {
            log.error("Chenage job status error", e);
        }
    }

    public void deleteJob(JobKey jobkey) {
        try {
            sched.deleteJob(jobkey);
        }
        catch (SchedulerException e) {
            log.error("Remove job error: " + jobkey.toString(), e);
        }
    }

    public void updateJob(JobDetail jobdetail) {
        try {
            sched.addJob(jobdetail, true);
        }
        catch (SchedulerException e) {
            log.error("update job error.", e);
        }
    }

    public Trigger getTrigger(TriggerKey key) {
        Trigger trigger = null;

        try {
            trigger = sched.getTrigger(key);
        }
        catch (SchedulerException e) {
            log.error("Find trigger error", e);
        }

        return trigger;
    }

    public String getCronExpression(String name, String group) {
        CronTrigger trigger = (CronTrigger) getTrigger(new TriggerKey(name, group));

        // getTrigger returns null when the lookup fails or finds nothing, and this line then
        // throws NullPointerException. The cast holds for every trigger built in this class.
        return trigger.getCronExpression();
    }

    public JobDataMap getJobMap(JobKey jobkey) {
        JobDataMap map = null;
        try {
            map = sched.getJobDetail(jobkey).getJobDataMap();
        }
        catch (SchedulerException e) {
            log.error("Find JobDataMap error", e);
        }

        return map;
    }

    public void updateTrigger(String name, String group, String cronExpression) throws SchedulerException {
        try {
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(name, group).withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
            sched.rescheduleJob(new TriggerKey(name, group), trigger);
        }
        catch (RuntimeException e) {
            log.error("Update Schedule error.", e);
            throw new SchedulerException("Update Schedule error.", e);
        }
    }

    public void addListener(DisSchedule schedJob, int seq) {
        try {
            String name = schedJob.getJobname() + seq;
            String group = schedJob.getJobgroup() + seq;

            // The listener is registered only once under its name. Later jobs add another
            // KeyMatcher to that same registration.
            JobListener listener = sched.getListenerManager().getJobListener(DisJobListener.listenerName);

            if ( listener == null ) {
                sched.getListenerManager().addJobListener(jobListener, new Matcher[] { KeyMatcher.keyEquals(JobKey.jobKey(name, group)) });
            }
            else {
                sched.getListenerManager().addJobListenerMatcher(DisJobListener.listenerName, KeyMatcher.keyEquals(JobKey.jobKey(name, group)));
            }
        }
        catch (SchedulerException e) {
            log.error("Add listener error", e);
        }
    }

    public void removeJobListenerMatcher(JobKey jobkey) {
        try {
            String name = jobkey.getName();
            String group = jobkey.getGroup();

            // Only the matcher is removed; the listener stays registered even when it has no
            // matchers left.
            sched.getListenerManager().removeJobListenerMatcher(DisJobListener.listenerName, KeyMatcher.keyEquals(JobKey.jobKey(name, group)));
        }
        catch (SchedulerException e) {
            log.error("Remove JobListener Matcher error", e);
        }
    }

    public void start() {
        try {
            sched.start();
        }
        catch (SchedulerException e) {
            log.error("Error, StdScheduler start fail.", e);
        }
    }

    public void stop() {
        try {
            // Passing true makes shutdown wait for running jobs to finish.
            sched.shutdown(true);
        }
        catch (SchedulerException e) {
            log.error("Error, StdScheduler shutdown fali.", e);
        }
    }
}
