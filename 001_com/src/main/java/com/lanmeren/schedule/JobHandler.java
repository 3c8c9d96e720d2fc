/*
 * Reconciles a list of schedule definitions with the scheduler through JobScheduler. schdJobMap
 * maps each schedule uuid to the JobKeys created for it, one per semicolon-separated cron
 * expression. addJob creates, rebuilds, pauses or resumes jobs for each entry, and removeJob then
 * deletes the jobs of uuids that are no longer listed. Subclasses run this in a loop on a thread
 * started by start(JobHandler). stop() interrupts that thread, sets the flag and shuts the
 * scheduler down.
 */
package com.lanmeren.schedule;

import com.lanmeren.dis.dao.dto.DisSchedule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JobHandler implements Runnable {
    protected Logger log;

    /**
     * Static, yet each constructor call replaces it, so every new handler starts from an empty map
     * that is shared by all instances.
     */
    protected static Map<String, Set<JobKey>> schdJobMap;
    protected JobScheduler sched;
    protected Thread schedThread;
    protected boolean stop;

    public abstract void start();

    public JobHandler(Class<?> hanlder) {
        log = LoggerFactory.getLogger(hanlder);

        schdJobMap = new HashMap<String, Set<JobKey>>();
        sched = new JobScheduler();
        // The scheduler starts as soon as the handler is constructed, before the polling thread
        // exists.
        sched.start();
    }

    public void start(JobHandler handler) {
        schedThread = new Thread(handler);
        schedThread.start();
    }

    public void stop() {
        Thread currentThread = schedThread;
        schedThread = null;
        if ( currentThread != null ) {
            currentThread.interrupt();
        }

        // The loop checks this flag together with the interrupt status after each round; a thread
        // that is sleeping leaves through the InterruptedException instead.
        stop = true;

        sched.stop();
    }

    protected void removeJob(List<DisSchedule> list) {
        String key = null;
        // The copy starts with every registered uuid, and listed uuids are struck from it. For
        // example, registered {A, B} and list [A] leave {B}, whose jobs are then deleted.
        Map<String, Set<JobKey>> tmpMap = new HashMap<String, Set<JobKey>>(schdJobMap);

        for (DisSchedule schedJob : list) {
            key = schedJob.getScheduleuuid();

            if ( schdJobMap.containsKey(key) ) {
                tmpMap.remove(key);
            }
        }

        for (String uuid : tmpMap.keySet()) {
            schdJobMap.remove(uuid);

            Set<JobKey> jobKeySet = tmpMap.get(uuid);
            String name = null;
            String group = null;

            for (JobKey jobKey : jobKeySet) {
                name = jobKey.getName();
                group = jobKey.getGroup();

                sched.deleteJob(jobKey);
                sched.removeJobListenerMatcher(jobKey);

                log.info("Delete schedule name: " + name + ", group: " + group);
            }
        }
    }

    /**
     * Returns true when the jobs for this uuid must be rebuilt. It compares the cron expressions
     * first and then the stored CONFIG text.
     */
    protected boolean compareJob(DisSchedule disSchd, Set<JobKey> jobKeySet) {

        int curSize;
        int newSize;
        int count;

        boolean change = true;

        String newCornExpres = disSchd.getCronexpression();
        Set<String> curExpresSet = new HashSet<String>();
        String newXml = null;
        String xml = null;
        String name = null;
        String group = null;
        Set<JobDataMap> dataSet = new HashSet<JobDataMap>();

        for (JobKey jobKey : jobKeySet) {
            name = jobKey.getName();
            group = jobKey.getGroup();

            // The lookup works because each trigger shares its job's name and group.
            curExpresSet.add(sched.getCronExpression(name, group));
            dataSet.add(sched.getJobMap(jobKey));
        }

        String[] newExpres = newCornExpres.trim().split(";");

        newSize = newExpres.length;
        curSize = curExpresSet.size();

        // The current side is a set, so duplicate expressions count once. A count mismatch means a
        // rebuild, and CONFIG is not checked.
        if ( newSize != curSize ) {
            return change;
        }

        count = 0;
        String newExp = null;

        for (int i = 0; i < newSize; i++) {
            newExp = newExpres[i];

            if ( curExpresSet.contains(newExp) ) {
                count++;
            }
        }

        // For example, current {"0 0 * * * ?", "0 30 * * * ?"} and new "0 0 * * * ?;0 15 * * * ?"
        // match in size but give count 1, so change stays true.
        if ( count == curSize ) {
            change = false;
        }

        // compare xmldata
        newXml = disSchd.getXmldata();

        for (JobDataMap map : dataSet) {
            xml = (String) map.get("CONFIG");

            // CONFIG is compared only when both sides are non-null, and any single mismatch forces
            // a rebuild.
            if ( xml != null && newXml != null ) {
                xml = xml.trim();
                newXml = newXml.trim();

                if ( !xml.equals(newXml) ) {
                    change = true;
                    break;
                }
            }
        }

        return change;
    }

    protected void addJob(List<DisSchedule> list, boolean useListener) {
        boolean containJob = false;
        boolean activeJob = false;
        boolean chang = false;

        Set<JobKey> jobKeySet = null;

        for (DisSchedule schedJob : list) {
            String jobuuid = schedJob.getScheduleuuid();

            log.debug("Job: " + schedJob.getScheduleuuid());
            log.debug("Corn Expression: " + schedJob.getCronexpression());

            String active = schedJob.getActivate();

            containJob = schdJobMap.containsKey(jobuuid);
            // Only the exact string "1" counts as active. A registered uuid is still handled when
            // inactive, so that its jobs get paused.
            activeJob = "1".equals(active);

            if (activeJob || containJob) {
                if ( containJob ) {
                    jobKeySet = schdJobMap.get(jobuuid);

                    chang = compareJob(schedJob, jobKeySet);
                    if ( chang ) {
                        updateSchedule(jobKeySet, schedJob, useListener);
                    }

                    // active is parsed as an integer there, so a non-numeric flag throws and
                    // escapes addJob.
                    sched.changeJobStatus(active, jobKeySet);
                } else {
                    log.info("Add Job: " + schedJob.getJobname() + ", group: " + schedJob.getJobgroup());

                    addSchedule(schedJob, useListener);
                }
            }
            else {
                log.debug("The job: " + schedJob.getJobname() + " is inactive");
            }
        }
    }

    protected void updateSchedule(Set<JobKey> jobKeySet, DisSchedule schedJob, boolean useListener) {
        for (JobKey jobKey : jobKeySet) {
            // Removing the old jobs first lets addSchedule reuse the same name+seq keys without a
            // conflict.
            sched.deleteJob(jobKey);
            sched.removeJobListenerMatcher(jobKey);

            log.info("Delete exist Job: " + jobKey.toString() + ", change new expression ");
        }

        schdJobMap.remove(schedJob.getScheduleuuid());

        addSchedule(schedJob, useListener);
    }

    protected void addSchedule(DisSchedule schedJob, boolean useListener) {

        Set<JobKey> jobSet = new HashSet<JobKey>();

        // seq is appended to both name and group. A job "Load" in group "G" with two expressions
        // becomes Load1 in G1 and Load2 in G2.
        int seq = 1;

        String coreExpression = schedJob.getCronexpression();
        StringTokenizer stk = new StringTokenizer(coreExpression, ";");
        JobKey jobkey = null;

        try {
            while (stk.hasMoreElements()) {
                String expres = stk.nextToken();

                JobDetail jobDetail = sched.createJobDetail(schedJob, seq);

                sched.scheduleJob(jobDetail, expres);

                if ( useListener ) {
                    sched.addListener(schedJob, seq);
                }

                jobkey = jobDetail.getKey();

                jobSet.add(jobkey);

                seq++;
            }
        }
        catch (SchedulerException e) {
            // A failure stops the loop, but the keys made so far are still stored below. Later
            // rounds then see the uuid as registered and compare it against that partial set.
            log.error("Can't add job in scheduler", e);
        }

        schdJobMap.put(schedJob.getScheduleuuid(), jobSet);
    }
}
