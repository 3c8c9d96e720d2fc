package com.lanmeren.trinity.lib.dryrun;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import org.springframework.stereotype.Service;

/**
 * Simulates a schedule tick by tick over runningJobQueueMap. Each queue's head moves from W to R
 * to S, with type J (Job), F (Flow) or JD (JobDAG).
 */
@Service
public class DryRunRunnable implements Runnable {

	// 运行中的队列
	private Map<String, LinkedList<DryRunJobFlowDAG>> runningJobQueueMap = new HashMap<String, LinkedList<DryRunJobFlowDAG>>();

	// 运行完成的 Flow 任务
	private Map<String, Map<String, DryRunJobFlowDAG>> flowFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>(); // <flowUid,<Job_uid,DryRunJobFlowDAG>>
	// 运行完成的 JobDAG 任务
	private Map<String, Map<String, DryRunJobFlowDAG>> jobDAGFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>(); // <jdUid,<Job_uid,DryRunJobFlowDAG>>

	/**
	 * When true, downstream stream entries must pass checkDownStreamJobFlow before being queued.
	 */
	private boolean applyDateRule = false;

	/**
	 * Counts every entry added during the run: stream, interval, and flow or JobDAG children.
	 */
	private int totalJobCount = 0;

	// ------------------------------------------------------------------------------

	private void checkRunningJob(Integer now) {
		println("checkRunningJob : " + now);
		// Queues are visited in HashMap order. When several entries share an agent, that order
		// decides which one gets the last free slot within one tick.
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			// Only the head of each queue is ever active; entries behind it wait their turn.
			DryRunJobFlowDAG dr = drList.getFirst();

			if ("R".equals(dr.getRunningStatus()) && "J".equals(dr.getType())) { // 运行中，并且是 Job
				Calendar endTime = dr.getEndRunTime();
				int endH = endTime.get(Calendar.HOUR_OF_DAY);
				int endM = endTime.get(Calendar.MINUTE);

				Calendar nowCal = getCalendar(now);
				int nowH = nowCal.get(Calendar.HOUR_OF_DAY);
				int nowM = nowCal.get(Calendar.MINUTE);

				// A job ends only on the tick whose hour and minute equal its preset end time. The
				// date part is not compared, so the check matches on that minute of any day.
				if ( endH == nowH && endM == nowM ) { // 时间到期，运行结束
					// The agent slot is freed as soon as the job ends, before
					// checkNextJobCanRunning starts the next head.
					dr.setRunningStatus("S");
					setJobSuccess(dr.getJobAndFlowUid());
					// 将agent上的running，减一
					agentRemove(dr);

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						// Each downstream uid is looked up with the current tick as its time. It
						// is queued at now, marked "JS", and set not to repeat.
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						// The next start is the end value plus the interval, e.g. 600 + 30 = 630.
						// The clone is queued only while getEndIntervalTime() is at least that
						// value, so an equal value still schedules.
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							// A clone is queued so the finished entry keeps status S and its own
							// times while the next run is tracked separately.
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}else if ("R".equals(dr.getRunningStatus()) && "F".equals(dr.getType())) { // 运行中，并且是 Flow
				DryRunFlowRunner finder = dr.getFlowRunner();
				if (finder.isComplete()) {
					dr.setRunningStatus("S");
					// Flows have no preset end, so the end time is the tick on which the runner
					// reports completion. The next interval start is computed from it.
					dr.setEndRunTime(getCalendar(now));
					setJobSuccess(dr.getJobAndFlowUid());
					// 清空 流程 运行的标记
					clearFlowStatus(dr.getJobAndFlowUid());

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}else if ("R".equals(dr.getRunningStatus()) && "JD".equals(dr.getType())) { // 运行中，并且是 JobDAG
				DryRunJobDAGRunner jdr = dr.getJobDAGRunner();
				if (jdr.isComplete()) {
					dr.setRunningStatus("S");
					dr.setEndRunTime(getCalendar(now));
					setJobSuccess(dr.getJobAndFlowUid());
					// 清空 任务DAG 运行的标记
					clearJobDAGStatus(dr.getJobAndFlowUid());

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}
		}
	}
	
	private void checkWaitingJobCanRunning(Integer now) {
		println("checkWaitingJobCanRunning : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			if ("W".equals(dr.getRunningStatus())) {
				if ("J".equals(dr.getType())) { // 等待，并且是 Job
					// The mutex is checked first. A job starts only when no mutex blocks it, it is
					// inside its time window, it has no dependency or a satisfied one, and its
					// agent has a free slot.
					if ( ((!dr.isMutexJob()) || (!checkMutexJob(dr))) && // 如果 启用了 互斥锁 ，并且发现 已有 job运行 ，不执行
							isInTimeWindows(dr,now) && // 不在 时间窗口中，不执行
							(!dr.isHasDependency() || checkDependencyRuleIsSuccess(dr)) && // 有触发器依赖 ，并且发现依赖未成功，不执行
							!agentIsRunningMax(dr) ) { // agent 已达到最大运维数，不执行
						dr.setStartRunTime(getCalendar(now));
						dr.setRunningStatus("R");
						dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
						dr.setRunningDescription("");
						
						// 将这个job添加到agent上
						agentAdd(dr);
					}
				}else if ("F".equals(dr.getType())) { // 等待，并且是 Flow
					// Flows wait only on the time window, with no mutex, dependency or agent
					// check.
					if (isInTimeWindows(dr,now)) { // 在 时间窗口中
						dr.setStartRunTime(getCalendar(now));
						dr.setRunningStatus("R");
						dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
						dr.setRunningDescription("");
						
						DryRunFlowRunner finder = new DryRunFlowRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
						dr.setFlowRunner(finder);
						if (finder.hasNeedRunningJob()) {
							List<String> nrList = finder.getNeedRunJobUid();
							DryRunJobFlowDAG flowJob;
							for ( String jobUid : nrList ) {
								flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
								flowJob.setRunningByFlow(true);
								flowJob.setRunningflowUid(dr.getJobAndFlowUid());
								flowJob.setRunningflowName(dr.getJobAndFlowName());
								flowJob.setRunningflowcount(dr.getRunCount());
								flowJob.setScheduleType("JF");

								// Only children accepted by checkCanAddToRun count toward
								// totalJobCount.
								if (checkCanAddToRun(flowJob, now)) {
									totalJobCount++;
								}
							}
						}
					}
				}else if ("JD".equals(dr.getType())) { // 等待，并且是 JobDAG
					// JobDAGs likewise wait only on the time window.
					if (isInTimeWindows(dr,now)) { // 在 时间窗口中
						dr.setStartRunTime(getCalendar(now));
						dr.setRunningStatus("R");
						dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
						dr.setRunningDescription("");
						
						DryRunJobDAGRunner jdfinder = new DryRunJobDAGRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
						dr.setJobDAGRunner(jdfinder);
						if (jdfinder.hasNeedRunningJob()) {
							List<String> nrList = jdfinder.getNeedRunJobUid();
							DryRunJobFlowDAG flowJob;
							for ( String jobUid : nrList ) {
								flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
								flowJob.setRunningByJobDAG(true);
								flowJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
								flowJob.setRunningJobDAGName(dr.getJobAndFlowName());
								flowJob.setRunningJobDAGcount(dr.getRunCount());
								flowJob.setScheduleType("JD");

								if (checkCanAddToRun(flowJob, now)) {
									totalJobCount++;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将成功的任务队列的第一个元素删除，
	 * 如果它是 批量流程触发的，则将该元素存入 flowFinishMap 中；
	 * 如果它是 批量任务DAG触发的，则将该元素存入 jobDAGFinishMap 中；
	 * 否则加入完成列表；
	 * 然后让队列中的下一个元素开始运行
	 * @param now
	 */
	private void checkNextJobCanRunning(Integer now) {
		println("checkNextJobCanRunning : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			// A finished head is removed only when another entry waits behind it. A lone finished
			// entry stays at the head with status S.
			if ("S".equals(dr.getRunningStatus()) && (drList.size() > 1)) { // 运行成功，并且，任务队列长度 > 1
				if ("J".equals(dr.getType())) { // 运行成功，并且是 Job
					// The agent limit is checked against the finished head. When the limit is
					// reached, the queue is left as it is and tried again on a later tick.
					if (agentIsRunningMax(dr)) { // agent 已达到最大运维数，不执行
						continue;
					}

					// The finished job goes to its flow's or JobDAG's finish map when one started
					// it; otherwise it goes to the finish list.
					DryRunJobFlowDAG firstDr = drList.removeFirst();
					if (firstDr.isRunningByFlow()) { // 如果它是 批量流程触发的
						Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(firstDr.getRunningflowUid());
						if (flowMap == null) {
							flowMap = new HashMap<String, DryRunJobFlowDAG>();
							flowFinishMap.put(firstDr.getRunningflowUid(), flowMap);
						}
						// Records are keyed by job uid, so a later run of the same job under one
						// flow replaces the earlier record.
						flowMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else if (firstDr.isRunningByJobDAG()) { // 如果它是 批量任务DAG触发的
						Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(firstDr.getRunningJobDAGUid());
						if (jobDAGMap == null) {
							jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
							jobDAGFinishMap.put(firstDr.getRunningJobDAGUid(), jobDAGMap);
						}
						jobDAGMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else {
						addToFinish(firstDr);
					}

					// The next entry starts at once. The mutex, time window and dependency checks
					// used for waiting jobs are not applied here.
					dr = drList.getFirst();
					dr.setStartRunTime(getCalendar(now));
					dr.setRunningStatus("R");
					dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
					dr.setRunningDescription("");
					
					// 将这个job添加到agent上
					agentAdd(dr);
				}else if ("F".equals(dr.getType())) { // 运行成功，并且是 Flow
					DryRunJobFlowDAG firstDr = drList.removeFirst();
					if (firstDr.isRunningByFlow()) { // 如果它是 批量流程触发的
						Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(firstDr.getRunningflowUid());
						if (flowMap == null) {
							flowMap = new HashMap<String, DryRunJobFlowDAG>();
							flowFinishMap.put(firstDr.getRunningflowUid(), flowMap);
						}
						flowMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else {
						addToFinish(firstDr);
					}

					dr = drList.getFirst();
					dr.setStartRunTime(getCalendar(now));
					dr.setRunningStatus("R");
					dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
					dr.setRunningDescription("");

					// Records kept under this flow's uid are dropped before its new runner is
					// built, so the new run starts with no finished children recorded.
					flowFinishMap.remove(dr.getJobAndFlowUid());

					DryRunFlowRunner finder = new DryRunFlowRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
					dr.setFlowRunner(finder);
					if (finder.hasNeedRunningJob()) {
						List<String> nrList = finder.getNeedRunJobUid();
						DryRunJobFlowDAG flowJob;
						for ( String jobUid : nrList ) {
							flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
							flowJob.setRunningByFlow(true);
							flowJob.setRunningflowUid(dr.getJobAndFlowUid());
							flowJob.setRunningflowName(dr.getJobAndFlowName());
							flowJob.setRunningflowcount(dr.getRunCount());
							flowJob.setScheduleType("JF");

							if (checkCanAddToRun(flowJob, now)) {
								totalJobCount++;
							}
						}
					}
				}else if ("JD".equals(dr.getType())) { // 运行成功，并且是 JobDAG
					DryRunJobFlowDAG firstDr = drList.removeFirst();
					if (firstDr.isRunningByJobDAG()) { // 如果它是 批量任务DAG触发的
						Map<String, DryRunJobFlowDAG> jobDAGMap = jobDAGFinishMap.get(firstDr.getRunningJobDAGUid());
						if (jobDAGMap == null) {
							jobDAGMap = new HashMap<String, DryRunJobFlowDAG>();
							jobDAGFinishMap.put(firstDr.getRunningJobDAGUid(), jobDAGMap);
						}
						jobDAGMap.put(firstDr.getJobAndFlowUid(), firstDr);
					}else {
						addToFinish(firstDr);
					}

					dr = drList.getFirst();
					dr.setStartRunTime(getCalendar(now));
					dr.setRunningStatus("R");
					dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
					dr.setRunningDescription("");

					// The same holds for the JobDAG: its records in jobDAGFinishMap are dropped
					// before a new runner is built.
					jobDAGFinishMap.remove(dr.getJobAndFlowUid());

					DryRunJobDAGRunner jdfinder = new DryRunJobDAGRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
					dr.setJobDAGRunner(jdfinder);
					if (jdfinder.hasNeedRunningJob()) {
						List<String> nrList = jdfinder.getNeedRunJobUid();
						DryRunJobFlowDAG flowJob;
						for ( String jobUid : nrList ) {
							flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
							flowJob.setRunningByJobDAG(true);
							flowJob.setRunningJobDAGUid(dr.getJobAndFlowUid());
							flowJob.setRunningJobDAGName(dr.getJobAndFlowName());
							flowJob.setRunningJobDAGcount(dr.getRunCount());
							flowJob.setScheduleType("JD");

							if (checkCanAddToRun(flowJob, now)) {
								totalJobCount++;
							}
						}
					}
				}
			}
		}
	}

	private void checkFlowJob(Integer now) {
		println("checkFlowJob : " + now);
		// Ready jobs are gathered first and passed to checkCanAddToRun after the loop, so
		// runningJobQueueMap is not touched while its entry set is being iterated.
		List<DryRunJobFlowDAG> newJobList = new ArrayList<DryRunJobFlowDAG>();
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			if ("F".equals(dr.getType()) && ("R".equals(dr.getRunningStatus()))) { // 运行中，并且是 Flow
				DryRunFlowRunner finder = dr.getFlowRunner();
				// The flow advances one step before its ready jobs are read.
				finder.runNextStep();

				if (finder.hasNeedRunningJob()) {
					List<String> nrList = finder.getNeedRunJobUid();
					DryRunJobFlowDAG flowJob;
					for ( String jobUid : nrList ) {
						flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
						flowJob.setRunningByFlow(true);
						flowJob.setRunningflowUid(dr.getJobAndFlowUid());
						flowJob.setRunningflowName(dr.getJobAndFlowName());
						flowJob.setRunningflowcount(dr.getRunCount());
						flowJob.setScheduleType("JF");
						newJobList.add(flowJob);
					}
				}
			}
		}

		for (DryRunJobFlowDAG byFlowJob : newJobList) {
			if (checkCanAddToRun(byFlowJob, now)) {
				totalJobCount++;
			}
		}
	}

	private void checkRunningFlow(Integer now) {
		println("checkRunningFlow : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			// A flow already marked S by checkRunningJob in the same tick no longer matches here,
			// so completion is handled once.
			if ("F".equals(dr.getType()) && ("R".equals(dr.getRunningStatus()))) { // 运行中，并且是 Flow
				DryRunFlowRunner finder = dr.getFlowRunner();
				if (finder.isComplete()) {
					dr.setRunningStatus("S");
					dr.setEndRunTime(getCalendar(now));
					setJobSuccess(dr.getJobAndFlowUid());
					// 清空 流程 运行的标记
					clearFlowStatus(dr.getJobAndFlowUid());

					// 添加 StreamJob 到 insert_job 列表
					if (dr.isHasJobStream()) {
						for ( String uid : dr.getJobSteamList() ) {
							DryRunJobFlowDAG streamDr = getJobOrFlowVO(uid, getCalendar(now).getTime());
							if (applyDateRule) {
								if (!checkDownStreamJobFlow(streamDr)) {
									continue;
								}
							}
							
							if (streamDr != null) {
								streamDr.setIntervalJob(false);
								streamDr.setRunningflowName(dr.getJobAndFlowName());
								streamDr.setRunningflowcount(dr.getRunCount());
								streamDr.setScheduleType("JS");
								
								putInInsertJobMap(streamDr, now);
								totalJobCount++;
							}
						}
					}
					// 添加下次 IntervalJob 到 insert_job 列表
					if (dr.isIntervalJob()) {
						int sTime = getHourXMinute(dr.getEndRunTime()) + dr.getInterval();
						if (dr.getEndIntervalTime() >= sTime) {
							DryRunJobFlowDAG intervalDr = dr.clone();
							intervalDr.setScheduleStartTime(getCalendar(sTime).getTime());
							putInInsertJobMap(intervalDr, sTime);
							totalJobCount++;
						}
					}
				}
			}
		}
	}

	private void checkNextFlowCanRunning(Integer now) {
		println("checkNextFlowCanRunning : " + now);
		for (Entry<String, LinkedList<DryRunJobFlowDAG>> entry : runningJobQueueMap.entrySet() ) {
			LinkedList<DryRunJobFlowDAG> drList = entry.getValue();
			if (drList.size() == 0)
				continue;

			DryRunJobFlowDAG dr = drList.getFirst();
			// This duplicates the flow branch of checkNextJobCanRunning. Whichever runs first in a
			// tick removes the head, so the other then sees the new R entry and skips it.
			if ("F".equals(dr.getType()) && ("S".equals(dr.getRunningStatus()) && (drList.size() > 1))) { // 运行完成，并且是 Flow，并且，任务队列长度 > 1
				DryRunJobFlowDAG firstDr = drList.removeFirst();

				if (firstDr.isRunningByFlow()) { // 由 流程 发起的运行
					// 添加到 flowFinishMap 中
					Map<String, DryRunJobFlowDAG> flowMap = flowFinishMap.get(firstDr.getRunningflowUid());
					if (flowMap == null) {
						flowMap = new HashMap<String, DryRunJobFlowDAG>();
						flowFinishMap.put(firstDr.getRunningflowUid(), flowMap);
					}
					flowMap.put(firstDr.getJobAndFlowUid(), firstDr);
				}else { // 本次运行不是由 流程发起的
					addToFinish(firstDr);
				}

				dr = drList.getFirst();
				dr.setStartRunTime(getCalendar(now));
				dr.setRunningStatus("R");
				dr.setRunCount(getRunCount(dr.getJobAndFlowUid()));
				dr.setRunningDescription("");

				flowFinishMap.remove(dr.getJobAndFlowUid());

				DryRunFlowRunner finder = new DryRunFlowRunner(dr.getFlowmap(), dr.getJobAndFlowUid(), this);
				dr.setFlowRunner(finder);
				if (finder.hasNeedRunningJob()) {
					List<String> nrList = finder.getNeedRunJobUid();
					DryRunJobFlowDAG flowJob;
					for ( String jobUid : nrList ) {
						flowJob = getJobOrFlowVO(jobUid, getCalendar(now).getTime());
						flowJob.setRunningByFlow(true);
						flowJob.setRunningflowUid(dr.getJobAndFlowUid());
						flowJob.setRunningflowName(dr.getJobAndFlowName());
						flowJob.setRunningflowcount(dr.getRunCount());
						flowJob.setScheduleType("JF");

						if (checkCanAddToRun(flowJob, now)) {
							totalJobCount++;
						}
					}
				}
			}
		}
	}

}
