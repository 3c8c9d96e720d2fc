package com.lanmeren.schedule;

import com.lanmeren.dis.dao.DisScheduleDao;
import com.lanmeren.dis.dao.dto.DisSchedule;
import com.lanmeren.dis.dao.impl.DisScheduleDaoImpl;

import java.sql.Timestamp;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisJobListener implements JobListener {

    private DisScheduleDao dao = new DisScheduleDaoImpl();
    private Logger log = LoggerFactory.getLogger(DisJobListener.class);
    /**
     * JobScheduler looks the listener up by this name, so one shared instance is registered once
     * and gains a key matcher per job.
     */
    public static final String listenerName = "DisJobListener";

    public void setDisDao(DisScheduleDao dao) {
        this.dao = dao;
    }

    /**
     * <p>
     * Get the name of the <code>JobListener</code>.
     * </p>
     */
    @Override
    public String getName() {
        return listenerName;
    }

    /**
     * <p>
     * Called by the <code>{@link Scheduler}</code> when a <code>{@link JobDetail}</code> is about to be executed (an associated <code>Trigger</code> has occurred).
     * </p>
     * 
     * <p>
     * This method will not be invoked if the execution of the Job was vetoed by a <code>{@link TriggerListener}</code>.
     * </p>
     * 
     * @see #jobExecutionVetoed(JobExecutionContext)
     */
    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        // UUID is put into the data map by JobScheduler.createJobDetail; if no row matches it, no
        // start time is written.
        String uuid = (String) context.getJobDetail().getJobDataMap().get("UUID");

        log.debug("Execute Start Listentr: " + context.getJobDetail().getKey());

        DisSchedule sched = dao.queryByPk(uuid);

        if ( sched != null ) {
            sched.setStarttime(new Timestamp(System.currentTimeMillis()));

            dao.update(sched);
        }
    }

    /**
     * <p>
     * Called by the <code>{@link Scheduler}</code> when a <code>{@link JobDetail}</code> was about to be executed (an associated <code>{@link Trigger}</code> has occurred), but a
     * <code>{@link TriggerListener}</code> vetoed it's execution.
     * </p>
     * 
     * @see #jobToBeExecuted(JobExecutionContext)
     */
    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
    }

    /**
     * <p>
     * Called by the <code>{@link Scheduler}</code> after a <code>{@link JobDetail}</code> has been executed, and be for the associated <code>Trigger</code>'s <code>triggered(xx)</code>
     * method has been called.
     * </p>
     */
    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        log.info("Execute End Listentr: " + context.getJobDetail().getKey());

        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        String uuid = (String) dataMap.get("UUID");
        // When a row is found, RETURN_CD must be present, since its toString() is called without a
        // null check.
        Integer status = (Integer) dataMap.get("RETURN_CD");
        String result = dataMap.getString("EXE_RESULT");

        DisSchedule sched = dao.queryByPk(uuid);

        if ( sched != null ) {
            sched.setStatus(status.toString());
            sched.setEndtime(new Timestamp(System.currentTimeMillis()));

            // A job exception's message takes precedence over EXE_RESULT in the stored log.
            if ( jobException != null ) {
                sched.setJoblog(jobException.getMessage());
            }
            else {
                sched.setJoblog(result);
            }

            dao.update(sched);
        }
    }
}
