/*
 * Keeps one MutexController per mutex loaded from DataStoreSingleton and uses it to hand out at
 * most one task at a time from each type "1" mutex. Tasks enter a controller's waiting queue
 * through the add methods. Workers pull them with takeNextTask, which locks the controller until
 * openMutexChannel or a re-queue of the current task unlocks it. Tasks that cannot run yet are
 * parked in the controller's sleep list (running-tasks queue plus lookup map) by addToSleepList.
 * The touch methods move them back on demand, and wakeup2 does so from a daemon thread every 10
 * seconds when checkMutex is on. All shared state is changed under one ReentrantReadWriteLock
 * whose write-lock condition wakes awaitSignal callers, and TaskQueueManager is called only after
 * that lock is released.
 */
package com.lanmeren.jcs.server.worker.mutex;

import com.lanmeren.jcs.server.dispatcher.JCSTask;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOMutex;
import com.lanmeren.jcs.server.repository.VOMutexJob;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskQueueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MutexManager implements Runnable
{
  /**
   * Built eagerly when the class loads, so the configuration is read and the polling thread may
   * start before getInstance is first called.
   */
  private static MutexManager instance = new MutexManager();
  /**
   * Null when checkMutex was false at construction or after stop(); restart() can replace it.
   */
  private Thread thread = null;
  /**
   * Set by stop() and checked by the run loop between sleeps; restart() also reads it to decide
   * whether a new thread is needed.
   */
  private boolean stopped = false;
  private ReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * The condition belongs to the write lock, so awaitSignal, signal and signalAll all hold the
   * write lock; a read-lock condition would be unsupported by ReentrantReadWriteLock.
   */
  private Condition condition = lock.writeLock().newCondition();
  /**
   * Scan order for takeNextTask and the sleep-list sweeps: controllers earlier in this list are
   * served first, and updateMutexes keeps each controller's slot.
   */
  private List controllers = Collections.synchronizedList(new LinkedList());
  /**
   * Keyed by mutex uid and holding the same controller objects as the list; every loader and
   * remover changes both together so they stay in step.
   */
  private Map controllerMap = Collections.synchronizedMap(new HashMap());
  // Control whether mutex checking is activated - default to false
  public boolean checkMutex = false;

  public MutexManager()
  {
    this.stopped = false;
    readConfig();
	
	// The polling thread exists only when mutex checking is switched on in the configuration.
	if (checkMutex) 
	{
      this.thread = new Thread(this, "MutexManager");
      this.thread.setDaemon(true);
      this.thread.start();
	}
  }

  private void readConfig()
  {
	//Check configuration for checkMutex
	String ckMutex = PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKMUTEX");
    // An empty property means off; otherwise Boolean.parseBoolean turns it on only for "true" in
    // any case, so "yes" or "1" leave checking off.
    this.checkMutex  = ckMutex.equals("") ? false : Boolean.parseBoolean(ckMutex); 
  }
	
  public static MutexManager getInstance()
  {
    return instance;
  }

  /**
   * Every 10 seconds the thread moves due sleeping tasks back to their waiting queues via wakeup2.
   * An interrupt during the sleep ends the thread. A Throwable from wakeup2 is logged and also
   * ends it, because the catch sits outside the loop; restart() then sees a dead thread and starts
   * a new one.
   */
  public void run()
  {
	try {
	while (!this.stopped)
    {
	      try {
	        Thread.sleep(10000L);
	      } catch (InterruptedException e) {
	        return;
	      }
      wakeup2();
	  
    }
	} catch (Throwable t) {
	  JCSLog.logException(getClass(), t);
	}
  }

  /**
   * These wrappers let callers hold the manager's lock around use of getControllerMap or
   * getControllers. The write lock is reentrant. A thread holding only the read lock that then
   * calls a write-locking method here blocks forever, because ReentrantReadWriteLock does not
   * upgrade read to write.
   */
  public void lockRead()
  {
    this.lock.readLock().lock();
  }

  public void unlockRead()
  {
    this.lock.readLock().unlock();
  }

  public void lockWrite()
  {
    this.lock.writeLock().lock();
  }

  public void unlockWrite()
  {
    this.lock.writeLock().unlock();
  }

  /**
   * Returns the live synchronized map, so changes made through it bypass the read/write lock
   * unless the caller takes it.
   */
  public Map getControllerMap()
  {
    return this.controllerMap;
  }

  /**
   * Rebuilds every controller from the data store, discarding all waiting, sleeping and locked
   * state. Each job is stored twice: putJob indexes it by job uid in the job map that takeNextTask
   * consults, and addJob appends it. Through handleMutexChange with action INIT this runs under
   * the write lock.
   */
  public void loadMutexes()
  {
    DataStoreSingleton singleton = DataStoreSingleton.getInstance();
    this.controllers.clear();
    this.controllerMap.clear();

    for (Iterator misterator = singleton.getMutexes().iterator(); misterator.hasNext(); )
    {
      VOMutex mutex = (VOMutex)misterator.next();

      MutexController controller = new MutexController();
      controller.setName(mutex.getMutexUid());
      controller.setType(mutex.getMutexName());
      controller.setDescription(mutex.getStatus());

      for (Iterator jiterator = mutex.getJobList().iterator(); jiterator.hasNext(); )
      {
        VOMutexJob obj = (VOMutexJob)jiterator.next();
        controller.putJob(obj.getJobUID(), obj);
        controller.addJob(obj);
      }

      this.controllers.add(controller);
      this.controllerMap.put(mutex.getMutexUid(), controller);
    }
  }

  /**
   * Only the keys of the snapshot map matter here. Each named controller is dropped from both
   * collections, and any tasks still queued or sleeping in it go with it. Uids with no controller
   * are ignored.
   */
  private void removeMutexes()
  {
	MutexController controller=null;
	String mutexname=null;

    Map removedMutexes = DataStoreSingleton.getInstance().getMutexSnapshots();

    for (Iterator miterator = removedMutexes.entrySet().iterator(); miterator.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)miterator.next();
      mutexname = (String)entry.getKey();
      
      
      if (this.controllerMap.containsKey(mutexname)) {
    	  controller = (MutexController) this.controllerMap.get(mutexname);
        
        // Holds the synchronized map's own monitor across both removals; the list still
        // synchronizes on its separate monitor.
        synchronized(this.controllerMap) {
          this.controllerMap.remove(mutexname);
          this.controllers.remove(controller);
          controller = null;
        }
      }
    }
  }

  /**
   * Replaces each known controller with a fresh one built from its snapshot. The fresh controller
   * starts unlocked with empty waiting queue, task map and sleep list, so tasks held by the old
   * one are not carried over. Snapshot uids with no controller are skipped rather than inserted.
   */
  private void updateMutexes()
  {
    Map updatedMutexes = DataStoreSingleton.getInstance().getMutexSnapshots();

    for (Iterator miterator = updatedMutexes.entrySet().iterator(); miterator.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)miterator.next();
      String mutexUid = (String)entry.getKey();
      VOMutex tobj = (VOMutex)entry.getValue();

      if (this.controllerMap.containsKey(mutexUid))
      {
        MutexController controller = (MutexController)this.controllerMap.get(mutexUid);


        // The old controller's list position is kept so that set() puts the replacement in the
        // same slot and the scan order of takeNextTask does not change.
        int index = this.controllers.indexOf(controller);
        controller = null;
        controller = new MutexController();
        controller.setName(tobj.getMutexUid());
        controller.setType(tobj.getMutexName());
        controller.setDescription(tobj.getStatus());

        for (Iterator jiterator = tobj.getJobList().iterator(); jiterator.hasNext(); )
        {
          VOMutexJob mobj = (VOMutexJob)jiterator.next();
          controller.putJob(mobj.getJobUID(), mobj);
          controller.addJob(mobj);
        }

        this.controllers.set(index, controller);
        this.controllerMap.replace(mutexUid, controller);
      }
    }
  }

  /**
   * Unlike updateMutexes, uids that already have a controller are left untouched, and new
   * controllers are appended to the end of the scan order.
   */
  private void insertMutexes()
  {
    Map insertedMutexes = DataStoreSingleton.getInstance().getMutexSnapshots();

    for (Iterator miterator = insertedMutexes.entrySet().iterator(); miterator.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)miterator.next();
      String mutexUid = (String)entry.getKey();
      VOMutex tobj = (VOMutex)entry.getValue();

      if (this.controllerMap.containsKey(mutexUid)) {
        continue;
      }

      MutexController controller = new MutexController();
      controller.setName(tobj.getMutexUid());
      controller.setType(tobj.getMutexName());
      controller.setDescription(tobj.getStatus());

      for (Iterator jiterator = tobj.getJobList().iterator(); jiterator.hasNext(); )
      {
        VOMutexJob obj = (VOMutexJob)jiterator.next();
        controller.putJob(obj.getJobUID(), obj);
        controller.addJob(obj);
      }

      this.controllers.add(controller);
      this.controllerMap.put(mutexUid, controller);
    }
  }
  
  /**
   * Serialized on this object and applied under the write lock. Any action other than the four
   * listed does nothing.
   */
  public synchronized void handleMutexChange()
  {
    // The action is read before the lock is taken, while each helper reads the snapshot map later
    // under the lock. The change applied is whatever the singleton holds at those two moments.
    String action = DataStoreSingleton.getInstance().getAction();
	
    lockWrite();
    try
    {
    if (action.equals("DELETE"))
      removeMutexes();
    else if (action.equals("UPDATE"))
      updateMutexes();
    else if (action.equals("INSERT"))
      insertMutexes();
    else if (action.equals("INIT"))
      loadMutexes();
    }
    finally
    {
      unlockWrite();
    }
  }

  /**
   * Batch form of addToWaitingQueue: each task is queued the same way, but none is registered with
   * TaskQueueManager and only one waiter is signalled after the whole set. The enabled flag holds
   * the mutex uid used to find the controller.
   */
  public void addTasksToWaitingQueue(Set tasks)
  {
    lockWrite();
    try
    {
      TaskBaseObject tbo = null;
      MutexController controller = null;
      String mutexUid = null;
      String key = null;
      for (Iterator iterator = tasks.iterator(); iterator.hasNext(); )
      {
         tbo = (TaskBaseObject)iterator.next();
         // Cancelled false, an empty worker id and skipped true is the free state that
         // takeNextTask expects. A head with cancelled true or a worker id is treated as a
         // conflict and dropped.
         tbo.setCancelled(false);
         tbo.setWorkerId("");
         tbo.setSkipped(true);
         mutexUid = tbo.getEnabledFlag();
         key = tbo.getTaskUid();
        controller = (MutexController) this.controllerMap.get(mutexUid);

        // PriorityBlockingQueue.contains uses equals, so a task already waiting is not queued or
        // mapped twice.
        if (!controller.getWaitingTasks().contains(tbo))
        {
          JCSLog.log(3, getClass(), "Add to mutex waiting queue, task : " + tbo.getTaskDescription());
          
          controller.addWaitingTask(tbo);
          controller.putTask(key,tbo);
        
        
          // If the task being re-queued is the one that currently holds the mutex, the mutex is
          // released so takeNextTask can hand out the next head.
          if ((controller.isLocked()) && (controller.getCurrentTask() == tbo)) {
        	controller.setLocked(false);
          }
        } 
      }
      // Wakes one thread blocked in awaitSignal, which is possible because the write lock is held
      // here.
      condition.signal();
    }
    finally
    {
      unlockWrite();
    }
  }

  /**
   * Resets the task to the free state, queues it once under its mutex, and releases the mutex if
   * this task held it, then registers it with TaskQueueManager.
   */
  public void addToWaitingQueue(TaskBaseObject tbo)
  {
    lockWrite();
    try
    {
      tbo.setCancelled(false);
      tbo.setWorkerId("");
      tbo.setSkipped(true);
      String mutexUid = tbo.getEnabledFlag();
      String key = tbo.getTaskUid();
      MutexController controller = (MutexController) this.controllerMap.get(mutexUid);

      if (!controller.getWaitingTasks().contains(tbo))
      {
        JCSLog.log(3, getClass(), "Add to mutex waiting queue, task : " + tbo.getTaskDescription());
        controller.addWaitingTask(tbo);
        controller.putTask(key,tbo);
        
        
        if ((controller.isLocked()) && (controller.getCurrentTask() == tbo)) {
        	controller.setLocked(false);
        }
      }
      condition.signal();
    }
    finally
    {
      unlockWrite();
    }
    
    //registered after the write lock is released
    TaskQueueManager.getInstance().registerTask(tbo);
  }
 
  /**
   * Walks the controllers in list order and looks only at the head of each waiting queue. It skips
   * any controller that is not type "1", is empty or is locked. Example: with A (type "1",
   * locked), B (type "2"), C (type "1", head t whose job activate is "0") and D (type "1", head u
   * active), A and B are skipped, t is removed and set aside, u is returned and D is locked. t
   * then goes back to TaskQueueManager. Returns null when no controller yields a task.
   */
  public TaskBaseObject takeNextTask(String workerId) {
    TaskBaseObject tbo = null;
    boolean isSkipped = false;
    ArrayList ios = new ArrayList();
    lockWrite();
	MutexController controller = null;
	
    try {
      for (Iterator iterator = this.controllers.iterator(); iterator.hasNext(); )
        {

          controller = (MutexController)iterator.next();
          
          if (!controller.getType().equals("1")) {
          	continue;
          }
          
          if (controller.isWaitingEmpty()) {
        	continue;
          }
        	  
          if (controller.isLocked()) {
        	  continue;
          }

          PriorityBlockingQueue waitingQueue = controller.getWaitingTasks();
          TaskBaseObject tbotmp = (TaskBaseObject)waitingQueue.peek();
          
          if ((tbotmp == null)) {
              continue;
          }

          // The head is taken out of the task map and waiting queue before it is checked, so a
          // conflicting head is dropped. The loop then moves on to the next controller rather than
          // the next task in the same queue.
          controller.removeTask(tbotmp.getTaskUid());
          controller.removeWaitingTask(tbotmp);

          // cancelled true is the mark this method puts on a task it hands out, so such a head is
          // already with a worker.
          if (tbotmp.isCancelled())
          {
        	JCSLog.warn(getClass(), "Conflict! Task get from mutex waiting queue is being process : taskuid=" + tbotmp.getTaskUid());
        	continue;
          }
          if (!tbotmp.getWorkerId().equals(""))
          {
        	JCSLog.warn(getClass(), "Conflict! Task get from mutex waiting queue has workerid=" + 
        			             tbotmp.getWorkerId() + " : taskuid=" + tbotmp.getTaskUid());
        	continue;
          }
          
          Map jobMap = controller.getJobMap();
          
          boolean actTask = true;
          String jobUidFlowUid = tbotmp.getJobAndFlowUid();
          // A task whose job-and-flow uid is missing from the job map counts as active; only a
          // listed job with activate other than "1" holds the task back.
          if (jobMap.containsKey(jobUidFlowUid)) {
            VOMutexJob job = (VOMutexJob)jobMap.get(jobUidFlowUid);
            if (!job.getActivate().equals("1")) {
              actTask = false;
            }
          }
          if (actTask)
          {
            tbo = tbotmp;
            tbo.setWorkerId(workerId);
            // The worker id and cancelled flag mark the task as taken. Locking the controller with
            // this task as current blocks the mutex until openMutexChannel runs or the task is
            // re-queued.
            tbo.setCancelled(true);

            JCSLog.log(3, getClass(), "Get from mutex waiting queue, task : " + tbotmp.getTaskDescription());
            controller.setLocked(true);
            controller.setCurrentTask(tbotmp);
            break;
          }
          else {
            isSkipped = true;
            ios.add(tbotmp);
          }
        }
      }
      finally
      {
        unlockWrite();
      }

      //Tasks whose mutex job is not activated go back to the task queue
      if (isSkipped) {
        	for (Iterator it = ios.iterator(); it.hasNext(); )
        	{
        		TaskBaseObject obj = (TaskBaseObject)it.next();
            
        		obj.setRestartable(false);
        		TaskQueueManager.getInstance().addTask(obj);
        	}
      }

      return tbo;
  }

  /**
   * Wakes every thread blocked in awaitSignal; signalAll needs the write lock, hence the lock
   * around it.
   */
  public void signalWaiters()
  {
    lockWrite();
    try
    {
      condition.signalAll();
    }
    finally {
      unlockWrite();
    }
  }

  /**
   * Does nothing when no polling thread exists. The interrupt breaks the 10-second sleep so run
   * returns, and join waits for that. stopped stays true, which is what lets restart() start a new
   * thread later.
   */
  public void stop()
  {
    if (this.thread == null) {
      return;
    }
    this.stopped = true;
    this.thread.interrupt();
    try {
      this.thread.join();
    } catch (InterruptedException ex) {
    }
    this.thread = null;
  }

  /**
   * Under the read lock, returns true only when the task's mutex uid has a controller and that
   * controller's task map has a key equal to the task's job-and-flow uid.
   */
  public boolean hasMutexJob(TaskBaseObject task)
  {
	boolean flag = false;
	String mutexUid = null;
	String jobUidFlowUid = null;

	lockRead();

    try
    {
      mutexUid = task.getEnabledFlag();
      jobUidFlowUid = task.getJobAndFlowUid();
      if ((!this.controllerMap.containsKey(mutexUid)) || 
          (!((MutexController)this.controllerMap.get(mutexUid)).getTaskMap().containsKey(jobUidFlowUid)))
      {
        flag = false;
      } else
        flag = true;
    }
    finally
    {
      unlockRead();
    }	

    return flag;
  }
  
  /**
   * Parks a task in its mutex's sleep list: the running-tasks queue plus the lookup map keyed by
   * task uid. Nothing happens for an unknown mutex uid or a task already in the waiting queue; the
   * early returns still release the lock through finally.
   */
  public void addToSleepList(TaskBaseObject tbo)
  {
    lockWrite();
    MutexController controller = null;
	String taskUid = null;
	String mutexUid = null;
	Map lookupMap = null;
	PriorityBlockingQueue waitingTasks = null;
	try
    {
	  mutexUid = tbo.getEnabledFlag(); 
      taskUid = tbo.getTaskUid();
      
	if (!this.controllerMap.containsKey(mutexUid)) {
		return;
	}	
	
	
      controller = (MutexController) this.controllerMap.get(mutexUid);
      lookupMap = controller.getLookupMap();
      
      waitingTasks = controller.getWaitingTasks();
      
      //A task already in the waiting queue is not put to sleep
      if (!waitingTasks.isEmpty()) {
    	 if (waitingTasks.contains(tbo)) {
        	return;
         }
      }
        
      JCSLog.log(3, getClass(), "Add to waiting sleep list, task : " + tbo.getTaskDescription());
      tbo.setCancelled(false);
      tbo.setWorkerId("");
      // The task is reset and gets its last-check time refreshed before it is parked. That task's
      // isCheckDue is what wakeup2 tests later.
      tbo.touchLastCheckTime();
      
      // Parking always unlocks the controller, even when the parked task was not the current one,
      // so the mutex is free for the next head.
      controller.setLocked(false); 
      
      // The lookup-map guard keeps a task from being parked twice.
      if (!lookupMap.containsKey(taskUid)) {
      	  controller.putLookup(taskUid,tbo);
          controller.addRunningTask(tbo);
      }
    }
    finally
    {
      unlockWrite();
    }
    
  }
  
  //Moves every sleeping task back to its mutex waiting queue
  public void touchAllWaitingSleepTasks(){
    
    MutexController controller=null;
	ArrayList restartableTasks = new ArrayList();
    lockWrite();
    try
    {
      JCSLog.log(3, getClass(), "touchAllWaitingSleepTask()");
      long start = System.currentTimeMillis();

      for(Iterator iter = controllers.iterator(); iter.hasNext();) {
        controller = (MutexController) iter.next();

        PriorityBlockingQueue waitingTasks = controller.getWaitingTasks();
        
        PriorityBlockingQueue q = controller.getRunningTasks();

        if ((q == null) || (q.size() == 0)) {
          controller.clearLookupMap();
          continue;
        }
        
        TaskBaseObject tbotmp=null;
        // The loop ends only because removeRunningTask takes the peeked head out of q; if it did
        // not, peek would return the same task forever.
        while (true) {
          tbotmp = (TaskBaseObject)q.peek();
          if (tbotmp == null) {
              break;
          }
          controller.removeLookup(tbotmp.getTaskUid());
          controller.removeRunningTask(tbotmp);
          
          if ((tbotmp == null) || (waitingTasks.contains(tbotmp)) || (tbotmp.isCancelled()))
          {
        	  if (waitingTasks.contains(tbotmp))
        	    JCSLog.warn(getClass(),"touchAllWaitingSleepTask(): Task get from waiting sleep list is in waiting queue : taskuid=" + tbotmp.getTaskUid());
        	  else if (tbotmp.isCancelled())
        		JCSLog.warn(getClass(),"touchAllWaitingSleepTask(): Task get from waiting sleep list has been process : taskuid=" + tbotmp.getTaskUid());
          }
          else
          {
              // Expired tasks skip the waiting queue but are still collected for registration with
              // TaskQueueManager.
              if (tbotmp.expired) {
            	  restartableTasks.add(tbotmp);
            	  continue;
              }
              
              tbotmp.setCancelled(false);  
              tbotmp.setWorkerId("");
              tbotmp.setSkipped(true);
        	  
              String key = tbotmp.getTaskUid();
              if (!controller.getWaitingTasks().contains(tbotmp))
              {
                JCSLog.log(3, getClass(), "Add task mutex waiting queue, task : " + tbotmp.getTaskDescription());
              
                controller.addWaitingTask(tbotmp);
                controller.putTask(key,tbotmp);
              
                if ((controller.isLocked()) && (controller.getCurrentTask() == tbotmp)) {
                	controller.setLocked(false);
                }
              }
                      
              restartableTasks.add(tbotmp);
          }
        }
      }
      
      long spent = System.currentTimeMillis() - start;
      JCSLog.log(3, getClass(), "touchAllWaitingSleepTask() spent " + spent + "ms");
      condition.signalAll();
    }
    finally
    {
      unlockWrite();
    }
    
    for (Iterator rit=restartableTasks.iterator(); rit.hasNext(); ) {
    	TaskBaseObject rtbo = (TaskBaseObject)rit.next();
    	TaskQueueManager.getInstance().registerTask(rtbo);
    }
  }

  //Moves the sleeping task named by the given task definition back to its mutex waiting queue
  public void touchWaitingSleepTask3(JCSTask objDef){
    
    MutexController controller=null;
	Map lookupMap = null;
	ArrayList restartableTasks = new ArrayList();
    lockWrite();
    try
    {
      JCSLog.log(3, getClass(), "touchWaitingSleepTask()");
      long start = System.currentTimeMillis();

      String taskUid = objDef.getTaskName();
      String mutexUid = objDef.getMutexUid();
      TaskBaseObject tbotmp = null;
      
      if (this.controllerMap.containsKey(mutexUid)) {
      
        controller = (MutexController) this.controllerMap.get(mutexUid);
        lookupMap = controller.getLookupMap();
        PriorityBlockingQueue waitingTasks = controller.getWaitingTasks();
        
        if (lookupMap.containsKey(taskUid)) {
          tbotmp = (TaskBaseObject)lookupMap.get(taskUid);
          controller.removeLookup(taskUid);
          controller.removeRunningTask(tbotmp);
          
          if ((tbotmp == null) || (waitingTasks.contains(tbotmp)) || (tbotmp.isCancelled()))
          {
        	  // The same warning is logged whether the task is null, already waiting or cancelled.
        	  JCSLog.warn(getClass(),"touchWaitingSleepTask(): Task get from waiting sleep list is in waiting queue : taskuid=" + taskUid);
          }
          else if (!tbotmp.expired) {
                tbotmp.setCancelled(false);  
                tbotmp.setWorkerId("");
                tbotmp.setSkipped(true);
        	  
                String key = tbotmp.getTaskUid();
                if (!controller.getWaitingTasks().contains(tbotmp))
                {
                  JCSLog.log(3, getClass(), "Add task mutex waiting queue, task : " + tbotmp.getTaskDescription());
              
                  controller.addWaitingTask(tbotmp);
                  controller.putTask(key,tbotmp);
              
                  if ((controller.isLocked()) && (controller.getCurrentTask() == tbotmp)) {
                	controller.setLocked(false);
                  }
                }
                       
                restartableTasks.add(tbotmp);
          }
        }
      }
      
      long spent = System.currentTimeMillis() - start;
      JCSLog.log(3, getClass(), "touchWaitingSleepTask() spent " + spent + "ms");
      condition.signalAll();
    }
    finally
    {
      unlockWrite();
    }
    
    for (Iterator rit=restartableTasks.iterator(); rit.hasNext(); ) {
    	TaskBaseObject rtbo = (TaskBaseObject)rit.next();
    	TaskQueueManager.getInstance().registerTask(rtbo);
    }
  }

  //Moves the head of the sleep list of the task's mutex back to the mutex waiting queue
  public void touchNextWaitingSleepJobTask2(TaskBaseObject tbotmp) {
    
	ArrayList restartableTasks = new ArrayList(); 
    MutexController controller=null;
	lockWrite();
    try
    {
      String taskUid = tbotmp.getTaskUid();
      String objuid = tbotmp.getJobAndFlowUid();
      String mutexUid = tbotmp.getEnabledFlag();
      JCSLog.log(3, getClass(), "touchNextWaitingSleepJobTask() : objuid=" + objuid);

      long start = System.currentTimeMillis();
      if (this.controllerMap.containsKey(mutexUid))
      {
        controller = (MutexController) this.controllerMap.get(mutexUid);

        PriorityBlockingQueue waitingTasks = controller.getWaitingTasks();
        PriorityBlockingQueue q = controller.getRunningTasks();

        if ((q != null) && (q.size() != 0)) {
          
          tbotmp = (TaskBaseObject)q.peek();
          
          if (!tbotmp.expired) {
            controller.removeLookup(tbotmp.getTaskUid());
            controller.removeRunningTask(tbotmp);
          
            if ((tbotmp != null) && (!waitingTasks.contains(tbotmp)) && (!tbotmp.isCancelled())) {
              tbotmp.setCancelled(false);
              tbotmp.setWorkerId("");
              tbotmp.setSkipped(true);
              

              String key = tbotmp.getTaskUid();
              if (!controller.getWaitingTasks().contains(tbotmp))
              {
                JCSLog.log(3, getClass(), "Add task mutex waiting queue, task : " + tbotmp.getTaskDescription());
              
                controller.addWaitingTask(tbotmp);
                controller.putTask(key,tbotmp);
                
                if ((controller.isLocked()) && (controller.getCurrentTask() == tbotmp)) {
                	controller.setLocked(false);
                }
              }
              
              restartableTasks.add(tbotmp);
              // A single waiter is woken, and only when a task was actually moved.
              condition.signal();
            }
          }
        }
      }
      
      long spent = System.currentTimeMillis() - start;
      JCSLog.log(3, getClass(), "touchNextWaitingSleepJobTask() spent " + spent + "ms");
    }
    finally
    {
      unlockWrite();
    }
    
    for (Iterator rit=restartableTasks.iterator(); rit.hasNext(); ) {
    	TaskBaseObject rtbo = (TaskBaseObject)rit.next();
    	TaskQueueManager.getInstance().registerTask(rtbo);
    }
  }
  
  //Same as touchNextWaitingSleepJobTask2, but stops at a task whose uid is in excludingSet
  public void touchNextWaitingSleepJobTaskExcluding(TaskBaseObject tbotmp, Set excludingSet) {
    
	ArrayList restartableTasks = new ArrayList(); 
    MutexController controller=null;
	lockWrite();
    try
    {
      String taskUid = tbotmp.getTaskUid();
      String objuid = tbotmp.getJobAndFlowUid();
      String mutexUid = tbotmp.getEnabledFlag();
      JCSLog.log(3, getClass(), "touchNextWaitingSleepJobTask() : objuid=" + objuid);

      long start = System.currentTimeMillis();
      if (this.controllerMap.containsKey(mutexUid))
      {
        controller = (MutexController) this.controllerMap.get(mutexUid);

        PriorityBlockingQueue waitingTasks = controller.getWaitingTasks();
        PriorityBlockingQueue q = controller.getRunningTasks();

        if ((q != null) && (q.size() != 0)) {
          
          tbotmp = (TaskBaseObject)q.peek();
          
          if (!tbotmp.expired) {
            controller.removeLookup(tbotmp.getTaskUid());
            controller.removeRunningTask(tbotmp);
          
            if ((tbotmp != null) && (!waitingTasks.contains(tbotmp)) && (!tbotmp.isCancelled())) {
              if (excludingSet != null) {
                if (excludingSet.contains(tbotmp.getTaskUid()))
                  return; 
              }

              tbotmp.setCancelled(false);
              tbotmp.setWorkerId("");
              tbotmp.setSkipped(true);
              

              String key = tbotmp.getTaskUid();
              if (!controller.getWaitingTasks().contains(tbotmp))
              {
                JCSLog.log(3, getClass(), "Add task mutex waiting queue, task : " + tbotmp.getTaskDescription());
              
                controller.addWaitingTask(tbotmp);
                controller.putTask(key,tbotmp);
                
                if ((controller.isLocked()) && (controller.getCurrentTask() == tbotmp)) {
                	controller.setLocked(false);
                }
              }
              
              restartableTasks.add(tbotmp);
              condition.signal();
            }
          }
        }
      }
      
      long spent = System.currentTimeMillis() - start;
      JCSLog.log(3, getClass(), "touchNextWaitingSleepJobTask() spent " + spent + "ms");
    }
    finally
    {
      unlockWrite();
    }
    
    for (Iterator rit=restartableTasks.iterator(); rit.hasNext(); ) {
    	TaskBaseObject rtbo = (TaskBaseObject)rit.next();
    	TaskQueueManager.getInstance().registerTask(rtbo);
    }
  }

  /**
   * Waits up to timeout milliseconds for a signal. The write lock is released during the wait and
   * taken again before returning. The caller cannot tell a signal from a timeout or spurious
   * wakeup, because await's result is discarded.
   */
  public void awaitSignal(long timeout)
    throws InterruptedException
  {
    lockWrite();
    try {
      condition.await(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      throw ex;
    }
    finally {
      unlockWrite();
    }
  }

  /**
   * Empties all per-mutex queues and maps but keeps the controllers. The polling thread restarts
   * only if checking is on and stop() has run or the thread has ended.
   */
  public void restart()
  {
    lockWrite();
    try
    {
      for (Iterator iter = this.controllers.iterator(); iter.hasNext(); ) {
        MutexController controller = (MutexController) iter.next();
        controller.clearWaitingTasks();
        controller.clearTaskMap();
        controller.clearRunningTasks();
        controller.clearLookupMap();
      }
	  
      //Start a new daemon thread if the previous one was stopped or has ended
      if ((checkMutex) && ((this.stopped) || ((this.thread != null) && (!this.thread.isAlive())))) {
        this.thread = new Thread(this, "MutexManager");
        this.thread.setDaemon(true);
        this.thread.start();
        this.stopped = false;
      }
    }
    finally {
      unlockWrite();
    }
  }

  //Moves sleeping tasks whose check is due back to their mutex waiting queues
  public void wakeup2()
  {
	ArrayList restartableTasks = new ArrayList();
    MutexController controller=null;
    
    lockWrite();
    try
    {
      JCSLog.log(2, getClass(), "wakeup()");

      long start = System.currentTimeMillis();
      boolean tmp = false;
      TaskBaseObject tbotmp = null;
      for (Iterator iter = this.controllers.iterator(); iter.hasNext(); ) {       
        controller = (MutexController) iter.next();

        PriorityBlockingQueue q = controller.getRunningTasks();
        PriorityBlockingQueue waitingTaskQ = controller.getWaitingTasks();

        if ((q == null) || (q.size() == 0)) {
          controller.clearLookupMap();
          continue;
        }
        
        
        while (true)
        {
          
          tbotmp = (TaskBaseObject)q.peek();
          if (tbotmp == null)
              break;
          
          String key = tbotmp.getTaskUid();
          
          
          if (tbotmp.isReserved()) {
        	  controller.removeLookup(key);
        	  controller.removeRunningTask(tbotmp);
        	  continue;
          }
          
          if (!tbotmp.isCheckDue()) break;
            
        	controller.removeLookup(key);
            controller.removeRunningTask(tbotmp);

            if ((waitingTaskQ.contains(tbotmp)) || (tbotmp.isCancelled())) {
            	if (waitingTaskQ.contains(tbotmp)) JCSLog.warn(getClass(),"wakeup(): Task get from waiting sleep list is in waiting queue : taskuid=" + tbotmp.getTaskUid());
            	else if (tbotmp.isCancelled()) JCSLog.warn(getClass(),"wakeup(): Task get from waiting sleep list has been process : taskuid=" + tbotmp.getTaskUid());
            }
            else {
              String key2 = tbotmp.getTaskUid();
            
              tbotmp.setCancelled(false);
              tbotmp.setWorkerId("");
              tbotmp.setSkipped(true);

              if (!controller.getWaitingTasks().contains(tbotmp))
              {
                JCSLog.log(3, getClass(), "Add task mutex waiting queue, task : " + tbotmp.getTaskDescription());
              
                controller.addWaitingTask(tbotmp);
                controller.putTask(key2,tbotmp);
                
                if ((controller.isLocked()) && (controller.getCurrentTask() == tbotmp)) {
                	controller.setLocked(false);
                }
              }
              
              restartableTasks.add(tbotmp);
            }
       
            // Set for every due head removed, including those only logged, so that controller's
            // waiters are woken. Reserved heads alone do not trigger a signal.
            tmp=true;
        }
        
        if (tmp) condition.signalAll();
        tmp = false;
      }
      
      
      long spent = System.currentTimeMillis() - start;
      JCSLog.write(3, "Spent "+spent+" to do wakeup()");
    }
    finally
    {
      unlockWrite();
    }
    
    for (Iterator rit=restartableTasks.iterator(); rit.hasNext(); ) {
    	TaskBaseObject rtbo = (TaskBaseObject)rit.next();
    	TaskQueueManager.getInstance().registerTask(rtbo);
    }
  }
  
  /**
   * Releases a task's mutex when its work is done, and only when checking is on and the task is
   * skipped or enabled. Tasks queued by this class carry skipped true, so a task taken through
   * takeNextTask unlocks its controller here and clears its current task. An unknown mutex uid is
   * only logged.
   */
  public void openMutexChannel(TaskBaseObject tbo)
  {   
    lockWrite();
    try
    {
      if (((this.checkMutex) && (tbo.isSkipped())) || ((this.checkMutex) && (tbo.isEnabled()))) {
        String mutexUid = tbo.getEnabledFlag();
        if (this.controllerMap.containsKey(mutexUid)) {
          MutexController controller = (MutexController)this.controllerMap.get(mutexUid);

          controller.setLocked(false);
          controller.setCurrentTask(null);
        }
        else
        {
          JCSLog.warn(getClass(), "openMutexChanel(): the mutexuid is not in mutexMap. mutexuid = " + mutexUid + " , taskuid = " + tbo.getTaskUid());
        }
      }
    }
    finally
    {
      unlockWrite();
    }
  }
  
  /**
   * Returns the live synchronized list. Collections.synchronizedList requires iteration to be
   * synchronized by hand, and every loop in this class runs under the write lock, so callers
   * iterating it should take the manager's lock as well.
   */
  public List getControllers() {
    return this.controllers;
  }
}
