/*
 * Runs a pool of JCSWorker threads, split into normal workers and trailing spare workers marked
 * waiting-only, plus, when mutex checking is on, JCSWorkerMutexJob threads numbered after the
 * workers. Counts are set before start(), which starts each thread and then a daemon monitor
 * thread that every 10 seconds restarts any entry that is neither running nor idle. Shutdown takes
 * two calls in order: stop() ends the threads and wakes blocked ones, then waitForStop() polls
 * until none is active and stops the task queue, mutex and agent managers. While running, the pool
 * can be resized, suspended, resumed and queried.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.worker.mutex.JCSWorkerMutexJob;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

import java.util.ArrayList;
import java.util.List;

public class JCSWorkerManager implements Runnable{
	
	public final static int DEFAULT_WORKER_COUNT = 10;  //正常办公worker与备用worker之和
	public final static int DEFAULT_NORMAL_COUNT = 7;  //正常办公worker
	public final static int DEFAULT_SPARE_COUNT = 3;   //额外备用worker
	public final static int DEFAULT_TOTAL_COUNT = 15;  //worker与互斥作业线程之和
	public final static int DEFAULT_MUTEX_JOB_COUNT = 5; //处理互斥资源的线程
	
	/**
	 * Created eagerly, so the constructor reads MutexManager's checkMutex once, when this class
	 * initialises; a later change to that flag does not reach mutexEnabled.
	 */
	private static JCSWorkerManager instance = new JCSWorkerManager();
	
	private int workerCount = DEFAULT_WORKER_COUNT;
	private int totalCount = DEFAULT_TOTAL_COUNT;  //normalCount + spareCount + mutexJobCount
	private int normalCount = DEFAULT_NORMAL_COUNT;
	private int spareCount = DEFAULT_SPARE_COUNT;
	private int mutexJobCount = DEFAULT_MUTEX_JOB_COUNT;
	
	private List<JCSWorker> workers = new ArrayList();
	private List mutexJobs = new ArrayList();
	/**
	 * Only stored by setStandby and returned by isStandby; nothing in this class acts on it.
	 */
	private boolean standby = false;
	private boolean stopped = false;
	private Thread managerThread = null;
	private boolean mutexEnabled = false;
	
	private JCSWorkerManager()
	{
		mutexEnabled = MutexManager.getInstance().checkMutex;
		if(mutexEnabled)
		{
			totalCount = DEFAULT_TOTAL_COUNT;
		}
		else
		{
			workerCount = DEFAULT_WORKER_COUNT;
		}
	}
	
	public static JCSWorkerManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Does not recompute totalCount, so call it before setMutexJobCount. For example,
	 * setWorkerCounts(4, 2) then setMutexJobCount(3) gives workerCount 6 and totalCount 9. Neither
	 * call touches threads that are already running.
	 */
	public void setWorkerCounts(int normalWorkerCount, int spareWorkerCount)
	{
		normalCount = normalWorkerCount;
		spareCount = spareWorkerCount;
		workerCount = normalCount + spareCount;
	}
	
	/**
	 * totalCount is built from the workerCount held at call time.
	 */
	public void setMutexJobCount(int mjobCount)
	{
		mutexJobCount = mjobCount;
		totalCount = workerCount + mutexJobCount;
	}
	
	public void setStandby(boolean enabled)
	{
		this.standby = enabled;
	}
	
	public boolean isStandby()
	{
		return this.standby;
	}
	
	public void start()
	{
		stopped = false;
		// Declared outside the loop so the mutex jobs keep counting on from the last worker
		// number.
		int i = 1;
		for(; i <= workerCount; i++)
		{
			JCSWorker worker = null;
			worker = new JCSWorker(String.valueOf(i));
			
			// With the defaults, workers 1 to 7 are normal and workers 8, 9 and 10 are
			// waiting-only spares.
			if(i > normalCount) //spare worker模式
				worker.setWaitingOnly(true);
			
			workers.add(worker);
			worker.start();
		}
		
		if(mutexEnabled)
		{
			// Continues from workerCount + 1 up to totalCount; with the defaults the mutex jobs
			// are named 11 to 15.
			for(; i <= totalCount; i++)
			{
				JCSWorkerMutexJob mutesJob = null;
				mutesJob = new JCSWorkerMutexJob(String.valueOf(i));
				mutexJobs.add(mutesJob);
				mutesJob.start();
			}
		}
		
		managerThread = new Thread(this);
		// As a daemon, the monitor thread does not keep the JVM alive on its own.
		managerThread.setDaemon(true);
		managerThread.setName("JCSWorker Manager");
		managerThread.start();
	}
	
	public void stop()
	{	
		JCSLog.info(this.getClass() + ": stop all workers.");
		
		stopped = true;
		
		// If start was never called, only the flag is set and no thread is touched.
		if(managerThread == null)
			return;
		
		// The interrupt breaks run out of its 10 second sleep; the join then waits at most 5
		// seconds, so the monitor does not restart workers while they are being stopped.
		managerThread.interrupt();
		
		try
		{
			managerThread.join(5000);
		}
		catch (InterruptedException e)
		{
		}
		
		workers.parallelStream().forEach(JCSWorker::stop2);
		
		// Workers blocked waiting on the task queue are woken after stop2, so they see the stop
		// instead of sleeping on.
		TaskQueueManager.getInstance().signalAllWaiters();
		
		// Runs whether or not mutex checking is on; the list is simply empty when it is off.
		int mjbs = this.mutexJobs.size();
		for(int i = 0; i < mjbs; i++)
		{
			JCSWorkerMutexJob job = (JCSWorkerMutexJob)mutexJobs.get(i);
			if(job != null)
				job.stop3();
		}
		
		MutexManager.getInstance().signalWaiters();
	}
	
	/**
	 * Loops without pausing until no worker reports running and no mutex job reports active, so it
	 * only ends after stop() has been called.
	 */
	public void waitForStop()
	{
		JCSLog.info(this.getClass() + ": wait for all workers to stop.");
		
		int wksize = workers.size();
		
		boolean allStopped;
		
		do
		{
			allStopped = true;
			
			for(int i = 0; i < wksize; i++)
			{
				JCSWorker worker = workers.get(i);
				if(worker.isRunning())
					allStopped = false;
			}
			
			// 加入mutexjob
			if(this.mutexEnabled)
			{
				int mjbs = this.mutexJobs.size();
				for(int i = 0; i < mjbs; i++)
				{
					JCSWorkerMutexJob job = (JCSWorkerMutexJob)mutexJobs.get(i);
					if(job.isActive())
						allStopped = false;
				}
			}
		}while(allStopped == false);
		
		// The task queue, mutex and agent managers are shut down only after every thread has
		// finished, so no worker can still be using them.
		JCSLog.info(this.getClass() + ": Ok, all workers were stopped.");
		
		//all jcsworkers are stopped here
		TaskQueueManager.getInstance().stop();
		MutexManager.getInstance().stop();
		
		JCSAgentManager.getInstance().shutdown();
	}
	
	/**
	 * Counts the threads currently in the lists, which resizing can make differ from the
	 * configured counts.
	 */
	public int getWorkerTotal()
	{
		if(mutexEnabled)
			return workers.size() + mutexJobs.size();
		else
			return workers.size();
	}
	
	public int getNormalCount()
	{
		return normalCount;
	}
	
	public int getSpareCount()
	{
		return spareCount;
	}
	
	public int getMutexJobCount()
	{
		return mutexJobCount;
	}
	
	public void resizeWorkers(int newCount)
	{
		if(newCount == workers.size())
			return;  //no need to change
		
		if(newCount > workers.size())
		{
			//add more workers
			for(int i = workers.size() + 1; i <= newCount; i++)
			{
				// New workers are numbered from the current size plus one and are not set
				// waiting-only, whatever their number.
				JCSWorker worker = new JCSWorker(String.valueOf(i));
				workers.add(worker);
				worker.start();
			}
		}
		else
		{
			//reduce workers
			for(int i = workers.size() - 1; i >= newCount; i--)
			{
				// Removes from the end. For example, going from 10 to 7 stops workers 10, 9 and 8;
				// a count of zero or below stops them all.
				JCSWorker worker = workers.remove(i);
				worker.stop2();
			}
		}
	}
	
	public void resizeMutexJobs(int newCount)
	{
		if(newCount == mutexJobs.size())
			return;  //no need to change
		
		// New job names continue after every existing thread. For example, with 10 workers and 5
		// jobs, newCount 7 starts jobs named 16 and 17.
		int total = this.workers.size() + this.mutexJobs.size();
		
		if(newCount > mutexJobs.size())
		{
			//add mutexJobs 
			for(int i = total + 1; i <= this.workers.size() + newCount; i++)
			{
				JCSWorkerMutexJob job = new JCSWorkerMutexJob(String.valueOf(i));
				mutexJobs.add(job);
				job.start();
			}
		}
		else
		{
			for(int i = mutexJobs.size() - 1; i >= newCount; i--)
			{
				JCSWorkerMutexJob job = (JCSWorkerMutexJob)mutexJobs.remove(i);
				job.stop3();
			}
		}
	}
	
	public String getStatusReport()
	{
		StringBuffer buffer = new StringBuffer();
		
		// k runs on into the mutex-job loop, so job labels continue after the worker numbers.
		int k=0;
		for(; k<workers.size(); k++)
		{
			JCSWorker worker = workers.get(k);
			buffer.append("JCSWorker["+(k+1)+"]");
			if(worker == null)
				buffer.append("=null");
			
			// An entry that is neither running nor idle gets only its label on the line.
			if(worker.isRunning())
			{
				buffer.append("=running");
				TaskBaseObject task = worker.getCurrentTask();
				if(task != null)
					buffer.append(", process task="+task.getTaskDescription());
			}
			else if(worker.isIdle())
			{
				buffer.append("=suspending");
			}
			
			buffer.append("\n");
		}
		
		if(mutexEnabled)
		{
			for(int i=0; i<mutexJobs.size(); i++)
			{
				JCSWorkerMutexJob job = (JCSWorkerMutexJob)mutexJobs.get(i);
				buffer.append("JCSWorker["+(k+1)+"]");
				if(job == null)
					buffer.append("=null");
				
				if(job.isActive())
				{
					buffer.append("=running");
					TaskBaseObject task = job.getCurrentTask();
					if(task != null)
						buffer.append(", process task="+task.getTaskDescription());
				}
				else if(job.isIdle())
				{
					buffer.append("=suspending");
				}
				
				buffer.append("\n");
				
				k++;
			}
		}
		
		return buffer.toString();
	}

	/**
	 * To manage the JCSWorkers and check their status
	 */
	@Override
	public void run() 
	{
		while(!stopped)
		{
			try 
			{
				try
				{
					// stop() interrupts this sleep, which ends the loop at once.
					Thread.sleep(10000);
				} 
				catch (InterruptedException e)
				{
					break;
				}
				
				// Checked again because stop may set the flag during the sleep without the
				// interrupt reaching it first.
				if(stopped)
					break;
				
				int k=0;
				for(; k<workers.size(); k++)
				{
					JCSWorker worker = workers.get(k);
					if(worker == null)
					{
						JCSLog.warn(this.getClass(), "Found JCSWorker["+(k+1)+"] is null, create it again!");
						worker = new JCSWorker(String.valueOf(k+1));
												
						// k is zero-based here, so this matches the i > normalCount test used in
						// start.
						if(k >= normalCount) //spare worker模式
							worker.setWaitingOnly(true);
						
						workers.add(worker);
						worker.start();
					}
					else if(!worker.isRunning() && !worker.isIdle())
					{
						JCSLog.warn(this.getClass(), "Found JCSWorker["+(k+1)+"] is not running, start it again!");
						// A worker that is neither running nor idle has ended unexpectedly, so it
						// is restarted.
						worker.start();
					}
				}
				
				if(mutexEnabled)
				{
					for(int i=0; i<mutexJobs.size(); i++)
					{
						JCSWorkerMutexJob job = (JCSWorkerMutexJob)mutexJobs.get(i);
						if(job == null)
						{
							// k has already advanced past all the workers, so the label matches
							// the numbering used in getStatusReport.
							JCSLog.warn(this.getClass(), "Found JCSWorker["+(k+1)+"] is null, create it again!");
							job = new JCSWorkerMutexJob(String.valueOf(k+1));
							mutexJobs.add(job);
							job.start();
						}
						else if(!job.isActive() && !job.isIdle())
						{
							JCSLog.warn(this.getClass(), "Found JCSWorker["+(k+1)+"] is not running, start it again!");
							job.start();
						}
						
						k++;
					}
				}
			}
			catch (Throwable e)
			{
				// Catching Throwable keeps the monitor loop alive after any failure in one check.
				e.printStackTrace();
			}
		}
	
	}

	/**
	 * Suspends only threads that are not already idle.
	 */
	public void suspendAll() 
	{
		JCSLog.info(this.getClass(), "Suspend all wroker.");
		
		for(JCSWorker worker:workers)
		{
			if(!worker.isIdle())
				worker.suspend2();
		}

		if(mutexEnabled)
		{
			for(JCSWorkerMutexJob job:(List<JCSWorkerMutexJob>)mutexJobs)
			{
				if(!job.isIdle())
					job.suspend3();
			}
		}
	}

	public void resumeAll() 
	{
		JCSLog.info(this.getClass(), "Resume all wroker.");
		
		// When the system-wide suspend flag is set, nothing is resumed.
		if (SystemContext.suspendAll)
			return;

		for (JCSWorker worker : workers) {
			if (worker.isIdle())
				worker.resume2();
		}

		if (mutexEnabled) {
			for (JCSWorkerMutexJob job : (List<JCSWorkerMutexJob>) mutexJobs) {
				if (job.isIdle())
					job.resume3();
			}
		}

	}

	/**
	 * Idle is treated as suspended; with no threads at all this returns true.
	 */
	public boolean isAllSuspended() 
	{
		for(JCSWorker worker:workers)
		{
			if(!worker.isIdle())
				return false;
		}
		
		if(mutexEnabled)
		{
			for(JCSWorkerMutexJob job:(List<JCSWorkerMutexJob>)mutexJobs)
			{
				if(!job.isIdle())
					return false;
			}
		}
		
		return true;
	}

	/**
	 * Workers are matched with matchesJob and mutex jobs with matchesTask; the first match ends
	 * the search.
	 */
	public boolean containsTask(String uid) 
	{
		for(JCSWorker worker:workers)
		{
			if(worker.matchesJob(uid))
				return true;
		}
		
		if(mutexEnabled)
		{
			for(JCSWorkerMutexJob job:(List<JCSWorkerMutexJob>)mutexJobs)
			{
				if(job.matchesTask(uid))
					return true;
			}
		}
		
		return false;
	}

	public boolean isThreadAlive()
	{
		// Only valid after start, since managerThread stays null until then.
		return managerThread.isAlive();
	}

	// The names the takeover and the mode change use.
	public void startWorkers()
	{
		start();
	}

	public void shutdown()
	{
		stop();
	}
}
