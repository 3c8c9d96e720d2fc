package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.worker.dag.DAGCell;
import com.lanmeren.jcs.server.worker.flow.FlowCell;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton that owns the task queues and the task map. A background daemon thread
 * runs every 10 seconds and:
 * 
 * <ul>
 *   <li>Moves due tasks from the sleep lists back to the running and waiting queues</li>
 *   <li>Re-queues dependency-pending tasks that have timed out</li>
 *   <li>Every third cycle, moves buffered sleeping tasks into the waiting queue</li>
 * </ul>
 * 
 * <h3>Queue Architecture</h3>
 * <ul>
 *   <li><b>waitingQueue</b> - Priority queue (TaskBaseObjectSort) for tasks ready to execute</li>
 *   <li><b>runningQueue</b> - FIFO queue (ArrayDeque) of task UIDs</li>
 *   <li><b>waitingSleepList</b> - task UIDs waiting until they are due</li>
 *   <li><b>runningSleepList</b> - task UIDs of running tasks that are sleeping</li>
 *   <li><b>dependencyPendingSet</b> - task UIDs waiting for an owner to complete</li>
 *   <li><b>taskMap</b> - task UID → TaskBaseObject (master registry)</li>
 *   <li><b>waitingSleepQueues</b> - buffered per-job priority queues</li>
 *   <li><b>criticalTasks</b> - task UIDs being monitored for completion</li>
 *   <li><b>dependencyMap</b> - owner tag → dependent task UIDs</li>
 * </ul>
 * 
 * <h3>Thread Safety</h3>
 * A {@link ReadWriteLock} protects the internal data structures. A {@link Condition}
 * of the write lock is signaled when tasks become available.
 * 
 * <h3>Mutex Integration</h3>
 * When {@code mutexEnabled} is true, tasks matching {@link #isMutexTask(TaskBaseObject)}
 * are routed to {@link MutexManager} instead of the regular queues.
 * 
 * Singleton - access via {@link #getInstance()}.
 * 
 * @see TaskBaseObject
 * @see MutexManager
 */
public class TaskQueueManager implements Runnable {
	
	/**
	 * The instance is created eagerly, so loading the class starts the background thread.
	 */
	private static TaskQueueManager instance = new TaskQueueManager();
	
	private boolean mutexEnabled;
	
	private Thread thread = null;
	
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * The condition belongs to the write lock, so await and signal must run while holding the
	 * write lock. The read lock of ReentrantReadWriteLock cannot create conditions.
	 */
	private Condition condition = lock.writeLock().newCondition();
	
	// TaskBaseObject sort priority comparator
	private TaskBaseObjectSort taskComparator = new TaskBaseObjectSort();
	
	// waiting queue
	private PriorityBlockingQueue waitingQueue = new PriorityBlockingQueue(10000, taskComparator);
	
	// Buffered sleep priority queue for waiting tasks
	// key : job+flow uid ,value : TaskBaseObject queue
	private Map waitingSleepQueues = new HashMap();
	// key : message text, value : task uid set
	private Map jobTaskUids = new HashMap();
	// running queue
	private Queue runningQueue = new ArrayDeque();

	// Sleep list for waiting task
	// hold taskUid in list.
	private List waitingSleepList = new ArrayList();
	
	// Dependency Pending Task Set
	// hold taskUid in set.
	private Set dependencyPendingSet = new HashSet();
	// hold Task Owners and there dependent task uids
	private Map dependencyMap = new HashMap();
		
	// Sleep list for running task
	// hold taskUid in list.
	private List runningSleepList = new ArrayList();
	
	// map to hold all tasks, TaskUid, TaskBaseObject
	private Map taskMap = new HashMap(1000000);
	
	// critical task set
	private Set criticalTasks = new HashSet();
	
	// excluded task set
	private Set excludedTasks = new HashSet();
	
	// locked key set
	private Set lockedKeys = Collections.synchronizedSet(new HashSet());
	
	// key : job+flow uid, value : task uid list
	private Map jobTaskListMap = new HashMap();
	
	private boolean showStatistic = false;
	
	private boolean stopped = false;
	
	/**
	 * Private constructor - use {@link #getInstance()}.
	 */
	private TaskQueueManager() {
		// The mutex setting is read once at construction. Later changes in MutexManager are not
		// seen here.
		mutexEnabled = MutexManager.getInstance().checkMutex;
		stopped = false;
		thread  = new Thread(this, "TaskQueueManager");
		// As a daemon thread, the loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	public static TaskQueueManager getInstance() {
		return instance;
	}
	
	/** Acquires a shared read lock. Multiple readers can hold simultaneously. */
	public void lockRead() {
		lock.readLock().lock();
	}
	
	public void unlockRead() {
		lock.readLock().unlock();
	}
	
	/** Acquires an exclusive write lock. Blocks all readers and other writers. */
	public void lockWrite() {
		lock.writeLock().lock();
	}
	
	public void unlockWrite() {
		lock.writeLock().unlock();
	}
	
	/**
	 * Creates a snapshot of the task map with task uid → job and flow uid entries.
	 *
	 * @return map of task uid to job and flow uid
	 */
	public Map snapshotTaskMap() {
		lockRead();
		try {
			Map snapshot = new HashMap(1000000);
			Map.Entry entry = null;
			// The copy lets callers walk task-to-job pairs without holding the lock.
			for (Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry = (Map.Entry) it.next();
				snapshot.put((String)entry.getKey(), ((TaskBaseObject) entry.getValue()).getJobAndFlowUid());
			}
			return snapshot;
		} finally {
			unlockRead();
		}
	}
	
	public void awaitSignal() throws InterruptedException {
		lockWrite();
		try {
			// await releases the write lock while waiting and takes it back before returning.
			condition.await();
		} catch (InterruptedException e) {
			throw e;
		} finally {
			unlockWrite();
		}
	}
	
	public void awaitSignalTimeout(long time) throws InterruptedException {
		lockWrite();
		try {
			// This returns silently on timeout, so the caller cannot tell a timeout from a signal.
			condition.await(time, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw e;
		} finally {
			unlockWrite();
		}
	}
	
	public void signalAllWaiters() {
		lockWrite();
		try {
			condition.signalAll();
		} finally {
			unlockWrite();
		}
	}
	
	public void signalWaiter() {
		lockWrite();
		try {
			condition.signal();
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Adds a new task to the system. Resets cancelled/workerID flags, routes mutex 
	 * tasks to MutexManager, and signals waiting workers.
	 *
	 * @param taskObj the task to add
	 */
	public void addTask(TaskBaseObject taskObj) {
		taskObj.setCancelled(false);
		taskObj.setWorkerId("");
		// Mutex routing happens before the write lock is taken. Such tasks are handed to
		// MutexManager and never enter waitingQueue or taskMap here.
		if(isMutexTask(taskObj))
		{
			MutexManager.getInstance().addToWaitingQueue(taskObj);
			return;
		}
		lockWrite();
		try {	
			taskObj.setSkipped(false);
			if (!waitingQueue.contains(taskObj))
			{
				waitingQueue.add(taskObj);
			}
			// Index maps are updated only on first registration, so re-adding a known task does
			// not duplicate its entry in jobTaskListMap or jobTaskUids.
			if (!taskMap.containsKey(taskObj.getTaskUid()))
			{	
				JCSLog.debug(3, getClass(), "Add to waiting queue, task : " + taskObj.getTaskDescription());
				taskMap.put(taskObj.getTaskUid(), taskObj);
				addJobTaskUid(taskObj.getJobAndFlowUid(), taskObj.getTaskUid());
				// getMessageText() must be non-null. Tasks with an empty message text are not
				// indexed in jobTaskUids.
				if(!taskObj.getMessageText().isEmpty())
				{
					Set taskList = (Set) jobTaskUids.get(taskObj.getMessageText());
					if(taskList == null)
					{
						taskList = new HashSet();
						jobTaskUids.put(taskObj.getMessageText(), taskList);
					}
					taskList.add(taskObj.getTaskUid());
				}
			}
			// signal() wakes only one waiting worker per added task.
			condition.signal();
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Adds a task to the waiting queue without registering it in the task map.
	 *
	 * @param taskObj the task to enqueue
	 */
	public void enqueueWaiting(TaskBaseObject taskObj) {
		lockWrite();
		try {
			taskObj.setCancelled(false);
			taskObj.setWorkerId("");
			if (!waitingQueue.contains(taskObj))
			{
				waitingQueue.add(taskObj);
				JCSLog.debug(3, getClass(), "Add to waiting queue, task : " + taskObj.getTaskDescription());
			}
			else {
				JCSLog.debug(3, getClass(), "task already in waiting queue : " + taskObj.getTaskDescription());
			}
			condition.signal();
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Associates a task UID with a job UID in the job-task index map.
	 */
	private void addJobTaskUid(String objUid, String taskUid) {
		// Each job+flow UID maps to the UIDs of its tasks in registration order. hasEarlier*InList
		// relies on this index.
		List taskList = (List) jobTaskListMap.get(objUid);
		if (taskList == null) {
			taskList = new ArrayList();
			jobTaskListMap.put(objUid, taskList);
		}
		taskList.add(taskUid);
	}
	
	/**
	 * Removes a task UID from the job-task index map for the given job.
	 */
	private void removeJobTaskUid(String objUid, String taskUid) {
		List taskList = (List) jobTaskListMap.get(objUid);
		if (taskList == null) {
			taskList = new ArrayList();
			jobTaskListMap.put(objUid, taskList);
			return;
		}
		taskList.remove(taskUid);
	}

	public void registerTask(TaskBaseObject taskObj) {
		lockWrite();
		try {
			if (!taskMap.containsKey(taskObj.getTaskUid()))
			{	
				taskMap.put(taskObj.getTaskUid(), taskObj);
				addJobTaskUid(taskObj.getJobAndFlowUid(), taskObj.getTaskUid());
				if(!taskObj.getMessageText().isEmpty())
				{
					Set taskList = (Set) jobTaskUids.get(taskObj.getMessageText());
					if(taskList == null)
					{
						taskList = new HashSet();
						jobTaskUids.put(taskObj.getMessageText(), taskList);
					}
					taskList.add(taskObj.getTaskUid());
				}
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Adds a task directly to the running queue (skips waiting queue).
	 * Resets execution state flags and signals workers.
	 *
	 * @param taskObj the running task to enqueue
	 */
	public void addToRunningQueue(TaskBaseObject taskObj) {
		lockWrite();
		try {
			taskObj.setCancelled(false);
			taskObj.setWorkerId("");
			if(!runningQueue.contains(taskObj.getTaskUid()))
			{
				runningQueue.add(taskObj.getTaskUid());
			}
			if (!taskMap.containsKey(taskObj.getTaskUid()))
			{	
				taskMap.put(taskObj.getTaskUid(), taskObj);
				addJobTaskUid(taskObj.getJobAndFlowUid(), taskObj.getTaskUid());
				if(!taskObj.getMessageText().isEmpty())
				{
					Set taskList = (Set) jobTaskUids.get(taskObj.getMessageText());
					if(taskList == null)
					{
						taskList = new HashSet();
						jobTaskUids.put(taskObj.getMessageText(), taskList);
					}
					taskList.add(taskObj.getTaskUid());
				}
			}	
			condition.signal();
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Schedules a task for future execution by adding it to the waiting sleep list.
	 * The task will be woken up when it is due (via {@link #wakeupSleepingTasks}).
	 * Routes mutex tasks to MutexManager's sleep list instead. Bypasses the buffered sleep queue.
	 *
	 * @param taskObj the task to schedule for later execution
	 */
	public void addToWaitingSleepList(TaskBaseObject taskObj) {
		sleepTask(taskObj, false);
	}
	
	public void sleepTask(TaskBaseObject taskObj, boolean checkExist) {
		if(isMutexTask(taskObj))
		{
			MutexManager.getInstance().addToSleepList(taskObj);
			return;
		}
		lockWrite();
		try {	
			// A task already in the waiting queue is left there and is not put to sleep.
			if (!waitingQueue.isEmpty() && waitingQueue.contains(taskObj))
			{
				return;
			}
			JCSLog.debug(3, getClass(), "Add to waiting sleep list, task : " + taskObj.getTaskDescription());
			taskObj.setCancelled(false);
			taskObj.setWorkerId(""); 
			taskObj.touchLastCheckTime();
			// With checkExist set, the task goes into its job's buffered priority queue, which
			// allows duplicates. Without it, the task goes into the flat waitingSleepList, which
			// holds each UID at most once.
			if(checkExist)
			{
				String objUid = taskObj.getJobAndFlowUid();
				PriorityBlockingQueue waitingSleepQueue = (PriorityBlockingQueue) waitingSleepQueues.get(objUid);
				if(waitingSleepQueue == null)
				{
					waitingSleepQueue = new PriorityBlockingQueue(20, taskComparator);
					waitingSleepQueues.put(objUid, waitingSleepQueue);
				}
				JCSLog.debug(3, getClass(), "Add to waiting sleep list, put in buffer queue, task : " + taskObj.getTaskDescription());
				waitingSleepQueue.add(taskObj);
			}
			else
			{
				if(!waitingSleepList.contains(taskObj.getTaskUid()))
				{
					waitingSleepList.add(taskObj.getTaskUid());
				}
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Adds a currently-running task to the running sleep list and resets its execution flags.
	 *
	 * @param taskObj the running task to put to sleep
	 */
	public void addToRunningSleepList(TaskBaseObject taskObj) {
		lockWrite();
		try {	
			JCSLog.debug(3, getClass(), "Add to running sleep list, task : " + taskObj.getTaskDescription());
			taskObj.setCancelled(false);
			taskObj.setWorkerId("");
			taskObj.touchLastCheckTime();
			if(!runningSleepList.contains(taskObj.getTaskUid()))
			{
				runningSleepList.add(taskObj.getTaskUid());
			}
		} finally {
			unlockWrite();
		}
	}

	/**
	 * Adds a task to the critical task monitoring set. Critical tasks are checked
	 * by {@link #checkCriticalTasks()}.
	 *
	 * @param taskUid      the task UID
	 */
	public void addCriticalTask(String taskUid, TaskBaseObject taskObj) {
		lockWrite();
		try {
			JCSLog.debug(3, getClass(), "Add to critical task, task : " + taskObj.getTaskDescription());
			if(!criticalTasks.contains(taskUid))
			{
				criticalTasks.add(taskUid);
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Removes a task from the critical task monitoring set.
	 *
	 * @param taskUid the task UID
	 */
	public void removeCriticalTask(String taskUid, TaskBaseObject taskObj) {
		lockWrite();
		try {
			JCSLog.debug(3, getClass(), "Remove critical task, task : " + taskObj.getTaskDescription());
			if(criticalTasks.contains(taskUid))
			{
				criticalTasks.remove(taskUid);
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Takes the next available task from the waiting queue (thread-safe).
	 * Sets the worker ID and marks the task as cancelled (in-process) to prevent
	 * other workers from picking it up.
	 *
	 * @param workerId the consumer thread ID claiming this task
	 * @return the task ready for execution, or null if the queue is empty
	 */
	public TaskBaseObject takeWaitingTask(String workerId) {
		lockWrite();
		try {
			TaskBaseObject taskObj = null;
			while(!waitingQueue.isEmpty())
			{
				taskObj = (TaskBaseObject) waitingQueue.poll();
				if(taskObj == null)
				{
					break;
				}
				else
				{
					// Tasks queued through enqueueWaiting without being registered end up here.
					// They are discarded with a warning.
					if (!taskMap.containsKey(taskObj.getTaskUid()))
					{
						String msg = "Task get from waiting queue is not in task map : " + taskObj.getTaskDescription();
						JCSLog.warn(getClass(), msg);
						continue;
					}
					if(taskObj.isCancelled())
					{
						String msg = "Conflict! Task get from waiting queue is being process : taskuid=" + taskObj.getTaskUid();
						JCSLog.warn(getClass(), msg);
						continue;
					}
					// A task counts as unclaimed only when it is not cancelled and has an empty
					// worker id. A claim sets both fields, so isCancelled() also serves as the
					// "held by a worker" marker. Tasks skipped here have already been polled and
					// are not put back.
					if(taskObj.getWorkerId().equals(""))
					{
						taskObj.setWorkerId(workerId);
						taskObj.setCancelled(true);
						JCSLog.debug(3, getClass(), "Get from waiting queue, task : " + taskObj.getTaskDescription());
						return taskObj;
					}
					String msg = "Conflict! Task get from waiting queue has workerid=" + taskObj.getWorkerId() + " : taskuid=" + taskObj.getTaskUid();
					JCSLog.warn(getClass(), msg);
				}
			}
			return null;
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Takes the next available task from the running queue for continued execution.
	 *
	 * @param workerId the consumer thread ID claiming this task
	 * @return the running task ready to continue, or null if empty
	 */
	public TaskBaseObject takeRunningTask(String workerId) {
		lockWrite();
		try {
			TaskBaseObject taskObj = null;
			while(!runningQueue.isEmpty())
			{
				String taskUid = (String) runningQueue.poll();
				if(taskUid == null)
				{
					break;
				}
				else
				{
					if (!taskMap.containsKey(taskUid))
					{
						String msg = "Task get from running queue is not in task map : taskuid=" + taskUid;
						JCSLog.warn(getClass(), msg);
						continue;
					}
					// The running queue holds UIDs only, so the task object is resolved through
					// taskMap. UIDs that are no longer registered are dropped.
					taskObj = (TaskBaseObject) taskMap.get(taskUid);
					if(taskObj.isCancelled())
					{
						String msg = "Conflict! Task get from running queue is being process : taskuid=" + taskUid;
						JCSLog.warn(getClass(), msg);
						continue;
					}
					if(taskObj.getWorkerId().equals(""))
					{
						taskObj.setWorkerId(workerId);
						taskObj.setCancelled(true);
						return taskObj;
					}
					String msg = "Conflict! Task get from waiting queue has workerid=" + taskObj.getWorkerId() + " : taskuid=" + taskObj.getTaskUid();
					JCSLog.warn(getClass(), msg);
				}
			}
			return null;
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Scans the running sleep list and waiting sleep list, moving due tasks
	 * to the running/waiting queues.
	 * Also checks the dependency pending set - tasks whose timeout has expired
	 * are removed from the dependency map and added back to the waiting queue.
	 * Called every 10 seconds by the background thread.
	 */
	private void wakeupSleepingTasks() {
		boolean wakeup = false;
		lockWrite();
		try {
			JCSLog.debug(2, getClass(), "wakeup()");
			long start = System.currentTimeMillis();
			for(int i = 0; i < runningSleepList.size(); i++)
			{
				String taskUid =  (String) runningSleepList.get(i);
				TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
				if(taskObj == null)
				{
					// Entries whose task is no longer registered are dropped. The i-- keeps the
					// index on the element that shifted into this slot.
					runningSleepList.remove(i);
					i--;
					String msg = "wakeup(): Task get from running sleep list is not in task map : taskuid=" + taskUid;
					JCSLog.warn(getClass(), msg);
				}
				else
				{
					if(taskObj.isCheckDue())
					{
						runningSleepList.remove(i);
						// A task that is already claimed or already queued is not queued again.
						// Only the unclaimed duplicate case is logged.
						if(!runningQueue.contains(taskObj.getTaskUid()) && !taskObj.isCancelled())
						{
							runningQueue.add(taskObj.getTaskUid());
						}
						else
						{
							if(!taskObj.isCancelled())
							{
								String msg = "wakeup(): Task get from running sleep list is in running queue : taskuid=" + taskUid;
								JCSLog.warn(getClass(), msg);
							}
						}
						i--;
						wakeup = true;
					} 
					else
					{
						// The scan stops at the first entry that is not yet due. Entries behind it
						// wait for a later cycle even if they are due.
						break;
					}
				}
			}
			TaskBaseObject taskObj = null;
			for(int i = 0; i < waitingSleepList.size(); i++)
			{
				String taskUid =  (String) waitingSleepList.get(i);
				taskObj = (TaskBaseObject) taskMap.get(taskUid);
				if(taskObj == null)
				{
					waitingSleepList.remove(i);
					i--;
					String msg = "wakeup(): Task get from waiting sleep list is not in task map : taskuid=" + taskUid;
					JCSLog.warn(getClass(), msg);
				}
				else
				{
					// Reserved tasks are dropped from the sleep list without being queued
					// anywhere.
					if(taskObj.isReserved())
					{
						waitingSleepList.remove(i);
						i--;
					}
					else
					{
						if(taskObj.isCheckDue())
						{
							waitingSleepList.remove(i);
							if(!waitingQueue.contains(taskObj) && !taskObj.isCancelled())
							{
								waitingQueue.add(taskObj);
							}
							else
							{
								if(!taskObj.isCancelled())
								{
									String msg = "wakeup(): Task get from waiting sleep list is in waiting queue : taskuid=" + taskUid;
									JCSLog.warn(getClass(), msg);
								}
							}
							i--;
							wakeup = true;
						} 
						else
						{
							// As with the running sleep list, the first entry that is not due ends
							// the scan for this cycle.
							break;
						}
					}
					
				}
			}
			Set tmpSet = new HashSet();
			// The scan iterates over a copy because the loop removes entries from
			// dependencyPendingSet.
			tmpSet.addAll(dependencyPendingSet);
			for(Iterator it = tmpSet.iterator(); it.hasNext();)
			{
				String taskUid  = (String) it.next();
				TaskBaseObject taskObj2 = (TaskBaseObject) taskMap.get(taskUid);
				if(taskObj2 == null)
				{
					dependencyPendingSet.remove(taskUid);
					Map htmpMap = new HashMap();
					// The real dependencyMap is changed inside this loop, so iteration runs over a
					// copy.
					htmpMap.putAll(dependencyMap);
					Map.Entry entry = null;
					for(Iterator it2 = htmpMap.entrySet().iterator(); it2.hasNext();)
					{
						entry = (Map.Entry) it2.next();
						String objUid = (String) entry.getKey();
						Set set = (Set) entry.getValue();
						if(set.contains(taskUid))
						{
							set = (Set) dependencyMap.get(objUid);
							set.remove(taskUid);
							if(set == null || set.isEmpty())
							{
								dependencyMap.remove(objUid);
							}
						}
					}
				}
				else
				{
					// A pending task whose timeout has expired is released even though its owner
					// has not completed. It is re-added through addTask, which takes the reentrant
					// write lock a second time.
					if(taskObj2.isTimedOut())
					{
						dependencyPendingSet.remove(taskUid);
						Set set = (Set) dependencyMap.get(taskObj2.getOwnerTag());
						if(set != null)
						{
							set.remove(taskUid);
						}
						if(!taskObj2.isCancelled())
						{
							if(!runningQueue.contains(taskUid) && !waitingQueue.contains(taskObj2))
							{
								addTask(taskObj2);
							}
							else
							{
								String msg = "wakeup(): Task get from dependency set is in queue : taskuid=" + taskUid;
								JCSLog.warn(getClass(), msg);
							}
						}
						else
						{
							String msg = "wakeup(): Task get from dependency set is being process : taskuid=" + taskUid;
							JCSLog.warn(getClass(), msg);
						}
						if(set == null || set.size() == 0)
						{
							dependencyMap.remove(taskObj2.getOwnerTag());
						}
					}
				}
			}
			long end = System.currentTimeMillis();
			// The elapsed time is in milliseconds.
			JCSLog.info(3, "Spent " + (end-start) + " to do wakeup()");
			if(showStatistic)
			{
				logStatistic();
			}
			if(wakeup)
			{
				// signalAll runs only when a sleeping task was moved. Re-queued dependency tasks
				// signal through addTask.
				condition.signalAll();
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Adds a task to the dependency pending set and the dependency map under its owner tag.
	 * If the task's queue time is at most 5 seconds after the owner's recorded timestamp,
	 * the task is put straight into the waiting queue instead.
	 *
	 * @param taskObj the dependency task to register
	 */
	public void addDependencyTask(TaskBaseObject taskObj) {
		boolean mutex = false;
		lockWrite();
		try {
			long jobTs = DataStoreSingleton.getInstance().getJobTimestamp(taskObj.getOwnerTag());
			// A dependency task queued no later than 5000 ms after the owner's recorded timestamp
			// goes straight to the waiting queue. For example, with the owner stamped at 1,000,000
			// ms, a task queued at 1,004,000 is enqueued and one queued at 1,006,000 is parked.
			// This path does not register the task in taskMap and does not signal waiters.
			if(taskObj.getQueueTime() <= (jobTs + 5 * 1000))
			{
				taskObj.setCancelled(false);
				taskObj.setWorkerId("");
				if (!waitingQueue.contains(taskObj))
				{
					waitingQueue.add(taskObj);
				}
				return;
			}
			JCSLog.debug(3, getClass(), "Add to dependency set, task : " + taskObj.getTaskDescription());
			taskObj.setCancelled(false);
			taskObj.setWorkerId("");
			taskObj.markTouchedNow();
			// The mutex channel is opened only after the write lock is released, which keeps
			// MutexManager calls out of this lock.
			if(mutexEnabled && taskObj.isSkipped())
			{
				mutex = true;
			}
			String taskUid = taskObj.getTaskUid();
			// Both branches update dependencyMap the same way, so the owner entry is recreated
			// even when the UID is already pending.
			if(!dependencyPendingSet.contains(taskUid))
			{
				dependencyPendingSet.add(taskUid);
				Set tmpSet = null;
				if(!dependencyMap.containsKey(taskObj.getOwnerTag()))
				{
					tmpSet = new HashSet();
					tmpSet.add(taskUid);
					dependencyMap.put(taskObj.getOwnerTag(), tmpSet);
				}
				else
				{
					tmpSet = (Set) dependencyMap.get(taskObj.getOwnerTag());
					tmpSet.add(taskUid);
				}
			}
			else
			{
				Set tmpSet = null;
				if(!dependencyMap.containsKey(taskObj.getOwnerTag()))
				{
					tmpSet = new HashSet();
					tmpSet.add(taskUid);
					dependencyMap.put(taskObj.getOwnerTag(), tmpSet);
				}
				else
				{
					tmpSet = (Set) dependencyMap.get(taskObj.getOwnerTag());
					tmpSet.add(taskUid);
				}
			}
		} finally {
			unlockWrite();
		}
		if(mutex)
		{
			MutexManager.getInstance().openMutexChannel(taskObj);
		}
	}
	
	public void checkDependencyPendingTask(String taskUid) {
		lockWrite();
		try {	
			if(dependencyPendingSet.contains(taskUid))
			{
				TaskBaseObject taskObj2 = (TaskBaseObject) taskMap.get(taskUid);
				if(taskObj2 == null)
				{
					dependencyPendingSet.remove(taskUid);
					Map htmpMap = new HashMap();
					htmpMap.putAll(dependencyMap);
					Map.Entry entry = null;
					for(Iterator it2 = htmpMap.entrySet().iterator(); it2.hasNext();)
					{
						entry = (Map.Entry) it2.next();
						String objUid = (String) entry.getKey();
						Set set = (Set) entry.getValue();
						if(set.contains(taskUid))
						{
							set = (Set) dependencyMap.get(objUid);
							set.remove(taskUid);
							if(set == null || set.isEmpty())
							{
								dependencyMap.remove(objUid);
							}
						}
					}
					String msg = "checkDependencyPendingTaskSet(): Task get from dependency pending task set is not in task map : taskuid=" + taskUid;
					JCSLog.warn(getClass(), msg);
					return;
				}
				dependencyPendingSet.remove(taskUid);
				Set set = (Set) dependencyMap.get(taskObj2.getOwnerTag());
				if(set != null)
				{
					set.remove(taskUid);
				}
				if(set == null || set.isEmpty())
				{
					dependencyMap.remove(taskObj2.getOwnerTag());
				}
				if(!waitingQueue.contains(taskObj2) && !taskObj2.isCancelled())
				{
					if(!runningQueue.contains(taskUid))
					{
						addTask(taskObj2);
					}
				}
				else
				{
					if(!taskObj2.isCancelled())
					{
						String msg = "checkDependencyPendingTaskSet(): Task get from dependency set is in waiting queue : taskuid=" + taskUid;
						JCSLog.warn(getClass(), msg);
					}
				}
			}
		} finally {
			unlockWrite();
		}
	}
	
	public void checkDependencyMap2(String jobUid) {
		// The owner timestamp is stored before the lock is taken. A dependency task for this owner
		// that arrives afterwards falls into the 5-second shortcut in addDependencyTask instead of
		// the pending set.
		DataStoreSingleton.getInstance().setJobTimestamp(jobUid, System.currentTimeMillis());
		Set mutexWaitingSet = new HashSet();
		lockWrite();
		try {	
			if(dependencyMap.containsKey(jobUid))
			{
				// remove() takes the owner's whole dependent set out of the map before it is
				// walked, so no entry for this owner remains afterwards.
				Set taskUidSet = (Set) dependencyMap.remove(jobUid);
				for(Iterator it = taskUidSet.iterator(); it.hasNext();)
				{
					String taskUid  = (String) it.next();
					dependencyPendingSet.remove(taskUid);
					TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
					if(taskObj == null)
					{
						String msg = "task get from dependency job waiting map is null. taskuid =" + taskUid;
						JCSLog.warn(getClass(), msg);
					}
					else
					{
						// When mutex handling is on, skipped tasks are collected and handed to
						// MutexManager only after the write lock is released.
						if(mutexEnabled && taskObj.isSkipped())
						{
							mutexWaitingSet.add(taskObj);
						}
						else
						{
							if(!waitingQueue.contains(taskObj) && !taskObj.isCancelled())
							{
								if(!runningQueue.contains(taskUid))
								{
									addTask(taskObj);
								}
							}
							else
							{
								if(!taskObj.isCancelled())
								{
									String msg = "checkDependencyMap(): Task get from dependency job waiting Map is in waiting queue : taskuid= " + taskUid + " ,jobuid = " + jobUid;
									JCSLog.warn(getClass(), msg);
								}
							}
						}
					}
				}
			}
		} finally {
			unlockWrite();
		}
		if(!mutexWaitingSet.isEmpty())
		{
			MutexManager.getInstance().addTasksToWaitingQueue(mutexWaitingSet);
		}
	}
	
	
	public Set wakeupDependencySet2(Set jobUidSet) {
		lockWrite();
		try {	
			Set objUidSet = new HashSet();
			for(Iterator it = jobUidSet.iterator(); it.hasNext();)
			{
				// Elements of jobUidSet are used as task UIDs. The returned set holds the job+flow
				// UIDs of the tasks that were found.
				String taskUid  = (String) it.next();
				TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
				if(taskObj != null)
				{
					String jobUid = taskObj.getJobAndFlowUid();
					if(!objUidSet.contains(jobUid))
					{
						objUidSet.add(jobUid);
					}
				}
				if(dependencyPendingSet.contains(taskUid))
				{
					TaskBaseObject taskObj2 = (TaskBaseObject) taskMap.get(taskUid);
					if(taskObj2 == null)
					{
						dependencyPendingSet.remove(taskUid);
						Map htmpMap = new HashMap();
						htmpMap.putAll(dependencyMap);
						Map.Entry entry = null;
						for(Iterator it2 = htmpMap.entrySet().iterator(); it2.hasNext();)
						{
							entry = (Map.Entry) it2.next();
							String objUid = (String) entry.getKey();
							Set set = (Set) entry.getValue();
							if(set.contains(taskUid))
							{
								set = (Set) dependencyMap.get(objUid);
								set.remove(taskUid);
								if(set == null || set.isEmpty())
								{
									dependencyMap.remove(objUid);
								}
							}
						}
						String msg = "wakeupDependencySet(): Task get from dependency pending task set is not in task map : taskuid=" + taskUid;
						JCSLog.warn(getClass(), msg);
					}
					else
					{
						dependencyPendingSet.remove(taskUid);
						Set set = (Set) dependencyMap.get(taskObj2.getOwnerTag());
						if(set != null)
						{
							set.remove(taskUid);
						}
						if(set == null || set.isEmpty())
						{
							dependencyMap.remove(taskObj2.getOwnerTag());
						}
						if(!waitingQueue.contains(taskObj2) && !taskObj2.isCancelled())
						{
							if(!runningQueue.contains(taskUid))
							{
								addTask(taskObj2);
							}
						}
						else
						{
							if(!taskObj2.isCancelled())
							{
								String msg = "wakeupDependencySet(): Task get from dependency set is in waiting queue : taskuid=" + taskUid;
								JCSLog.warn(getClass(), msg);
							}
						}
					}
				}
			} 
			return objUidSet;
		} finally {
			unlockWrite();
		}
	}
	
	public void wakeupDependencyMap(Set jobUidSet) {
		Set mutexWaitingSet = new HashSet();
		lockWrite();
		try {	
			for(Iterator it = jobUidSet.iterator(); it.hasNext();)
			{
				String jobUid  = (String) it.next();
				// Keys here are owner tags, as in dependencyMap.
				if(dependencyMap.containsKey(jobUid))
				{
					Set taskUidSet = (Set) dependencyMap.remove(jobUid);
					for(Iterator it2 = taskUidSet.iterator(); it2.hasNext();)
					{
						String taskUid  = (String) it2.next();
						dependencyPendingSet.remove(taskUid);
						TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
						if(taskObj != null)
						{
							if(mutexEnabled && taskObj.isSkipped())
							{
								mutexWaitingSet.add(taskObj);
							}
							else
							{
								if(!waitingQueue.contains(taskObj) && !taskObj.isCancelled())
								{
									if(!runningQueue.contains(taskUid))
									{
										addTask(taskObj);
									}
								}
								else
								{
									if(!taskObj.isCancelled())
									{
										String msg = "wakeupDependencySet(): Task get from dependency Map is in waiting queue : taskuid= " + taskUid + " ,jobuid = " + jobUid;
										JCSLog.warn(getClass(), msg);
									}
								}
							}
						}
					}					
				}
			}
		} finally {
			unlockWrite();
		}
		if(!mutexWaitingSet.isEmpty())
		{
			MutexManager.getInstance().addTasksToWaitingQueue(mutexWaitingSet);
		}
	}
	
	/**
	 * Promotes one buffered sleeping task per job to the main waiting queue when no task
	 * of that job is held by a worker or an agent.
	 */
	private void moveBufferedTasksToWaiting() {
		lockWrite();
		try {
			Map.Entry entry = null;
			PriorityBlockingQueue taskQueue = null;
			for (Iterator it = waitingSleepQueues.entrySet().iterator(); it.hasNext();)
			{
				entry = (Map.Entry) it.next();
				String objUid = (String) entry.getKey();
				taskQueue = (PriorityBlockingQueue) entry.getValue();
				// Both managers are queried while this write lock is held. A job with a task held
				// by a worker or an agent keeps its buffered tasks.
				boolean taskBeingExecute = JCSWorkerManager.getInstance().containsTask(objUid);
				boolean agentHasTask = JCSAgentManager.getInstance().hasTask(objUid);
				if(taskBeingExecute || agentHasTask)
				{
					continue;
				}
				TaskBaseObject taskObj = null;
				// At most one buffered task per job is promoted per pass.
				if(taskQueue != null && taskQueue.size() != 0)
				{
					taskObj = (TaskBaseObject) taskQueue.poll();
				}
				if (taskObj != null && !waitingQueue.contains(taskObj) && !taskObj.isCancelled())
				{
					// Tasks are added without signalling. Workers find them on the next signal or
					// the next poll.
					waitingQueue.add(taskObj);
				}
			}	
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Counts tasks in the task map with task status 'R', excluding tasks that need a
	 * dependency check, tasks with priority 199, and F/D job type tasks.
	 *
	 * @return number of actively running tasks
	 */
	public int countRunningTasks() {
		int num = 0;
		lockRead();
		try {
			Map.Entry entry = null;
			TaskBaseObject task = null;
			for(Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry 	= (Map.Entry) it.next();
				task	= (TaskBaseObject) entry.getValue();
				// Tasks that need a dependency check, tasks with priority 199, and F/D job types
				// are not counted as running.
				if(task.getTaskStatus().equals("R") && !task.needsDependencyCheck() && task.getPriority() != 199)
				{
					if(!(task.isJobTypeF() || task.isJobTypeD()))
					{
						num++;
					}
				}
			}
		} finally {
			unlockRead();
		}
		return num;
	}
	
	public String getStatistic() {
		StringBuffer buff = new StringBuffer();
		int numRun = 0;
		int numWait = 0;
		int numP = 0;
		int numS = 0;
		int numE = 0;
		int numT = 0;
		int numOther = 0;
		long startTime = 0;
		long endTime = 0;
		lockRead();
		try {
			buff.append("TaskQueue Statistic:");
			buff.append("\nrunningSleepList size=" + runningSleepList.size() + ", waitingSleepList size=" + waitingSleepList.size());
			buff.append("\nrunningQueue size=" + runningQueue.size() + ", waitingQueue size=" + waitingQueue.size());
			int numBufferedTask = 0;
			for(Iterator it = waitingSleepQueues.entrySet().iterator(); it.hasNext();)
			{
				numBufferedTask += ((PriorityBlockingQueue) ((Map.Entry)it.next()).getValue()).size();
			}
			buff.append("\nwaitingTaskMap size=" + numBufferedTask);
			startTime = System.currentTimeMillis();
			Map.Entry entry = null;
			TaskBaseObject task = null;
			for(Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry 	= (Map.Entry) it.next();
				task	= (TaskBaseObject) entry.getValue();
				if(task.getTaskStatus().equals("R"))
				{
					// Status 'X' is reported as "retry" in the summary below.
					numRun++;
				}
				else if(task.getTaskStatus().equals("W"))
				{
					numWait++;
				}
				else if(task.getTaskStatus().equals("X"))
				{
					numP++;
				}
				else if(task.getTaskStatus().equals("E"))
				{
					numE++;
				}
				else if(task.getTaskStatus().equals("S"))
				{
					numS++;
				}
				else if(task.getTaskStatus().equals("T"))
				{
					numT++;
				}
				else
				{
					numOther++;
				}
			}
		} finally {
			unlockRead();
		}
		endTime = System.currentTimeMillis();
		buff.append("\nTaskMap(" + taskMap.size() + ") : waiting=" + numWait + ", running=" + numRun + ", retry=" + numP + ", success=" + numS + ", error=" + numE + ", timeout=" + numT + ", other=" + numOther);
		buff.append("\nSpent " + (endTime-startTime) +"ms to collect TaskQueue statistic.\n");
		return buff.toString();
	}
	
	private void logStatistic()
	{
		JCSLog.info(3, getStatistic());
	}
	
	public void touchRunningTask(String taskUid, String processorId) {
		lockWrite();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return;
			}
			// For F and D job types, a processor id redirects the touch to the cell task that owns
			// it. The D check runs on the object chosen by the F step.
			if(taskObj.isJobTypeF() && processorId != null)
			{
				String targetUid = findFlowCellTarget(taskObj, processorId);
				if(targetUid != null)
				{
					taskUid = targetUid;
					taskObj = (TaskBaseObject) taskMap.get(taskUid);
					if(taskObj == null)
					{
						return;
					}
				}
			} 
			if(taskObj.isJobTypeD() && processorId != null)
			{
				String targetUid = findDagCellTarget(taskObj, processorId);
				if(targetUid != null)
				{
					taskUid = targetUid;
					taskObj = (TaskBaseObject) taskMap.get(taskUid);
					if(taskObj == null)
					{
						return;
					}
				}
			}
			// Only tasks sitting in the running sleep list are moved. A task in any other state is
			// left alone.
			if(runningSleepList.contains(taskUid))
			{
				runningSleepList.remove(taskUid);
				if(!runningQueue.contains(taskUid) && !taskObj.isCancelled())
				{	
					JCSLog.debug(2, getClass(), "touch running task=" + taskObj.getTaskDescription());
					runningQueue.add(taskUid);
					condition.signal();
				}
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Moves the next buffered sleeping task of the same job into the main waiting queue.
	 * Routes mutex tasks to MutexManager instead.
	 *
	 * @param taskObj the task whose job's next buffered task should be promoted
	 */
	public void touchNextWaitingSleepTask(TaskBaseObject taskObj) {
		if(isMutexTask(taskObj))
		{
			MutexManager.getInstance().touchNextWaitingSleepJobTask2(taskObj);
			return;
		}
		lockWrite();
		try {
			String objUid = taskObj.getJobAndFlowUid();
			JCSLog.debug(3, getClass(), "touchNextWaitingSleepJobTask() : objuid=" + objUid);
			long start = System.currentTimeMillis();
			TaskBaseObject newTaskObj = null;
			PriorityBlockingQueue waitingSleepQueue = (PriorityBlockingQueue) waitingSleepQueues.get(objUid);
			if(waitingSleepQueue != null && waitingSleepQueue.size() != 0)
			{
				newTaskObj = (TaskBaseObject) waitingSleepQueue.poll();
			}
			if (newTaskObj != null && !waitingQueue.contains(newTaskObj) && !newTaskObj.isCancelled())
			{
				JCSLog.debug(3, getClass(), "Add to waiting queue, taskuid : " + newTaskObj.getTaskDescription());
				waitingQueue.add(newTaskObj);
				condition.signal();
			}
			long end = System.currentTimeMillis();
			String msg = "touchNextWaitingSleepJobTask() spent " + (end-start) +"ms";
			JCSLog.debug(3, getClass(), msg);
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Same as {@link #touchNextWaitingSleepTask} but does not enqueue a task whose UID
	 * is in the given set.
	 */
	public void touchNextWaitingSleepTaskExcept(TaskBaseObject taskObj, Set taskExcludedList) {
		if(isMutexTask(taskObj))
		{
			MutexManager.getInstance().touchNextWaitingSleepJobTaskExcluding(taskObj, taskExcludedList);
			return;
		}
		lockWrite();
		try {
			String objUid = taskObj.getJobAndFlowUid();
			JCSLog.debug(3, getClass(), "touchNextWaitingSleepJobTask() : objuid=" + objUid);
			long start = System.currentTimeMillis();
			TaskBaseObject newTaskObj = null;
			PriorityBlockingQueue waitingSleepQueue = (PriorityBlockingQueue) waitingSleepQueues.get(objUid);
			if(waitingSleepQueue != null && waitingSleepQueue.size() != 0)
			{
				newTaskObj = (TaskBaseObject) waitingSleepQueue.poll();
			}
			if (newTaskObj != null && !waitingQueue.contains(newTaskObj) && !newTaskObj.isCancelled())
			{
				// The excluded task has already been polled from the buffer and is not put back.
				// The early return also skips the timing log.
				if(taskExcludedList != null && taskExcludedList.contains(newTaskObj.getTaskUid()))
				{
					return;
				}
				JCSLog.debug(3, getClass(), "Add to waiting queue, taskuid : " + newTaskObj.getTaskDescription());
				waitingQueue.add(newTaskObj);
				condition.signal();
			}
			long end = System.currentTimeMillis();
			String msg = "touchNextWaitingSleepJobTask() spent " + (end-start) +"ms";
			JCSLog.debug(3, getClass(), msg);
		} finally {
			unlockWrite();
		}
	}
	
	public void touchAllWaitingSleepTasks() {
		lockWrite();
		try {
			JCSLog.debug(3, getClass(), "touchAllWaitingSleepTask()");
			TaskBaseObject taskObj = null;
			int count = 0;
			long start = System.currentTimeMillis();
			for(int i = 0; i < waitingSleepList.size(); i++)
			{
				String taskUid =  (String) waitingSleepList.get(i);

				taskObj = (TaskBaseObject) taskMap.get(taskUid);
				if(taskObj == null)
				{
					waitingSleepList.remove(i);
					i--;
				}
				else
				{
					if(!waitingQueue.contains(taskObj) && !taskObj.isCancelled())
					{
						// Expired tasks stay in the sleep list and are not queued.
						if(!taskObj.expired)
						{
							waitingSleepList.remove(i);
							waitingQueue.add(taskObj);
							i--;
							count++;
							// At most 50 tasks are moved per call. The rest stay in the sleep list
							// for a later call.
							if(count == 50)
							{
								break;
							}
							JCSLog.debug(3, getClass(), "Add to waiting queue, task : " + taskObj.getTaskDescription());
						}
					}
					else
					{
						String msg = "touchAllWaitingSleepTaskByAgent(): Task get from waiting sleep list is in waiting queue : taskuid=" + taskUid;
						JCSLog.warn(getClass(), msg);
					}
				}
			}
			long end = System.currentTimeMillis();
			String msg = "touchAllWaitingSleepTask() spent " + (end-start) +"ms";
			JCSLog.debug(3, getClass(), msg);
			condition.signalAll();
		} finally {
			unlockWrite();
		}
	}
	
	public void touchWaitingSleepTask2(String taskUid) {
		lockWrite();
		try {
			JCSLog.debug(3, getClass(), "touchWaitingSleepTask()");
			TaskBaseObject taskObj = null;
			long start = System.currentTimeMillis();
			
			// The UID leaves the sleep list before any check, so even an expired or already queued
			// task is removed from it.
			waitingSleepList.remove(taskUid);
			taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return;
			}
			else
			{
				if(!waitingQueue.contains(taskObj) && !taskObj.isCancelled())
				{
					if(!taskObj.expired)
					{
						waitingQueue.add(taskObj);
						JCSLog.debug(3, getClass(), "Add to waiting queue, task : " + taskObj.getTaskDescription());
					}
				}
				else
				{
					String msg = "touchAllWaitingSleepTaskByAgent(): Task get from waiting sleep list is in waiting queue : taskuid=" + taskUid;
					JCSLog.warn(getClass(), msg);
				}
			}
			long end = System.currentTimeMillis();
			String msg = "touchWaitingSleepTask() spent " + (end-start) +"ms";
			JCSLog.debug(3, getClass(), msg);
			condition.signalAll();
		} finally {
			unlockWrite();
		}
	}	
	
	/**
	 * Sets the jcsStatus code for a given task.
	 * Does not allow setting 'S' on a task whose task status is 'R'.
	 * If status changed to 'X' on a non-cancelled running task, moves it
	 * to the running queue for re-execution.
	 *
	 * @param taskUid the task UID
	 * @param status  the new jcsStatus value
	 * @return true if successfully changed
	 */
	public boolean setTaskStatus(String taskUid, String status) {
		lockWrite();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return false;
			}
			// A task whose task status is already 'R' cannot be given jcs status 'S'. The caller
			// gets false and nothing changes.
			if("S".equals(status) && taskObj.isTaskStatusR())
			{
				JCSLog.debug(1, getClass(), "cannot suspend already running task: " + taskObj);
				return false;
			}
			taskObj.setJcsStatus(status);
			// Setting 'X' on a running, unclaimed task takes it out of the running sleep list and
			// queues it for re-execution at once.
			if(status.equals("X") && taskObj.isTaskStatusR() && !taskObj.isCancelled())
			{
				runningSleepList.remove(taskUid);
				if(!runningQueue.contains(taskUid))
				{
					addToRunningQueue(taskObj);
				}
			}
			return true;
		} finally {
			unlockWrite();
		}
	}
	
	public boolean setTaskAttribute(String taskUid, String attribute) {
		lockWrite();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return false;
			}
			taskObj.setTaskStatus(attribute);
			return true;
		} finally {
			unlockWrite();
		}
	}
	
	public boolean setTaskFlag(String taskUid, Boolean flag) {
		lockWrite();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return false;
			}
			taskObj.setSuspended(flag.booleanValue());
			return true;
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Updates the state of an existing task with data from another task object.
	 * If the task is currently being processed (cancelled), updates a subset of fields;
	 * otherwise, updates all fields. In both cases the ready flag is set.
	 *
	 * @param taskUid  the task UID to update
	 * @param newTask  the task object with updated data
	 * @return the updated task object, or null if task not found
	 */
	public TaskBaseObject updateTask(String taskUid, TaskBaseObject newTask) {
		lockWrite();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return null;
			}
			// Closed tasks are returned unchanged.
			if(taskObj.isClosed())
			{
				return taskObj;
			}
			// A task claimed by a worker keeps its task status, message, status code and host
			// name. Only scheduling fields, the jcs status and the archived flag are refreshed.
			if(taskObj.isCancelled())
			{
				taskObj.setJcsStatus(newTask.getJcsStatus());
				taskObj.setSlotStart(newTask.getSlotStart());
				taskObj.setSlotEnd(newTask.getSlotEnd());
				taskObj.setPriority(newTask.getPriority());
				taskObj.setScheduledDate(newTask.getScheduledDate());
				taskObj.setScheduledTime(newTask.getScheduledTime());
				taskObj.setPhaseCode(newTask.getPhaseCode());
				taskObj.setReady(true);
				taskObj.setArchived(newTask.isArchived());
			}
			else
			{
				// A change of host releases the task from the dependency pending set before the
				// new host name is stored.
				if(!taskObj.getHostName().equals(newTask.getHostName()))
				{
					checkDependencyPendingTask(taskObj.getTaskUid());
				}
				taskObj.setJcsStatus(newTask.getJcsStatus());
				taskObj.setTaskStatus(newTask.getTaskStatus());
				taskObj.setSlotStart(newTask.getSlotStart());
				taskObj.setSlotEnd(newTask.getSlotEnd());
				taskObj.setPriority(newTask.getPriority());
				taskObj.setScheduledDate(newTask.getScheduledDate());
				taskObj.setScheduledTime(newTask.getScheduledTime());
				taskObj.setPhaseCode(newTask.getPhaseCode());
				taskObj.setTaskMessage(newTask.getTaskMessage());
				taskObj.setStatusCode(newTask.getStatusCode());
				taskObj.setHostName(newTask.getHostName());
				taskObj.setReady(true);
				taskObj.setArchived(newTask.isArchived());
			}
			return taskObj;
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Checks whether a task UID exists in the taskMap registry.
	 *
	 * @param taskUid the task UID to check
	 * @return true if the task is currently registered
	 */
	public boolean containsTask(String taskUid) {
		lockRead();
		try {
			return taskMap.containsKey(taskUid);
		} finally {
			unlockRead();
		}
	}
	
	public boolean isTaskBeingProcessed(String taskUid) {
		lockRead();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return false;
			}
			else
			{
				return taskObj.isCancelled();
			}
		} finally {
			unlockRead();
		}
	}
	
	public int checkTaskKind(String taskUid, String checkName) {
		lockRead();
		try {
			if(!taskMap.containsKey(taskUid))
			{
				// The result is 0 when the task is unknown, 2 when the jcs status differs from
				// checkName, and 1 when it matches.
				return 0;
			}
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(!taskObj.getJcsStatus().equals(checkName))
			{
				return 2;
			}
			return 1;
		} finally {
			unlockRead();
		}
	}
	
	public int checkTaskState(String taskUid, String checkName) {
		lockRead();
		try {
			if(!taskMap.containsKey(taskUid))
			{
				// The result is 0 when the task is unknown, 2 when the task status differs from
				// checkName, and 1 when it matches.
				return 0;
			}
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(!taskObj.getTaskStatus().equals(checkName))
			{
				return 2;
			}
			return 1;
		} finally {
			unlockRead();
		}
	}
	
	/**
	 * Checks whether all critical tasks have completed.
	 * Removes completed tasks.
	 *
	 * @return true if there are still pending critical tasks, false if all are done
	 */
	public boolean checkCriticalTasks() {
		lockWrite();
		try {
			if(criticalTasks.isEmpty())
			{
				return false;
			}
			List tmpList = new ArrayList();
			// The UIDs are copied because entries are removed from criticalTasks during the loop.
			tmpList.addAll(criticalTasks);
			for(int i = 0; i < tmpList.size(); i++)
			{
				String taskUid = (String) tmpList.get(i);
				if(!containsTask(taskUid))
				{
					JCSLog.warn(getClass(), "Critical Task, taskuid=" + taskUid + " is not in taskmap anymore, remove it.");
					criticalTasks.remove(taskUid);
					continue;
				}
				String status = getTaskStatus(taskUid);
				// The combined status is expected to be two characters: jcs status, then task
				// status. For example, "XS" counts as done because the second character is 'S'.
				if(status != null && status.length() != 2)
				{
					JCSLog.warn(getClass(), "Critical Task, taskuid=" + taskUid + " unable to get current status, remove it.");
					criticalTasks.remove(taskUid);
					continue;
				}
				if(status.charAt(1) == 'S' || status.charAt(1) == 'E' || status.charAt(1) == 'T')
				{
					JCSLog.warn(getClass(), "Critical Task, taskuid=" + taskUid + " status is done, remove it. [" + status + "]");
					criticalTasks.remove(taskUid);
					continue;
				}
			}
			if(criticalTasks.isEmpty())
			{
				return false;
			}
			return true;
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Returns the combined status string (jcsStatus + taskStatus) for a task.
	 *
	 * @param taskUid the task UID
	 * @return combined status string or null if task not found
	 */
	public String getTaskStatus(String taskUid) {
		lockRead();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return null;
			}
			// The result is jcs status followed by task status, for example "X" + "R" gives "XR".
			return taskObj.getJcsStatus() + taskObj.getTaskStatus();
		} finally {
			unlockRead();
		}
	}
	
	public int getTaskLevel(String taskUid) {
		lockRead();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return -1;
			}
			// Returns maxAttempts, or -1 when the task is not registered.
			return taskObj.getMaxAttempts();
		} finally {
			unlockRead();
		}
	}
	
	public String getTaskDescription(String taskUid) {
		lockRead();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return "";
			}
			return taskObj.getTaskDescription();
		} finally {
			unlockRead();
		}
	}
	
	public void untagTask(String objUid, String taskUid) {
		lockWrite();
		try {
			if(taskMap.containsKey(taskUid))
			{	
				TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
				JCSLog.debug(3, getClass(), "Untag task : " + taskObj.getTaskDescription());
				taskObj.setCancelled(false);
			}
		} finally {
			unlockWrite();
		}
	}
	
	/**
	 * Removes a task from the task map and all index structures, promotes the next
	 * buffered task of the same job and notifies the task's agent.
	 *
	 * @param taskUid the task UID to remove
	 */
	public void removeTask(String taskUid) {
		TaskBaseObject taskObj = null;
		lockWrite();
		try {
			if(taskMap.containsKey(taskUid))
			{	
				taskObj = (TaskBaseObject) taskMap.remove(taskUid);
				removeJobTaskUid(taskObj.getJobAndFlowUid(), taskUid);
				jobTaskUids.remove(taskUid);
				// jobTaskUids is keyed by message text, so the UID is removed from every
				// message-text set.
				for(Iterator it = jobTaskUids.entrySet().iterator(); it.hasNext();)
				{
					((Set)((Map.Entry) it.next()).getValue()).remove(taskUid);
				}
				// The claim flag is cleared before the next buffered task of the same job is
				// promoted under this same reentrant lock.
				taskObj.setCancelled(false);
				touchNextWaitingSleepTask(taskObj);
				JCSLog.debug(3, getClass(), "Remove task from queue map, task : " + taskObj.getTaskDescription());
			}
		} finally {
			unlockWrite();
		}
		// The agent is notified after the write lock is released. This does nothing when the task
		// was not found, when a cancel was requested, or when no agent is set.
		notifyAgentTaskRemoved(taskObj);
	}
	
	/**
	 * Removes a task and triggers the next buffered task for the same job,
	 * excluding tasks in the provided set.
	 */
	public void removeTaskAndNotify(String taskUid, Set taskExcludedList) {
		TaskBaseObject taskObj = null;
		lockWrite();
		try {
			if(taskMap.containsKey(taskUid))
			{	
				taskObj = (TaskBaseObject) taskMap.remove(taskUid);
				removeJobTaskUid(taskObj.getJobAndFlowUid(), taskUid);
				jobTaskUids.remove(taskUid);
				for(Iterator it = jobTaskUids.entrySet().iterator(); it.hasNext();)
				{
					((Set)((Map.Entry) it.next()).getValue()).remove(taskUid);
				}
				taskObj.setCancelled(false);
				touchNextWaitingSleepTaskExcept(taskObj, taskExcludedList);
				JCSLog.debug(3, getClass(), "Remove task from queue map, task : " + taskObj.getTaskDescription());
			}
		} finally {
			unlockWrite();
		}
		notifyAgentTaskRemoved(taskObj);
	}
	
	private void notifyAgentTaskRemoved(TaskBaseObject taskObj)
	{
		if(taskObj == null)
		{
			return;
		}
		// Tasks with a pending cancel request are not removed from their agent here.
		if(!taskObj.isCancelRequested() && taskObj.getAgent() != null)
		{
			String agentName = taskObj.getAgent().getName();
			JCSAgentManager.getInstance().removeTaskFromAgent(taskObj, agentName);
		}
	}
	
	/**
	 * This scans the entire task map under the read lock. Runs longer than one second are logged.
	 */
	public boolean hasEarlierSameJobTask(String objUid, long timeStamp, int sequenceNo) {
		boolean hasTask = false;
		lockRead();
		try {
			long start = System.currentTimeMillis();
			Map.Entry entry = null;
			TaskBaseObject otherTaskObj = null;
			for(Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry = (Map.Entry) it.next();
				otherTaskObj = (TaskBaseObject) entry.getValue();
				if(otherTaskObj.isExecutable() && !otherTaskObj.isJobTypeX() && !otherTaskObj.isJobTypeY())
				{
					if(otherTaskObj.getJobAndFlowUid().equals(objUid))
					{
						if(otherTaskObj.getTaskStatus().equals("W") ||
								otherTaskObj.getTaskStatus().equals("R") || 
								otherTaskObj.getTaskStatus().equals("X") ||
								otherTaskObj.getTaskStatus().equals("P"))
						{
							long otherTimeStamp = otherTaskObj.getScheduledStamp();
							int otherSeqNo = otherTaskObj.getSequenceNo();
							// "Earlier" is ordered by scheduled stamp, then by sequence number.
							// For example, stamp 1000 with seq 2 is earlier than stamp 1000 with
							// seq 3.
							if(otherTimeStamp < timeStamp || (otherTimeStamp == timeStamp && otherSeqNo < sequenceNo))
							{
								hasTask = true;
								break;
							}
						}
					}
				}
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(3, "Spent more than 1 seconds to find same job task, actual time=" + (end - start) + "ms");
			} 
		} finally {
			unlockRead();
		}
		return hasTask;
	}
	
	public boolean hasEarlierSameJobTaskInList(String objUid, long timeStamp, int sequenceNo) {
		boolean hasTask = false;
		lockRead();
		try {
			long start = System.currentTimeMillis();
			TaskBaseObject otherTaskObj = null;
			// This is the indexed form of hasEarlierSameJobTask. It walks only the job's UID list
			// instead of the whole task map and skips UIDs that are no longer registered.
			List taskUidList = (List) jobTaskListMap.get(objUid);
			if(taskUidList == null)
			{
				return false;
			}
			for(Iterator it = taskUidList.iterator(); it.hasNext();)
			{
				String taskUid = (String) it.next();
				otherTaskObj = (TaskBaseObject) taskMap.get(taskUid);
				if(otherTaskObj == null)
				{
					continue;
				}
				if(otherTaskObj.isExecutable() && !otherTaskObj.isJobTypeX() && !otherTaskObj.isJobTypeY())
				{
					if(otherTaskObj.getJobAndFlowUid().equals(objUid))
					{
						if(otherTaskObj.getTaskStatus().equals("W") ||
								otherTaskObj.getTaskStatus().equals("R") || 
								otherTaskObj.getTaskStatus().equals("X") ||
								otherTaskObj.getTaskStatus().equals("P"))
						{
							long otherTimeStamp = otherTaskObj.getScheduledStamp();
							int otherSeqNo = otherTaskObj.getSequenceNo();
							if(otherTimeStamp < timeStamp || (otherTimeStamp == timeStamp && otherSeqNo < sequenceNo))
							{
								hasTask = true;
								break;
							}
						}
					}
				}
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(3, "Spent more than 1 seconds to find same job task, actual time=" + (end - start) + "ms");
			} 
		} finally {
			unlockRead();
		}
		return hasTask;
	}
	
	public void signalUpstreamReady(String objUid) {
		lockWrite();
		try {
			long start = System.currentTimeMillis();
			Set taskUidList = (Set) jobTaskUids.get(objUid);
			if(taskUidList != null)
			{
				for(Iterator it = taskUidList.iterator(); it.hasNext();)
				{
					String taskUid = (String) it.next();
					TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
					if(taskObj == null)
					{
						continue;
					}
					// The message-text index can hold a UID whose task was re-registered with
					// different text, so the match is checked again.
					if(taskObj.getMessageText().equals(objUid))
					{
						taskObj.setErrorText("1");
					}
				} 
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(2, "Spent more than 1 seconds to singalUpstreamReady, actual time=" + (end - start) + "ms");
			}
		} finally {
			unlockWrite();
		}
	}
	
	public List findNotExistingWaitingTasks(Set taskUidSet) {
		List tmpTaskUidList = new ArrayList();
		lockRead();
		try {
			long start = System.currentTimeMillis();
			Map.Entry entry = null;
			TaskBaseObject taskObj = null;
			for(Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry 	= (Map.Entry) it.next();
				taskObj 	= (TaskBaseObject) entry.getValue();
				// The result lists 'W' tasks, other than X and Y job types, whose UIDs are not in
				// the given set.
				if(taskObj.isTaskStatusW() && !taskObj.isJobTypeX() && !taskObj.isJobTypeY())
				{
					if(!taskUidSet.contains(taskObj.getTaskUid()))
					{
						tmpTaskUidList.add(taskObj.getTaskUid());
					}
				}
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(2, "Spent more than 1 seconds to find not existing waitingtask, actual time=" + (end - start) + "ms");
			}
		} finally {
			unlockRead();
		}
		return tmpTaskUidList;
	}
	
	public boolean hasEarlierDependentTask(String objUid, long timeStamp, int sequenceNo) {
		boolean hasTask = false;
		lockRead();
		try {
			long start = System.currentTimeMillis();
			Map.Entry entry = null;
			TaskBaseObject taskObj = null;
			for(Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry = (Map.Entry) it.next();
				taskObj = (TaskBaseObject) entry.getValue();
				// Only F and D job-type tasks count here, with the same stamp and sequence
				// ordering as hasEarlierSameJobTask.
				if(taskObj.isJobTypeF() || taskObj.isJobTypeD())
				{
					if(taskObj.getJobAndFlowUid().equals(objUid))
					{
						if(taskObj.getTaskStatus().equals("W") || 
								taskObj.getTaskStatus().equals("R") || 
								taskObj.getTaskStatus().equals("X") ||
								taskObj.getTaskStatus().equals("P"))
						{
							long otherTimeStamp = taskObj.getScheduledStamp();
							int otherSeqNo = taskObj.getSequenceNo();
							if(otherTimeStamp < timeStamp || (otherTimeStamp == timeStamp && otherSeqNo < sequenceNo))
							{
								hasTask = true;
								break;
							}
						}
					}
				}
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(2, "Spent more than 1 seconds to find same job task, actual time=" + (end - start) + "ms");
			} 
		} finally {
			unlockRead();
		}
		return hasTask;
	}
	
	public boolean hasEarlierDependentTaskInList(String objUid, long timeStamp, int sequenceNo) {
		boolean hasTask = false;
		lockRead();
		try {
			long start = System.currentTimeMillis();
			TaskBaseObject otherTaskObj = null;
			// This is the indexed form of hasEarlierDependentTask, using the job's UID list.
			List taskUidList = (List) jobTaskListMap.get(objUid);
			if(taskUidList == null)
			{
				return false;
			}
			for(Iterator it = taskUidList.iterator(); it.hasNext();)
			{
				String taskUid = (String) it.next();
				otherTaskObj = (TaskBaseObject) taskMap.get(taskUid);
				if(otherTaskObj == null)
				{
					continue;
				}
				if(otherTaskObj.isJobTypeF() || otherTaskObj.isJobTypeD())
				{
					if(otherTaskObj.getJobAndFlowUid().equals(objUid))
					{
						if(otherTaskObj.getTaskStatus().equals("W") ||
								otherTaskObj.getTaskStatus().equals("R") || 
								otherTaskObj.getTaskStatus().equals("X") ||
								otherTaskObj.getTaskStatus().equals("P"))
						{
							long otherTimeStamp = otherTaskObj.getScheduledStamp();
							int otherSeqNo = otherTaskObj.getSequenceNo();
							if(otherTimeStamp < timeStamp || (otherTimeStamp == timeStamp && otherSeqNo < sequenceNo))
							{
								hasTask = true;
								break;
							}
						}
					}
				}
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(2, "Spent more than 1 seconds to find same job task, actual time=" + (end - start) + "ms");
			} 
		} finally {
			unlockRead();
		}
		return hasTask;
	}
	
	public Set getRunningJobSet() {
		Set runningJobUidSet = new HashSet();
		lockRead();
		try {
			long start = System.currentTimeMillis();
			Map.Entry entry = null;
			TaskBaseObject taskObj = null;
			for(Iterator it = taskMap.entrySet().iterator(); it.hasNext();)
			{
				entry 	= (Map.Entry) it.next();
				taskObj 	= (TaskBaseObject) entry.getValue();
				if(taskObj.isExecutable() && taskObj.isTaskStatusR())
				{
					runningJobUidSet.add(taskObj.getJobAndFlowUid());
				}
			}
			long end = System.currentTimeMillis();
			if((end - start) > 1000)
			{
				JCSLog.info(2, "Spent more than 1 seconds to find run mutex job set, actual time=" + (end - start) + "ms");
			}
		} finally {
			unlockRead();
		}
		return runningJobUidSet;
	}
	
	/**
	 * Background thread loop. Every 10 seconds it wakes up sleeping tasks
	 * (via {@link #wakeupSleepingTasks()}), and every 3rd cycle it first
	 * transfers buffered tasks to the waiting queue (via {@link #moveBufferedTasksToWaiting()}).
	 */
	@Override
	public void run() {
		// The statistic switch is read once, when the thread starts.
		String showStat = PropertyReader.getProperty("SHOW_TASKQUEUE_STATISTIC");
		if(showStat != null && showStat.equalsIgnoreCase("true"))
		{
			showStatistic = true;
		}
		int turns = 0;
		try {
			while (!stopped) {
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException ie) {
					// An interrupt ends the loop at once. stop() relies on this to end the sleep.
					return;
				}
				turns++;
				// The buffer-to-waiting move runs only every third 10-second cycle, so about every
				// 30 seconds. The counter goes back to 0 at 9999, which is a multiple of 3 (3 ×
				// 3333), so the spacing stays three cycles across the reset: 9999 moves, then 1,
				// 2, and 3 moves again.
				if(turns % 3 == 0)
				{
					moveBufferedTasksToWaiting();
					if(turns >= 9999)
					{
						turns = 0;
					}
				}
				wakeupSleepingTasks();
			}
		} catch (Throwable t) {
			// Any Throwable ends the loop after logging, and no further wakeup cycles run.
			JCSLog.error(getClass(), t);
		}
	}	
	
	public void stop() {
		if (thread == null) {
			return;
		}
		stopped = true;
		// interrupt() breaks the 10-second sleep, so join() does not wait out a full cycle.
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException ie) {
			;
		}
		thread = null;
	}
	
	public String getJobUid(String taskUid) {
		lockRead();
		try {
			TaskBaseObject taskObj = (TaskBaseObject) taskMap.get(taskUid);
			if(taskObj == null)
			{
				return null;
			}
			return taskObj.getJobAndFlowUid();
		} finally {
			unlockRead();
		}
	}
	
	private String findFlowCellTarget(TaskBaseObject taskObj, String processorId)
	{
		// The search starts at the task's current flowIndex row, so earlier rows are never
		// matched. The first cell with the processor id wins.
		for(int k = taskObj.flowIndex; k < taskObj.cellGrid.length; k++)
		{
			for(int m = 0; m < taskObj.cellGrid[k].length; m++)
			{
				FlowCell flowCell = taskObj.cellGrid[k][m];
				if(flowCell != null)
				{
					if(flowCell.getProcessorId().equals(processorId))
					{
						return flowCell.getTaskUid();
					}
				}
			}
		}
		return null;
	}
	
	private String findDagCellTarget(TaskBaseObject taskObj, String processorId)
	{
		// The first DAG cell with a matching processor id wins. The order follows the cache's
		// iteration order.
		for(Iterator it = taskObj.cache.values().iterator(); it.hasNext();)
		{
			DAGCell dagCell = (DAGCell) it.next();
			if(dagCell.getProcessorId().equals(processorId))
			{
				return dagCell.getTaskUid();
			}
		}
		return null;
	}
	
	public boolean isInWaitingQueue(TaskBaseObject taskObj) {
		lockRead();
		try {
			// This checks the job's buffered sleep queue, not the main waiting queue.
			PriorityBlockingQueue queue = (PriorityBlockingQueue) waitingSleepQueues.get(taskObj.getJobAndFlowUid());
			if(queue == null || queue.size() == 0)
			{
				return false;
			}
			return queue.contains(taskObj);
		} finally {
			unlockRead();
		}
	}
	
	public TaskBaseObject getTask(String taskUid) {
		lockWrite();
		try {
			return (TaskBaseObject) taskMap.get(taskUid);
		} finally {
			unlockWrite();
		}
	}
	
	public void reset() {
		lockWrite();
		try {
			waitingQueue.clear();
			waitingSleepQueues.clear();
			jobTaskUids.clear();
			runningQueue.clear();
			waitingSleepList.clear();
			runningSleepList.clear();
			taskMap.clear();
			criticalTasks.clear();
			dependencyPendingSet.clear();
			dependencyMap.clear();
			// The background thread is restarted only if it was stopped or has ended.
			if(stopped || (thread != null && !thread.isAlive()))
			{
				thread = new Thread(this, "TaskQueueManager");
				thread.setDaemon(true);
				thread.start();
				stopped = false;
			}
		} finally {
			unlockWrite();
		}
	}
	
	public boolean isMutexTask(TaskBaseObject taskObj)
	{
		if(mutexEnabled)
		{
			// A task is routed to MutexManager only when mutex handling is on and all three flags
			// are set.
			if(taskObj.isTimedOutFlag() && taskObj.isRestartable() && taskObj.isFrozenFlag())
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isExcludedTask(String taskUid)
	{
		lockRead();
		try {
			if(excludedTasks.contains(taskUid))
			{
				return true;
			}
			return false;
		} finally {
			unlockRead();
		}
	}
	
	public void setExcludedTasks(Set excludedTaskSet)
	{
		lockWrite();
		try {
			excludedTasks.clear();
			if(excludedTaskSet != null)
			{
				excludedTasks.addAll(excludedTaskSet);
			}
		} finally {
			unlockWrite();
		}
	}
	
	public PriorityBlockingQueue getWaitingQueue()
	{
		// Returns the live collection. Access through it bypasses this manager's lock unless the
		// caller holds lockRead or lockWrite.
		return this.waitingQueue;
	}
	
	public List getWaitingSleepList()
	{
		return this.waitingSleepList;
	}
	
	public Queue getRunningQueue()
	{
		return this.runningQueue;
	}
	
	public List getRunningSleepList()
	{
		return this.runningSleepList;
	}
	
	public Set getDependencyPendingSet()
	{
		return this.dependencyPendingSet;
	}
	
	public Map getDependencyMap()
	{
		return this.dependencyMap;
	}
	
	public Map getTaskMap()
	{
		return this.taskMap;
	}
	
	/**
     * Marks the given key as locked.
     *
     * @param key the lock key
     * @return false if the key is already locked, true otherwise
     */
	public boolean tryAcquireKey(String key)
	{
		if(lockedKeys.contains(key))
		{
			return false;
		}
		return lockedKeys.add(key);
	}
	
	public void releaseKey(String key)
	{
		lockedKeys.remove(key);
	}

	// The names the workers, the virtual agents and the mode change use.
	public void lockForRead() {
		lockRead();
	}

	public void unlockForRead() {
		unlockRead();
	}

	public void lockForWrite() {
		lockWrite();
	}

	public void unlockForWrite() {
		unlockWrite();
	}

	public void shutdown() {
		stop();
	}

	/** The task has ended: it leaves the queues and the next task of its job is woken. */
	public void releaseTask(TaskBaseObject taskObj) {
		removeTask(taskObj.getTaskUid());
	}

	/** JCS status and task status of the task, e.g. "QR"; null when the task is not held. */
	public String getDispatchStatus(String taskUid) {
		return getTaskStatus(taskUid);
	}

	/** Whether the task still waits in the queue for an agent of its virtual agent. */
	public boolean isInVirtualAgentQueue(String taskUid) {
		TaskBaseObject taskObj = getTask(taskUid);
		return taskObj != null && isInWaitingQueue(taskObj);
	}
}
