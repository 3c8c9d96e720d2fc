/*
 * Runs a daemon worker thread that takes tasks queued for its job name from MutexManager and
 * passes each one to TaskQueueManager's waiting queue; it does not run the tasks itself. start()
 * creates the thread once. run() polls every 500 ms until JCSWorkerManager reports standby, then
 * loops until stopRequested is set. stop3() sets that flag, wakes any thread blocked in
 * MutexManager.awaitSignal and joins the worker. suspend3() and resume3() flip a flag that the
 * loop checks on each pass.
 */
package com.lanmeren.jcs.server.worker.mutex;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskQueueManager;
import com.lanmeren.license.licensing.LicenseManager;

public class JCSWorkerMutexJob implements Runnable {
	protected Thread workerThread = null;
	protected boolean running = false;
	protected boolean idle = false;
	/**
	 * Volatile so that writes from stop3, suspend3 and resume3, which run on other threads, are
	 * seen by the worker loop.
	 */
	protected volatile boolean stopRequested = false;
	protected volatile boolean suspended = false;
	protected String jobName = "";
	/**
	 * Holds the task taken on the latest pass; it is cleared at the start of every licensed,
	 * unsuspended pass and stays null when no task was available.
	 */
	private TaskBaseObject currentTask = null;
	
	
	public JCSWorkerMutexJob(String jobName) {
		super();
		this.jobName = jobName;
	}

	public synchronized void start() {
		// The thread is created only once, and stop3 never clears workerThread, so start() cannot
		// restart a job after it has been stopped.
		if (this.workerThread == null) {
	    	JCSLog.info(getClass(), getLabel() + " : start with mutex only attribute.");
	    	JCSLog.print(this.getLabel() + " : start with mutex only attribute.");
	    	
			this.workerThread = new Thread(this);
			this.workerThread.setDaemon(true);
			this.workerThread.setName("JCSWorker-" + this.jobName);
			// Set before the thread starts so that isActive() reports true as soon as the thread
			// is alive.
			this.running = true;
			this.workerThread.start();
		}
	}

	@Override
	public void run() {
		// An interrupt while waiting for standby ends the job before the main loop runs.
		while (!JCSWorkerManager.getInstance().isStandby()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				this.running = false;
				return;
			}
		}

		try {
			// start main processing loop
			while (!this.stopRequested) {
				if (LicenseManager.licensed && !suspended) {
					this.idle = false;
					this.currentTask = null;
					
					// A null result means no task is available for this job name, and the else
					// branch then waits.
					this.currentTask = MutexManager.getInstance().takeNextTask(this.jobName);
					if(this.currentTask != null){
				    	JCSLog.debug(3, getClass(), getLabel() + " : get task from mutex, <"+this.currentTask.getDependencyMode()+">");
				    	JCSLog.debug(3, getClass(), getLabel() + " : get task from mutex waiting queue, <"+this.currentTask.toString()+">");
				    	TaskQueueManager.getInstance().enqueueWaiting(this.currentTask);
				    	JCSLog.debug(3, getClass(), getLabel() + " : add task to running queue, <"+this.currentTask.toString()+">");
				    	
				    	JCSLog.debug(2, getClass(), getLabel() + " get task from queue, task : " + this.currentTask.getTaskDescription());
					}else{
						try {
							// The wait is bounded to 5 s, so stopRequested is checked again at
							// least that often; signalWaiters() in stop3 ends the wait sooner, and
							// an interrupt leaves the loop.
							MutexManager.getInstance().awaitSignal(5000L);
						} catch (InterruptedException e) {
							break;
						}
					}
				} else {
					// While unlicensed or suspended, the job reports idle and checks again every
					// second.
					this.idle = true;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		} catch (Throwable e) {
			JCSLog.error(getClass(), e);
		}

		this.running = false;
		JCSLog.info(getClass(), getLabel() + ": terminated from run()");
	}

	public synchronized void stop3() {
		if (this.workerThread == null) {
			return;
		}

    	JCSLog.info(getClass(), getLabel() + " : stop execution.");
    	JCSLog.print(this.getLabel() + " : stop()");

		// The flag is set before signalling, so the woken worker sees it and exits its loop.
		this.stopRequested = true;

		try {
			MutexManager.getInstance().signalWaiters();
			this.workerThread.join();
		} catch (InterruptedException e) {
			// If the caller is interrupted during join, its interrupt status is restored and
			// running is left unchanged.
			Thread.currentThread().interrupt();
			return;
		}
		this.running = false;
	}

	public final String getLabel() {
		return "JCSWorker["+this.jobName+"]";
	}

	public boolean isActive() {
	    if (this.workerThread == null) {
	      return false;
	    }

	    if (!this.workerThread.isAlive()) {
	      return false;
	    }

	    if (this.suspended) {
	      return false;
	    }

	    return this.running;
	}

	public boolean isIdle() {
		return this.idle;
	}

	public void suspend3() {
    	JCSLog.info(getClass(), getLabel() + " : suspend execution.");
    	JCSLog.print(this.getLabel() + " : suspend()");

    	this.suspended = true;
	}

	public void resume3() {
    	JCSLog.info(getClass(), getLabel() + " : resume execution.");
    	JCSLog.print(this.getLabel() + " : resume()");

		this.suspended = false;
	}
	
	/**
	 * Returns false when there is no current task or its uid is null; a null argument also returns
	 * false, because String.equals(null) is false.
	 */
	public boolean matchesTask(String jobAndFlowUid) {
		if(this.currentTask==null){
			return false;
		}

		String currentUid = this.currentTask.getJobAndFlowUid();
		if(currentUid!=null){
			return currentUid.equals(jobAndFlowUid);
		}
		
		return false;
	}
	
	public TaskBaseObject getCurrentTask(){
		return this.currentTask;
	}
}
