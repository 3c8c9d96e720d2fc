package com.lanmeren.jcs.server.worker;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.stream.JobStream;
import com.lanmeren.jcs.server.utility.PropertyReader;

/**
 * Drives one task through a single pass of its state machine, chosen by task.remark: "S" finishes
 * the task or starts its next step, "H" does nothing, "E" and "T" hand off to the error and
 * terminated dispatchers, "R" polls the running step, and "" runs the previous step again.
 */
public class JCSWorkerJob {

	/**
	 * Read once per instance; a missing or non-numeric property makes Integer.valueOf throw
	 * NumberFormatException, so the worker cannot be constructed.
	 */
	private final int checkStatusTime = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));
	private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	private TaskBaseObject task = null;

	/**
	 * Any path that throws JCSDataFormatException releases the agent slot and, on most paths, the
	 * task's resources first, so a failed task holds neither.
	 */
	private void runTask() throws JCSDataFormatException, AgentCommException {

		JCSJobStep step = null;

		JCSLog.log(1, this.getClass(), describeJob() + " process running task: " + this.task.getTaskDescription());
		// remark must never be null, because every branch compares it with equals.
		if (this.task.remark.equals("S")) {
			// The completion order is: end-of-job log, TX date, meta table, agent slot, resources,
			// and then either a confirmation wait or success with downstream work.
			if (this.task.allStepsDone()) {
				this.task.setEndToNow();
				this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
				// A missing job entry is only logged, and completion goes on.
				if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
					final String errStr = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
							+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
					JCSLog.error(this.getClass(), errStr);
				}
				// This is true only for an executable task whose TX date type is "X"; a
				// non-executable task always passes false.
				final boolean isManuleTx = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
				this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(), this.task.getScheduledTime(),
						isManuleTx);
				this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
				JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(), this.task.getJobAndFlowUid());
				releaseResources();
				// A phase-start task is parked as "P" with phase "11" to wait for confirmation.
				// Downstream streams, the upstream signal and notifications are left until that
				// confirmation.
				if (this.task.isPhaseStart1()) {
					this.dbUtil.updateTaskConfirm(this.task.getTaskUid(), "N", "P", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
							this.task.getEndTime(), "11", "Waiting for confirmation.");
					this.task.setTaskStatus("P");
					this.task.setPhaseCode("11");
					TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
				} else {
					this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
							this.task.getEndTime(), "");
					this.task.setTaskStatus("S");
					this.task.setChecked(true);
					if (this.task.needsDependencyCheck()) {
						TaskQueueManager.getInstance().removeCriticalTask(this.task.getTaskUid(), this.task);
					}
					// Job, flow and DAG tasks are created from this task's uid only for an active
					// task.
					if (this.task.isActive()) {
						final JobStream newStream = new JobStream(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
								this.task.getScheduledTime(), this.task.getJobName(), this.task.getOutputPath());
						newStream.createJobTasks(this.task.getTaskUid());
						newStream.createFlowTasks(this.task.getTaskUid());
						newStream.createDagTasks(this.task.getTaskUid());
					}
					this.dbUtil.signalUpstreamReady(this.task.getTaskUid());
					// A success notice, and a second "R" notice when still pending, go out only
					// for an unforced task with maxAttempts 0.
					if (!this.task.forced && this.task.getMaxAttempts() == 0) {
						final NoticeManager notice = NoticeManager.createAndLoad(this.task.taskCode, this.task.groupCode, this.task.job.getJobUid());
						notice.notifyJobWithCount(this.task.job, "S", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
						if (this.task.isPending()) {
							notice.notifyJobWithCount(this.task.job, "R", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
						}
					}
					TaskQueueManager.getInstance().touchNextWaitingSleepTask(this.task);
				}
			} else {
				// The step fields and remark change only when a pending step exists.
				step = this.task.nextPendingStep();
				if (step != null) {
					this.task.dagKey = step.getCode();
					this.task.stepKey = step.getName();
					this.task.setLastStep(step);
					this.task.remark = "";
					this.task.statistics = null;
				}
				// The agent IP is put into paramMap before the step runs.
				this.task.paramMap.put("TASKAGENTIP", this.task.getAgent().getAgentIp());
				try {
					runStep(step, true);
					// A reloaded task gives back its agent slot, job resource and reservation, and
					// goes to the waiting sleep list. Remark "H" makes later passes skip it.
					if (this.task.isReloaded()) {
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(), this.task.getJobAndFlowUid());
						ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
						ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
						this.task.setTaskStatus("P");
						TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
						this.task.remark = "H";
						this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
					} else {
						this.task.remark = "R";
					}
				} catch (InterruptedException e) {
					// remark stays "" here when a step was found, so the next pass re-runs the
					// previous step through the "" branch.
					e.printStackTrace();
				} catch (JCSDataFormatException e) {
					JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
							this.task.getJobAndFlowUid());
					releaseResources();
					throw e;
				}
			}
		} else if (!this.task.remark.equals("H")) {
			if (this.task.remark.equals("E")) {
				dispatchTask2();
			} else if (this.task.remark.equals("T")) {
				dispatchTerminatedTask();
			} else if (this.task.remark.equals("R")) {
				// The timeout check is skipped for loaded tasks.
				if (!this.task.loaded) {
					checkTimeout();
				}
				if (JCSAgentManager.getInstance().isAgentAvailable(this.task.getAgent().getAgentUid())) {
					// A stale reason is cleared once the agent is back, and the database is
					// written only when a message exists.
					if (!"".equals(this.task.getTaskMessage())) {
						this.dbUtil.updateTaskReason(this.task.getTaskUid(), "");
						this.task.setTaskMessage("");
					}
					boolean result = false;
					// A reused task skips execution here. With result still false, it reruns
					// task.currentStep in the else branch further down.
					if (!this.task.reused) {
						// The file-receive query runs only when the job has a non-blank
						// file-receive code and the task is at step index 0. Otherwise the
						// previous step is checked.
						if (this.task.job.getFileReceiveCode() == null || this.task.job.getFileReceiveCode().trim().length() <= 0 || this.task.getCurrentStepIndex() != 0) {
							step = this.task.previousStep();
							if (step != null) {
								this.task.setLastStep(step);
								this.task.dagKey = step.getCode();
								this.task.stepKey = step.getName();
								this.task.statistics = null;
								this.task.exitFlag = false;
								try {
									if (false) {
										throw (InterruptedException) null;
									}
									result = executeJobStep(this.task.getCurrentStepIndex(), step);
									// Step statistics are recorded only when the step finished and
									// left remark at "S".
									if (result && this.task.remark.equals("S")) {
										updateStepStatistics();
									}
								} catch (InterruptedException e) {
									// Only the agent slot is released here, not the resources, and
									// the pass ends without rethrowing.
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									return;
								} catch (JCSDataFormatException e) {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									throw e;
								}
							} else {
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								throw new JCSDataFormatException("Unable to find running step to process.");
							}
						} else {

							// A query step for the file-receive code: owner is the job uid, order
							// is 0, and it is shown as "File Receiving".
							final JCSJobStep queryStep = new JCSJobStep();
							queryStep.setOwner(this.task.job.getJobUid());
							queryStep.setOrder(0);
							queryStep.setCode(this.task.job.getFileReceiveCode());
							this.task.dagKey = this.task.job.getFileReceiveCode();
							this.task.stepKey = "File Receiving";
							try {
								if (false) {
									throw (InterruptedException) null;
								}
								if (false) {
									throw (JCSDataFormatException) null;
								}
								result = processQueryFileReceiveStep(queryStep);
							} catch (InterruptedException e) {
								return;
							} catch (JCSDataFormatException e) {
								JCSLog.logException(this.getClass(), e);
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								throw e;
							} catch (AgentCommException e) {
								// remark is reset to "R" so the next pass polls again, with stale
								// and recovered cleared.
								this.task.stale = false;
								this.task.recovered = false;
								this.task.remark = "R";
								throw e;
							}
							this.task.exitFlag = false;
						}
					}
					try {
						if (result) {
							// Shortcut completion for a live, sequence-0 task. It skips the
							// confirmation phase, critical-task removal, downstream streams and
							// notifications.
							if (this.task.remark == "S" && this.task.alive && this.task.sequence == 0) {
								this.task.setEndToNow();
								this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
								if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
									final String errStr2 = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
											+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
									JCSLog.error(this.getClass(), errStr2);
								}
								final boolean isManuleTx2 = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
								this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
										this.task.getScheduledTime(), isManuleTx2);
								this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(), this.task.getJobAndFlowUid());
								releaseResources();
								this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
										this.task.getEndTime(), "");
								this.task.setTaskStatus("S");
								this.task.setChecked(true);
								return;
							}
							// exitFlag means a post-condition decided the outcome, held in tag:
							// "S" finishes, "E" dispatches an error, and "R" retries the previous
							// step. Any other tag falls through to the remark checks below.
							if (this.task.exitFlag) {
								// Domain resources are released once per cancellation, and the
								// flag is cleared so they are not released twice.
								if (this.task.canceled) {
									releaseDomainResources();
									this.task.canceled = false;
								}
								// Unlike the plain completion, this success path sends
								// notifications whatever forced and maxAttempts are.
								if (this.task.tag.equals("S")) {
									final String msg = "Post-Condition return SUCCESS";
									this.task.setEndToNow();
									this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
									if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
										final String errStr2 = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
												+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
										JCSLog.error(this.getClass(), errStr2);
									}
									final boolean isManuleTx2 = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
									this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
											this.task.getScheduledTime(), isManuleTx2);
									this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									releaseResources();
									if (this.task.isPhaseStart1()) {
										this.dbUtil.updateTaskConfirm(this.task.getTaskUid(), "N", "P", this.task.getStartDate(), this.task.getStartTime(),
												this.task.getEndDate(), this.task.getEndTime(), "11", "Waiting for confirmation.");
										this.task.setTaskStatus("P");
										this.task.setPhaseCode("11");
										TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
										return;
									}
									this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(),
											this.task.getEndDate(), this.task.getEndTime(), msg);
									this.task.setTaskStatus("S");
									this.task.setChecked(true);
									if (this.task.needsDependencyCheck()) {
										TaskQueueManager.getInstance().removeCriticalTask(this.task.getTaskUid(), this.task);
									}
									if (this.task.isActive()) {
										final JobStream newStream2 = new JobStream(this.task.getJobAndFlowUid(), this.task.getHostName(),
												this.task.getScheduledDate(), this.task.getScheduledTime(), this.task.getJobName(), this.task.getOutputPath());
										newStream2.createJobTasks(this.task.getTaskUid());
										newStream2.createFlowTasks(this.task.getTaskUid());
										newStream2.createDagTasks(this.task.getTaskUid());
									}
									this.dbUtil.signalUpstreamReady(this.task.getTaskUid());
									final NoticeManager notice2 = NoticeManager.createAndLoad(this.task.taskCode, this.task.groupCode, this.task.job.getJobUid());
									notice2.notifyJobWithCount(this.task.job, "S", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									if (this.task.isPending()) {
										notice2.notifyJobWithCount(this.task.job, "R", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									}
									TaskQueueManager.getInstance().touchNextWaitingSleepTask(this.task);
									return;
								}
								if (this.task.tag.equals("E")) {
									dispatchTask2();
									final String msg = "Post-Condition return ERROR";
									// The reason is written after dispatchTask2 has run.
									this.dbUtil.updateTaskReason(this.task.getTaskUid(), msg);
									return;
								}
								if (this.task.tag.equals("R")) {
									this.task.setJcsStatus(this.task.attemptCount);
									// A retry reruns the previous step rather than advancing.
									step = this.task.previousStep();
									if (step != null) {
										JCSLog.debug("RunningCount=" + this.task.getPendingCount() + ", RetryCount=" + this.task.getMaxAttempts() + ", RunningStepSeq="
												+ this.task.getCurrentStepIndex() + ", StepName=" + step.getName());
										this.task.setLastStep(step);
										this.task.dagKey = step.getCode();
										this.task.stepKey = step.getName();
										this.task.remark = "";
										this.task.statistics = null;
										try {
											runStep(step, true);
											if (this.task.isReloaded()) {
												JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
														this.task.getJobAndFlowUid());
												ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
												ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
												this.task.setTaskStatus("P");
												TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
												this.task.remark = "H";
												this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
											} else {
												this.task.remark = "R";
												// On a normal start the saved step is cleared. On
												// AgentCommException it is kept with reused true, so
												// a later pass with result false reruns this same
												// step.
												this.task.reused = false;
												this.task.currentStep = null;
											}
											return;
										} catch (InterruptedException e) {
											JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
													this.task.getJobAndFlowUid());
											releaseResources();
											e.printStackTrace();
											return;
										} catch (JCSDataFormatException e) {
											JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
													this.task.getJobAndFlowUid());
											releaseResources();
											throw e;
										} catch (AgentCommException e) {
											this.task.remark = "R";
											this.task.reused = true;
											this.task.currentStep = step;
											throw e;
										}
									}
									// A retry with no previous step cannot continue, so the task
									// is released and fails.
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									releaseResources();
									final String msg = "Postcondition, Unable to find next running step to process.";
									throw new JCSDataFormatException(msg);
								}
							}
							// The step is still running, so nothing more happens this pass.
							if (this.task.remark.equals("R")) {
								return;
							}
							if (this.task.remark.equals("E")) {
								dispatchTask2();
								if (this.task.canceled) {
									releaseDomainResources();
									this.task.canceled = false;
								}
								return;
							}
							if (this.task.remark.equals("T")) {
								dispatchTerminatedTask();
								return;
							}
							if (this.task.canceled) {
								releaseDomainResources();
								this.task.canceled = false;
							}
							// A forced run completes after its single step with the message "Run
							// single step.". It creates no downstream streams, sends no upstream
							// signal and sends no notifications.
							if (this.task.forced || this.task.allStepsDone()) {
								String msg = "";
								if (this.task.forced) {
									msg = "Run single step.";
								}
								this.task.setEndToNow();
								this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
								if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
									final String errStr2 = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
											+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
									JCSLog.error(this.getClass(), errStr2);
								}
								final boolean isManuleTx2 = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
								this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
										this.task.getScheduledTime(), isManuleTx2);
								this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								if (this.task.isPhaseStart1()) {
									this.dbUtil.updateTaskConfirm(this.task.getTaskUid(), "N", "P", this.task.getStartDate(), this.task.getStartTime(),
											this.task.getEndDate(), this.task.getEndTime(), "11", "Waiting for confirmation.");
									this.task.setTaskStatus("P");
									this.task.setPhaseCode("11");
									TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
									return;
								}
								this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
										this.task.getEndTime(), msg);
								this.task.setTaskStatus("S");
								this.task.setChecked(true);
								if (this.task.needsDependencyCheck()) {
									TaskQueueManager.getInstance().removeCriticalTask(this.task.getTaskUid(), this.task);
								}
								if (!this.task.forced) {
									if (this.task.isActive()) {
										final JobStream newStream2 = new JobStream(this.task.getJobAndFlowUid(), this.task.getHostName(),
												this.task.getScheduledDate(), this.task.getScheduledTime(), this.task.getJobName(), this.task.getOutputPath());
										newStream2.createJobTasks(this.task.getTaskUid());
										newStream2.createFlowTasks(this.task.getTaskUid());
										newStream2.createDagTasks(this.task.getTaskUid());
									}
									this.dbUtil.signalUpstreamReady(this.task.getTaskUid());
								}
								if (!this.task.forced) {
									final NoticeManager notice2 = NoticeManager.createAndLoad(this.task.taskCode, this.task.groupCode, this.task.job.getJobUid());
									notice2.notifyJobWithCount(this.task.job, "S", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									if (this.task.isPending()) {
										notice2.notifyJobWithCount(this.task.job, "R", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									}
								}
							} else {
								// Otherwise the task advances to its next pending step.
								step = this.task.nextPendingStep();
								if (step != null) {
									this.task.dagKey = step.getCode();
									this.task.stepKey = step.getName();
									this.task.setLastStep(step);
									this.task.remark = "";
									this.task.statistics = null;
									JCSLog.debug("RunningCount=" + this.task.getPendingCount() + ", RetryCount=" + this.task.getMaxAttempts() + ", RunningStepSeq="
											+ this.task.getCurrentStepIndex() + ", StepName=" + step.getName());
									try {
										runStep(step, true);
										if (this.task.isReloaded()) {
											JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
													this.task.getJobAndFlowUid());
											ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
											ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
											this.task.setTaskStatus("P");
											TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
											this.task.remark = "H";
											this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
										} else {
											this.task.remark = "R";
											this.task.reused = false;
											this.task.currentStep = null;
										}
									} catch (InterruptedException e) {
									} catch (JCSDataFormatException e) {
										JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
												this.task.getJobAndFlowUid());
										releaseResources();
										throw e;
									} catch (AgentCommException e) {
										this.task.remark = "R";
										this.task.reused = true;
										this.task.currentStep = step;
										throw e;
									}
								} else {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									releaseResources();
									final String msg = describeJob() + " Can not find next step to run, task : " + this.task.getTaskDescription();
									JCSLog.error(this.getClass(), msg);
									throw new JCSDataFormatException("Can not find next step to run.");
								}
							}
						} else {
							// Availability is checked again because the agent may have dropped
							// since the earlier check. The reason is written only once, guarded by
							// the message prefix.
							if (!JCSAgentManager.getInstance().isAgentAvailable(this.task.getAgent().getAgentUid()) && !this.task.getTaskMessage().startsWith("Agent not alive")) {
								this.dbUtil.updateTaskReason(this.task.getTaskUid(), "Agent not alive. ");
								this.task.setTaskMessage("Agent not alive.");
							}
							// Only a reused task reruns its saved step. Others simply wait for the
							// next poll.
							if (!this.task.reused) {
								return;
							}
							final JCSJobStep currentStep = this.task.currentStep;
							// A reused task without a saved step cannot be resumed, so it is
							// released and fails.
							if (currentStep == null) {
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								final String msg = describeJob() + " Can not find next step to run, task : " + this.task.getTaskDescription();
								JCSLog.error(this.getClass(), msg);
								throw new JCSDataFormatException("Can not find next step to run.");
							}
							this.task.dagKey = currentStep.getCode();
							this.task.stepKey = currentStep.getName();
							this.task.setLastStep(currentStep);
							this.task.remark = "";
							this.task.statistics = null;
							JCSLog.debug("RunningCount=" + this.task.getPendingCount() + ", RetryCount=" + this.task.getMaxAttempts() + ", RunningStepSeq="
									+ this.task.getCurrentStepIndex() + ", StepName=" + currentStep.getName());
							try {
								runStep(currentStep, true);
								if (this.task.isReloaded()) {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
									ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
									this.task.setTaskStatus("P");
									TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
									this.task.remark = "H";
									this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
								} else {
									this.task.remark = "R";
									this.task.reused = false;
									this.task.currentStep = null;
								}
							} catch (InterruptedException ex) {
							} catch (JCSDataFormatException e) {
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								throw e;
							} catch (AgentCommException e) {
								// remark is not reset here and keeps the "" set above.
								this.task.reused = true;
								this.task.currentStep = currentStep;
								throw e;
							}
						}
					} catch (JCSDataFormatException e) {
						// A data-format error raised anywhere in result handling releases the
						// agent slot and resources before it is rethrown.
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
								this.task.getJobAndFlowUid());
						releaseResources();
						throw e;
					}
					return;
				}
				// Agent unavailable: the JCS status "L" and the reason are each written only once,
				// while not already set.
				if (!this.task.getJcsStatus().equals("L")) {
					this.task.setJcsStatus("L");
					this.dbUtil.changeJCSStatus(this.task.getTaskUid(), "L");
					if (!this.task.getTaskMessage().startsWith("Agent not alive")) {
						this.dbUtil.updateTaskReason(this.task.getTaskUid(), "Agent not alive.");
						this.task.setTaskMessage("Agent not alive.");
					}
				}
			} else if ("".equals(this.task.remark)) {
				// A task with an empty remark reruns its previous step.
				step = this.task.previousStep();
				if (step != null) {
					this.task.setLastStep(step);
					this.task.dagKey = step.getCode();
					this.task.stepKey = step.getName();
					this.task.statistics = null;
					try {
						runStep(step, true);
						if (this.task.isReloaded()) {
							JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
									this.task.getJobAndFlowUid());
							ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
							ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
							this.task.setTaskStatus("P");
							TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
							this.task.remark = "H";
							this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
						} else {
							this.task.remark = "R";
						}
					} catch (InterruptedException e) {
						// An interrupt here releases everything and ends the pass without
						// rethrowing.
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
								this.task.getJobAndFlowUid());
						releaseResources();
					} catch (JCSDataFormatException e) {
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
								this.task.getJobAndFlowUid());
						releaseResources();
						throw e;
					}
				} else {
					JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
							this.task.getJobAndFlowUid());
					releaseResources();
					final String msg = "Can not find step to run.";
					throw new JCSDataFormatException(msg);
				}
			}
		}
	}

}
