package com.lanmeren.trinity.lib.dryrun;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean that steps a simulated day of jobs, flows and job DAGs. All scheduling state lives
 * in plain HashMap fields of this bean and carries over between the calls below.
 */
@Service
public class DryRunRunnable implements Runnable {

    @Autowired
    private IJobDAO jobDAO;

    //每天的基准时间
    public Calendar today;

    //Key:JobUID
    private Map<String, Vector<Map<String, Object>>> jobDependencyMap = new HashMap<String, Vector<Map<String, Object>>>();

    //Key:MUUID, Value:records with JobUID
    private Map<String, Vector<Map<String, Object>>> mutexJobListMap = new HashMap<String, Vector<Map<String, Object>>>();
    //Key:JobUID, Value:records with StreamJobUID
    private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<String, Vector<Map<String, Object>>>();

    /**
     * Keyed by CategoryUID. getJobVO reads BusEntityUID, BusEntityName and CategoryName from each
     * value.
     */
    private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<String, Map<String, Object>>();

    //Key:jobUid
    private Map<String, DryRunJobFlowDAG> jobRecordMap = new HashMap<String, DryRunJobFlowDAG>();
    //Key:jobUid
    private Map<String, LinkedList<DryRunJobFlowDAG>> runningJobQueueMap = new HashMap<String, LinkedList<DryRunJobFlowDAG>>();
    //Key:flowUid InnerKey:jobUid
    private Map<String, Map<String, DryRunJobFlowDAG>> flowFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();
    //Key:jobDAGUid InnerKey:jobUid
    private Map<String, Map<String, DryRunJobFlowDAG>> jobDAGFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();
    /**
     * When false, downstream stream entries skip checkDownStreamJobFlow.
     */
    private boolean applyDateRule = false;

    /**
     * Counts every instance handed to the run or wait queues, not only those that actually start.
     */
    private int totalJobCount = 0;

    /**
     * Advances each running job DAG one step and queues the children it now needs.
     */
    private void checkJobDAGJob(Integer now) {
        println("checkJobDAGJob : " + now);
        List<DryRunJobFlowDAG> newJobList = new ArrayList<DryRunJobFlowDAG>();
        Iterator<Map.Entry<String, LinkedList<DryRunJobFlowDAG>>> it = runningJobQueueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedList<DryRunJobFlowDAG>> entry = it.next();
            LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
            if (drList.size() == 0) continue;
            DryRunJobFlowDAG dr = drList.getFirst();
            // Only a DAG at the head of its queue with status "R" is stepped. Waiting or finished
            // instances are left alone.
            if (!"JD".equals(dr.getType()) || !"R".equals(dr.getRunningStatus())) continue;
            DryRunJobDAGRunner runner = dr.getJobDAGRunner();
            runner.runNextStep();
            if (runner.hasNeedRunningJob()) {
                List<String> nrList = runner.getNeedRunJobUid();
                for (String jobUid : nrList) {
                    DryRunJobFlowDAG byDAGJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
                    byDAGJob.setRunningByJobDAG(true);
                    byDAGJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
                    byDAGJob.setRunningJobDAGName(dr.getJobAndFlowName());
                    byDAGJob.setRunningJobDAGcount(dr.getRunCount());
                    byDAGJob.setScheduleType("JD");
                    newJobList.add(byDAGJob);
                }
            }
        }
        // Children are queued only after the loop. checkCanAddToRun can put new keys into
        // runningJobQueueMap, and doing that during the iteration above would make the HashMap
        // iterator throw ConcurrentModificationException.
        for (DryRunJobFlowDAG byDAGJob : newJobList) {
            if (!checkCanAddToRun(byDAGJob, now)) continue;
            totalJobCount++;
        }
    }

    /**
     * Marks running DAGs whose runner is complete as "S", then queues their stream successors and,
     * for interval DAGs, the next repetition.
     */
    private void checkRunningJobDAG(Integer now) {
        println("checkRunningJobDAG : " + now);
        Iterator<Map.Entry<String, LinkedList<DryRunJobFlowDAG>>> it = runningJobQueueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedList<DryRunJobFlowDAG>> entry = it.next();
            LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
            if (drList.size() == 0) continue;
            DryRunJobFlowDAG dr = drList.getFirst();
            if (!"JD".equals(dr.getType()) || !"R".equals(dr.getRunningStatus())) continue;
            DryRunJobDAGRunner runner = dr.getJobDAGRunner();
            if (runner.isComplete()) {
                dr.setRunningStatus("S");
                dr.setEndRunTime(getCalendar(now));
                setJobSuccess(dr.getJobAndFlowUid());
                clearJobDAGStatus(dr.getJobAndFlowUid());
                if (dr.isHasJobStream()) {
                    for (String uid : dr.getJobSteamList()) {
                        DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
                        // The date rule applies only when applyDateRule is set.
                        if (applyDateRule && !checkDownStreamJobFlow(streamDr)) continue;
                        if (streamDr == null) {
                            continue;
                        }
                        streamDr.setIntervalJob(false);
                        streamDr.setRunningJobDAGName(dr.getJobAndFlowName());
                        streamDr.setRunningJobDAGcount(dr.getRunCount());
                        streamDr.setScheduleType("JS");
                        putInInsertJobMap(streamDr, now);
                        totalJobCount++;
                    }
                }

                if (dr.isIntervalJob()) {
                    int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
                    // This continue skips only the interval repetition. Success handling and
                    // stream successors for this DAG are already done.
                    if (dr.getEndIntervalTime() < sTime) continue;
                    // The repetition is a clone with a later start time, so the finished instance
                    // keeps its own times.
                    DryRunJobFlowDAG intervalDr = dr.clone();
                    intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
                    putInInsertJobMap(intervalDr, sTime);
                    totalJobCount++;
                }

            }
        }
    }

    /**
     * A finished DAG at the head with another instance queued behind it is retired, and the next
     * instance is started with a fresh runner.
     */
    private void checkNextJobDAGCanRunning(Integer now) {
        println("checkNextJobDAGCanRunning : " + now);
        Iterator<Map.Entry<String, LinkedList<DryRunJobFlowDAG>>> it = runningJobQueueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LinkedList<DryRunJobFlowDAG>> entry = it.next();
            LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
            if (drList.size() == 0) continue;
            DryRunJobFlowDAG dr = drList.getFirst();
            if (!"JD".equals(dr.getType()) || !"S".equals(dr.getRunningStatus())) continue;
            // A finished DAG with nothing behind it stays at the head with "S". addToRun or
            // addToWait moves it out when the next instance arrives.
            if (drList.size() <= 1) continue;
            DryRunJobFlowDAG firstDr = drList.removeFirst();
            if (firstDr.isRunningByJobDAG()) {
                Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(firstDr.getRunningJobDAGUid());
                if (jobDAGMap == null) {
                    jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
                    jobDAGFinishMap.put(firstDr.getRunningJobDAGUid(), jobDAGMap);
                }
                jobDAGMap.put(firstDr.getJobAndFlowUid(), firstDr);
            } else {
                addToFinish(firstDr);
            }

            dr = drList.getFirst();
            dr.setStartRunTime(getCalendar(now));
            dr.setRunningStatus("R");
            dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
            dr.setRunningDescription("");
            // Drops child records left from this DAG's previous run before the new runner starts.
            jobDAGFinishMap.remove(dr.getJobAndFlowUid());
            DryRunJobDAGRunner jobDAGRunner = new DryRunJobDAGRunner(dr.getDagmap(), dr.getJobAndFlowUid(), this);
            dr.setJobDAGRunner(jobDAGRunner);

            if (jobDAGRunner.hasNeedRunningJob()) {
                List<String> nrList = jobDAGRunner.getNeedRunJobUid();
                for (String jobUid : nrList) {
                    DryRunJobFlowDAG flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
                    flowJob.setRunningByJobDAG(true);
                    flowJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
                    flowJob.setRunningJobDAGName(dr.getJobAndFlowName());
                    flowJob.setRunningJobDAGcount(dr.getRunCount());
                    flowJob.setScheduleType("JD");
                    if (!checkCanAddToRun(flowJob, now)) continue;
                    totalJobCount++;
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: time window, mutex, then dependency. The first failure queues
     * the instance as "W". True only means addToRun took it, and it may still wait there behind an
     * agent limit or a busy head.
     */
    private boolean checkCanAddToRun(DryRunJobFlowDAG dr, Integer runningTime) {
        if (!isInTimeWindows(dr, runningTime)) {
            //if not in time windows, add to queue and set W
            addToWait(dr, runningTime);
            return false;
        }

        if (dr.isMutexJob()) {
            if (checkMutexJob(dr)) {
                addToWait(dr, runningTime);
                return false;
            }
        }

        if (dr.isHasDependency()) {
            if (!checkDependencyRuleIsSuccess(dr)) {
                addToWait(dr, runningTime);
                return false;
            }
        }

        addToRun(dr, runningTime);
        return true;
    }

    private void addToRun(DryRunJobFlowDAG dr, Integer runningTime) {

        LinkedList<DryRunJobFlowDAG> drList = runningJobQueueMap.get(dr.getJobAndFlowUid());
        if (drList == null) {
            drList = new LinkedList<DryRunJobFlowDAG>();
            runningJobQueueMap.put(dr.getJobAndFlowUid(), drList);
        }

        // Agent capacity limits plain jobs ("J") only. Flows and DAGs skip this check.
        if ("J".equals(dr.getType()) && agentIsRunningMax(dr)) {
            dr.setRunningStatus("W");
        } else {
            // An empty queue means nothing of this uid is active, so the instance starts at once.
            if (drList.size() == 0) {
                dr.setStartRunTime(getCalendar(runningTime));
                dr.setRunningStatus("R");
                dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
                dr.setRunningDescription("");
                if ("F".equals(dr.getType())) {
                    toRunFlow(dr, runningTime);
                } else if ("JD".equals(dr.getType())) {
                    toRunJobDAG(dr, runningTime);
                } else {
                    agentAdd(dr);
                }
            } else {
                DryRunJobFlowDAG firstDr = drList.getFirst();
                // A finished head is moved to its finish map and the new instance takes its place
                // as running. A head that is "R" or "W" makes the new instance wait. For example,
                // with the queue [A:S], B starts as "R"; with [A:R], B is appended as "W".
                if ("S".equals(firstDr.getRunningStatus())) {
                    DryRunJobFlowDAG fDr = drList.removeFirst();
                    // Flow membership is checked before DAG membership. A record flagged for both
                    // goes to flowFinishMap only.
                    if (fDr.isRunningByFlow()) {
                        //put to map
                        Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(fDr.getRunningflowUid());
                        if (flowMap == null) {
                            flowMap = new HashMap<String, DryRunJobFlowDAG>();
                            flowFinishMap.put(fDr.getRunningflowUid(), flowMap);
                        }
                        flowMap.put(fDr.getJobAndFlowUid(), fDr);
                    } else if (fDr.isRunningByJobDAG()) {
                        Map<String, DryRunJobFlowDAG> dagMap = jobDAGFinishMap.get(fDr.getRunningJobDAGUid());
                        if (dagMap == null) {
                            dagMap = new HashMap<String, DryRunJobFlowDAG>();
                            jobDAGFinishMap.put(fDr.getRunningJobDAGUid(), dagMap);
                        }
                        dagMap.put(fDr.getJobAndFlowUid(), fDr);
                    } else {
                        addToFinish(fDr);
                    }
                    dr.setStartRunTime(getCalendar(runningTime));
                    dr.setRunningStatus("R");
                    dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
                    dr.setRunningDescription("");
                    if ("F".equals(dr.getType())) {
                        toRunFlow(dr, runningTime);
                    } else if ("JD".equals(dr.getType())) {
                        toRunJobDAG(dr, runningTime);
                    } else {
                        agentAdd(dr);
                    }
                } else {
                    dr.setRunningStatus("W");
                }
            }
        }
        // Appended in every branch, so queue order always follows arrival order.
        drList.add(dr);

    }

    /**
     * Always ends with dr as "W" at the tail. A finished head is still retired first, but dr is
     * never started here.
     */
    private void addToWait(DryRunJobFlowDAG dr, Integer runningTime) {
        LinkedList<DryRunJobFlowDAG> drList = runningJobQueueMap.get(dr.getJobAndFlowUid());
        if (drList == null) {
            drList = new LinkedList<DryRunJobFlowDAG>();
            runningJobQueueMap.put(dr.getJobAndFlowUid(), drList);
        }

        if (drList.size() == 0) {
            dr.setRunningStatus("W");
        } else {
            DryRunJobFlowDAG firstDr = drList.getFirst();
            if ("S".equals(firstDr.getRunningStatus())) {
                DryRunJobFlowDAG fDr = drList.removeFirst();
                if (fDr.isRunningByFlow()) {
                    //put to map
                    Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(fDr.getRunningflowUid());
                    if (flowMap == null) {
                        flowMap = new HashMap<String, DryRunJobFlowDAG>();
                        flowFinishMap.put(fDr.getRunningflowUid(), flowMap);
                    }
                    flowMap.put(fDr.getJobAndFlowUid(), fDr);
                } else if (fDr.isRunningByJobDAG()) {
                    Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(fDr.getRunningJobDAGUid());
                    if (jobDAGMap == null) {
                        jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
                        jobDAGFinishMap.put(fDr.getRunningJobDAGUid(), jobDAGMap);
                    }
                    jobDAGMap.put(fDr.getJobAndFlowUid(), fDr);
                } else {
                    addToFinish(fDr);
                }
            }
            dr.setRunningStatus("W");
        }
        drList.add(dr);
    }

    /**
     * Clears the finished-child records of this flow's previous run before a new runner reads
     * them.
     */
    private void toRunFlow(DryRunJobFlowDAG flowDr, Integer runningTime) {
        flowFinishMap.remove(flowDr.getJobAndFlowUid());
        DryRunFlowRunner flowRunner = new DryRunFlowRunner(flowDr.getFlowmap(), flowDr.getJobAndFlowUid(), this);
        flowDr.setFlowRunner(flowRunner);
        if (flowRunner.hasNeedRunningJob()) {
            List<String> nrList = flowRunner.getNeedRunJobUid();
            for (String jobUid : nrList) {
                DryRunJobFlowDAG flowJob = getJobOrFlowVO(jobUid, getCalendar(runningTime).getTime());
                // A null result means the uid is not an active job, flow or DAG, or it is outside
                // its online/offline range or in excluded time. Such children are skipped.
                if (flowJob != null) {
                    flowJob.setRunningByFlow(true);
                    flowJob.setRunningflowUid(flowDr.getJobAndFlowUid());
                    flowJob.setRunningflowName(flowDr.getJobAndFlowName());
                    flowJob.setRunningflowcount(flowDr.getRunCount());
                    flowJob.setScheduleType("JF");
                    // Counted before the checks, so children that end up waiting are included.
                    totalJobCount++;
                    if (!checkCanAddToRun(flowJob, runningTime)) continue;

                }
            }
        }
    }

    private void toRunJobDAG(DryRunJobFlowDAG flowDr, Integer runningTime) {
        jobDAGFinishMap.remove(flowDr.getJobAndFlowUid());
        DryRunJobDAGRunner dagRunner = new DryRunJobDAGRunner(flowDr.getDagmap(), flowDr.getJobAndFlowUid(), this);
        flowDr.setJobDAGRunner(dagRunner);
        if (dagRunner.hasNeedRunningJob()) {
            List<String> nrList = dagRunner.getNeedRunJobUid();
            for (String jobUid : nrList) {
                DryRunJobFlowDAG flowJob = getJobOrFlowVO(jobUid, getCalendar(runningTime).getTime());
                if (flowJob != null) {
                    flowJob.setRunningByJobDAG(true);
                    flowJob.setRunningJobDAGUid(flowDr.getJobAndFlowUid());
                    flowJob.setRunningJobDAGName(flowDr.getJobAndFlowName());
                    flowJob.setRunningJobDAGcount(flowDr.getRunCount());
                    flowJob.setScheduleType("JD");
                    totalJobCount++;
                    if (!checkCanAddToRun(flowJob, runningTime)) continue;

                }
            }
        }
    }

    /**
     * Lookup order is job, then flow, then job DAG. Null is returned when none matches.
     */
    private DryRunJobFlowDAG getJobOrFlowVO(String uid, Date scheduleStartTime) {
        DryRunJobFlowDAG vo = getJobVO(uid, scheduleStartTime);
        if (vo == null) vo = getFlowVO(uid, scheduleStartTime);
        if (vo == null) {
            vo = getJobDAGVO(uid, scheduleStartTime);
        }
        return vo;
    }

    private DryRunJobFlowDAG getJobVO(String jobUid, Date scheduleStartTime) {
        // jobRecordMap holds one template per uid, built on first use. Later calls only clone it.
        DryRunJobFlowDAG dr = jobRecordMap.get(jobUid);
        if (dr == null) {
            try {
                Map<String, Object> jobRecord = jobDAO.getDBJobRecord(jobUid);
                // Empty or inactive records are not cached, so each lookup of such a uid queries
                // the DAO again.
                if (jobRecord.size() == 0) return null;

                String activate = (String) jobRecord.get("Activate");
                // Only Activate equal to "1" counts as active.
                if (!"1".equals(activate)) return null;

                String type = "J";
                String jobName = (String) jobRecord.get("JobName");
                String agentUid = (String) jobRecord.get("AgentUID");
                String freqUid = (String) jobRecord.get("FrequencyUID");
                String busName = "";
                String busUid = "";
                String cateName = "";

                String cateUid = (String) jobRecord.get("CategoryUID");
                Integer priority = (Integer) jobRecord.get("Priority");
                Integer timeWindowBegin = (Integer) jobRecord.get("TimeWindowBegin");
                Integer timeWindowEnd = (Integer) jobRecord.get("TimeWindowEnd");
                String sOnlineDateTime = (String) jobRecord.get("OnlineDateTime");
                String sOfflineDateTime = (String) jobRecord.get("OfflineDateTime");
                Date onlineDateTime = null;
                Date offlineDateTime = null;
                String txDateRule = (String) jobRecord.get("TxDateRule");
                Integer txOffsetDay = (Integer) jobRecord.get("TxOffsetDay");

                List<String> mutexJobList = new ArrayList<String>();
                List<String> jobStreamList = new ArrayList<String>();
                List<Map<String, Object>> jobDependencyList = new ArrayList<Map<String, Object>>();

                boolean isFrequency = true;
                boolean isExecution = false;
                boolean hasJobStream = false;
                boolean hasMutexJob = false;
                boolean hasDependency = false;

                // A null or empty string means no online bound. The same holds for the offline
                // bound below.
                if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
                    // Parsed with minute precision. Seconds are not part of the stored format.
                    onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
                }
                if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
                    offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
                }

                Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
                if (busRecord.size() != 0) {
                    busUid = (String) busRecord.get("BusEntityUID");
                    busName = (String) busRecord.get("BusEntityName");
                    cateName = (String) busRecord.get("CategoryName");
                }

                //把基准時間設定到00:00:00
                Calendar onlineCal = (Calendar) today.clone();
                onlineCal.set(Calendar.HOUR_OF_DAY, 0);
                onlineCal.set(Calendar.MINUTE, 0);
                onlineCal.set(Calendar.MILLISECOND, 0);

                Calendar offlineCal = (Calendar) today.clone();
                offlineCal.set(Calendar.HOUR_OF_DAY, 23);
                offlineCal.set(Calendar.MINUTE, 59);
                offlineCal.set(Calendar.MILLISECOND, 0);

                //1.for mutex job list
                Iterator<Map.Entry<String, Vector<Map<String, Object>>>> muListIt = mutexJobListMap.entrySet().iterator();
                while (muListIt.hasNext()) {
                    Map.Entry<String, Vector<Map<String, Object>>> muListEntry = muListIt.next();
                    String muUid = muListEntry.getKey();
                    // break ensures each mutex group is listed at most once for a job, even if the
                    // job appears in it several times.
                    for (Map<String, Object> muList : muListEntry.getValue()) {
                        String muJobUid = (String) muList.get("JobUID");
                        if (muJobUid.equals(jobUid)) {
                            hasMutexJob = true;
                            mutexJobList.add(muUid);
                            break;
                        }
                    }
                }

                //2.1 for job stream list
                Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobUid);
                // Any entry, even an empty Vector, sets hasJobStream.
                if (jsVector != null) {
                    hasJobStream = true;
                    for (Map<String, Object> record : jsVector) {
                        String uid = (String) record.get("StreamJobUID");
                        jobStreamList.add(uid);
                    }
                }
                //2.2 for job dependency
                Vector<Map<String, Object>> dpVector = jobDependencyMap.get(jobUid);
                // Dependency records are copied as whole maps. The rule fields are read later by
                // checkDependencyRuleIsSuccess.
                if (dpVector != null) {
                    hasDependency = true;
                    for (Map<String, Object> record : dpVector) {
                        jobDependencyList.add(record);
                    }
                }

                //3.exclude time
                Set<String> excludeTime = getExcludeTime(jobUid, freqUid);

                // Template flags: isFrequency is true here, while the copy returned below gets
                // false.
                dr = new DryRunJobFlowDAG();
                dr.setJobAndFlowUid(jobUid);
                dr.setJobAndFlowName(jobName);
                dr.setType(type);
                dr.setFrequencyUid(freqUid);
                dr.setAgentUid(agentUid);
                dr.setMutexUidList(mutexJobList);
                dr.setJobSteamList(jobStreamList);
                dr.setJobDependencyList(jobDependencyList);
                dr.setTxDateRule(txDateRule);
                dr.setTxOffsetDay(txOffsetDay);
                dr.setPriority(priority);

                dr.setFrequency(isFrequency);
                dr.setExecution(isExecution);
                dr.setMutexJob(hasMutexJob);
                dr.setHasDependency(hasDependency);
                dr.setHasJobStream(hasJobStream);

                dr.setStartTimeWindow(timeWindowBegin);
                dr.setEndTimeWindow(timeWindowEnd);
                dr.setIntervalJob(false);
                dr.setInterval(0);
                dr.setOnlineDatetime(onlineDateTime);
                dr.setOfflineDatetime(offlineDateTime);
                dr.setExcludeTime(excludeTime);
                dr.setElapseTime(getJobElapseTime(jobUid));

                dr.setBusEntityName(busName);
                dr.setBusEntityUid(busUid);
                dr.setCategoryName(cateName);
                dr.setRunCount(0);

                jobRecordMap.put(jobUid, dr);

            } catch (Exception e) {
            }
        }
        // The per-run checks and setters below act on this clone, not on the entry kept in
        // jobRecordMap.
        dr = dr.clone();

        Date onlineDateTime = dr.getOnlineDatetime();
        if (onlineDateTime != null) {
            // The comparison is strict. A schedule time exactly equal to the online time still
            // runs, and the same applies to the offline time.
            if (onlineDateTime.getTime() > scheduleStartTime.getTime()) {
                return null;
            }
        }

        Date offlineDateTime = dr.getOfflineDatetime();
        if (offlineDateTime != null) {
            if (offlineDateTime.getTime() < scheduleStartTime.getTime()) {
                return null;
            }
        }

        Set<String> excludeTime = dr.getExcludeTime();
        // Excluded time is checked last, after the date range.
        if (isInExcludeTime(scheduleStartTime, excludeTime)) {
            return null;
        }

        dr.setScheduleStartTime(scheduleStartTime);
        // The returned instance is always non-frequency and non-execution, whatever the template
        // holds.
        dr.setFrequency(false);
        dr.setExecution(false);
        return dr;
    }

}
