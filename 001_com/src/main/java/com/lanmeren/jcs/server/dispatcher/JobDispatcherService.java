/*
 * Mirrors task rows from a PostgreSQL Task table into the shared TaskQueueManager on a background
 * thread. run waits for SystemContext.notifyEnabled and then loops while
 * SystemContext.loggingEnabled holds. The first pass truncates primarytaskqueue and
 * primarytaskdeletequeue and rebuilds the queue from the Task table (dispatchFirstRunTasks, then
 * dispatchNormalTasks). Later passes, about every checkTaskTime seconds, apply only the rows found
 * in those two queue tables. Each row becomes a JCSTask and is routed by task type to
 * dispatchJobTask, dispatchFlowTask or dispatchDagTask under the queue's write lock, and job uids
 * gathered in jobsToDispatch are passed to wakeupDependencyMap at the end of the pass.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.repository.JDBCPostgreSQL;
import com.lanmeren.jcs.server.repository.VODomainResource;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.worker.JCSWorkerDBUtil;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;
import com.lanmeren.jcs.server.worker.ResourceManager;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskQueueManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobDispatcherService implements Runnable {
	/**
	 * Stays null until run creates it, and every query helper below goes through it, so those
	 * helpers only work on the run thread after that point.
	 */
	protected JDBCAccess jdbcAccess = null;
	private JCSWorkerDBUtil workerDbUtil = new JCSWorkerDBUtil();
	/**
	 * Read once when the object is built; Integer.valueOf throws NumberFormatException for a
	 * non-numeric value, so a bad property fails construction. run later clamps the value into
	 * 5..15.
	 */
	private int checkTaskTime = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKTASKTIME")).intValue();
	/**
	 * Set while SystemContext.suspendAll is seen as true and cleared on the first loop iteration
	 * that finds it false; isPaused reports it.
	 */
	private boolean paused = false;
	/**
	 * While true, the next loop iteration runs a pass at once (the timer is not consulted) and
	 * performs the full reload; it becomes false only after that reload completes.
	 */
	private boolean firstRun = true;
	/**
	 * Captured from MutexManager's checkMutex at construction, so a later change there does not
	 * affect this instance.
	 */
	private boolean mutexEnabled = MutexManager.getInstance().checkMutex;
	/**
	 * Job uids whose dependents should be rechecked after this pass; filled by dispatchJobTask and
	 * removeDeletedTasks and handed to wakeupDependencyMap.
	 */
	private Set jobsToDispatch = new HashSet();

	/**
	 * Returns whether ensureConnection(false) succeeded; run calls this at the start of every pass
	 * and keeps retrying while it returns false.
	 */
	protected boolean openDatabase() {
		if( !jdbcAccess.ensureConnection( false )) {
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Called from the finally block of each pass, so the connection is closed even when a pass
	 * throws; the next pass reopens it through openDatabase.
	 */
	private boolean releaseDatabase() {
		jdbcAccess.closeConnection();
		return true;
	}

	/**
	 * Called only once, after the main loop ends, unlike releaseDatabase, which runs after every
	 * pass.
	 */
	private boolean closeDatabase() {
		jdbcAccess.disconnect();
		return true;
	}
	
	@Override
	public void run() {
	    // Only the connection parameters are set here; the password property is passed through
	    // decryptPassword together with the user name, and no connection is opened until
	    // openDatabase.
	    jdbcAccess = new JDBCPostgreSQL();
	    jdbcAccess.setDataSourceName("dispatcher");
        HashMap connectionParams = new HashMap();
        connectionParams.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_DRIVERNAME"));
        connectionParams.put("DBURL", PropertyReader.getProperty("POSTGRESQL_DBURL"));
        String userName = PropertyReader.getProperty("POSTGRESQL_USERNAME");
        connectionParams.put("USERNAME", userName);
        connectionParams.put("PASSWORD", JDBCConnectionFactory.decryptPassword(
                PropertyReader.getProperty("POSTGRESQL_PASSWORD"), userName));
        jdbcAccess.setConnectionParams(connectionParams);
        
		JCSLog.info(this.getClass(), "Job Dispatcher service started." );
		JCSLog.info(this.getClass(), "Waiting for DataStore initialize ready...");
		// Polls once a second; an interrupt ends the thread here, before any connection has been
		// opened.
		while (!SystemContext.notifyEnabled){
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				JCSLog.info(this.getClass(), "Terminate in waiting SystemContext.DATASTORE_INIT_READY.");
				return;
			}
		}
		JCSLog.info(this.getClass(), "DataStore is ready. Job Dispatcher service is going to run.");
		// Clamps the pass interval, for example 30 becomes 15, 2 becomes 5 and 10 is kept.
		if (checkTaskTime > 15 ){
			checkTaskTime = 15;
		}
		else if (checkTaskTime < 5) {
			checkTaskTime = 5;
		}
		// Counts idle one-second ticks. With checkTaskTime 10, after a pass timer is 0; the next
		// ten iterations see 0..9, fail the test and sleep once each, and the eleventh sees 10 and
		// runs a pass, so passes start about ten seconds apart plus the pass time.
		int timer = 0;
        while( SystemContext.loggingEnabled ) {
            // While suspended the timer does not advance and interrupts are ignored, so only a
            // change of suspendAll or loggingEnabled ends the wait.
            if (SystemContext.suspendAll == true) {
            	paused = true;
                try {
                    Thread.sleep(1000l);
                } catch (InterruptedException e) {
                    // keep polling while suspended
                }
                continue;
            }
        	else{
            	paused = false;
        	}
            // firstRun short-circuits the test, so the first pass runs without incrementing the
            // timer.
            if (firstRun || timer++ >= checkTaskTime) {
                try {
                    int retry;

                    // Between connection attempts, sleeps up to 30 one-second steps, stopping
                    // early on interrupt or when loggingEnabled turns false; in the latter case
                    // the retry loop is left even without a connection.
                    while (!openDatabase()) {
                        JCSLog.warn(this.getClass(), "Dispatcher can not open database connection." );
                        for (retry = 0; retry < 30 && SystemContext.loggingEnabled; retry++) {
                            try {
                                Thread.sleep(1000l);
                            } catch (InterruptedException e) {
                                if (SystemContext.loggingEnabled) {
                                    JCSLog.error(this.getClass(), e);
                                }
                                break;
                            }
                        }
                        if (!SystemContext.loggingEnabled) {
                            break;
                        }
                    }
                    // The reload reads the Task table directly, so change rows that were already
                    // in the queue tables are discarded first and are not replayed by
                    // dispatchQueueTasks in this same pass.
                    if (firstRun){
                    	truncateQueueTables();
                    }
                    if (firstRun) {
                        JCSLog.print("Dispatcher first time process for running task");
                        dispatchFirstRunTasks();
                        // Standby is switched on after started tasks are loaded and before waiting
                        // tasks are added. An interrupt during the five-second pause leaves the
                        // main loop; the finally block still releases the connection.
                        JCSWorkerManager.getInstance().setStandby(true);
                        try{
                        	Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                        	break;
                        }
                        dispatchNormalTasks();
                        // Reached only when the whole reload succeeded; if anything above throws,
                        // firstRun stays true and the next iteration repeats the reload at once.
                        firstRun = false;
                    }
                    timer = 0;
                    // Cleared after the first-run reload, so only uids added by dispatchQueueTasks
                    // and removeDeletedTasks reach wakeupDependencyMap below.
                    jobsToDispatch.clear();
                    dispatchQueueTasks();
                    // Deletions are applied after the inserts and updates of the same pass.
                    removeDeletedTasks();
                    if (jobsToDispatch.size() > 0)
                        TaskQueueManager.getInstance().wakeupDependencyMap(jobsToDispatch);

                } catch (Exception e) {
                    e.printStackTrace();
                    JCSLog.error(this.getClass(), e);
                } catch (Throwable e) {
                    e.printStackTrace();
                    JCSLog.error(this.getClass(), e);
                } finally {
                    releaseDatabase();
                }
                // Skips the idle sleep, so counting toward the next pass starts immediately.
                continue;
            }
            try {
                Thread.sleep(1000l);
            } catch (InterruptedException e) {
                // An interrupt here ends the main loop; it is logged only while loggingEnabled is
                // still true.
                if (SystemContext.loggingEnabled){
                    JCSLog.error(this.getClass(), e);
                }
                break;
            }
        }

		closeDatabase();
		JCSLog.info(this.getClass(), "Job Dispatcher service was stopped.");
	}

	/**
	 * Rebuilds the in-memory queue from Task rows returned by queryFirstRunTasks, holding the
	 * write lock for the whole batch. Jobs (types J, X, Y), flows (F) and DAGs (D) are turned into
	 * TaskBaseObjects and, by their state, registered, put in the waiting queue or put in the
	 * running queue. Rows whose job, flow or DAG definition is not in DataStoreSingleton are not
	 * loaded: a missing job's task is moved to the task log, and a missing flow or DAG gets an
	 * error reason.
	 */
	private void dispatchFirstRunTasks() {
		long t0 = System.currentTimeMillis();
		List tasks = queryFirstRunTasks();
		
		long t1 = System.currentTimeMillis();
		String msg = "Spent "+(t1-t0)+"ms to retrieve running task for first time process, size="+tasks.size()+".";
		JCSLog.debug(2, this.getClass(), msg );
		
		TaskQueueManager.getInstance().lockWrite();
		try {
		    JCSTask task;
		    TaskBaseObject job;
		    for (Iterator iter = tasks.iterator(); iter.hasNext();) {
		        task = (JCSTask)iter.next();
	
		        // X and Y rows are treated exactly like J rows throughout this class.
		        if (task.getTaskType().equals("J") || task.getTaskType().equals("X")  || task.getTaskType().equals("Y")) {
		            VOJob voJob = getJob(task.getJobAndFlowUid());
		            if (voJob == null) {
		            	moveMissingJobToLog(task);
			            continue;
		            }else{
						job = new TaskBaseObject(task.getTaskUid());
						job.setJobType(task.getTaskType());
						// N, Q and W all collapse to N; S, X and L are copied; any other letter
						// leaves the jcs status of the new object unset.
						if(task.getJcsStatus().equals("N") || 
								task.getJcsStatus().equals("Q") ||
								task.getJcsStatus().equals("W")){
							job.setJcsStatus("N");
						}
						else if(task.getJcsStatus().equals("S")){
							job.setJcsStatus("S");
						}
						else if(task.getJcsStatus().equals("X")){
							job.setJcsStatus("X");
						}
						else if(task.getJcsStatus().equals("L")){
							job.setJcsStatus("L");
						}		
						// Only the six letters that queryFirstRunTasks selects are copied, so
						// every row from that query gets a task status.
						if(task.getTaskStatus().equals("R")){
							job.setTaskStatus("R");
						}
						else if(task.getTaskStatus().equals("S")){
							job.setTaskStatus("S");
						}
						else if(task.getTaskStatus().equals("E")){
							job.setTaskStatus("E");
						}
						else if(task.getTaskStatus().equals("T")){
							job.setTaskStatus("T");
						}
						else if(task.getTaskStatus().equals("P")){
							job.setTaskStatus("P");
						}
		                else if(task.getTaskStatus().equals("O")){
							job.setTaskStatus("O");
						}

						copyTaskToObject(job, task);
						// The order of these tests matters: a running job is marked rejected and
						// goes only to the running queue without registerTask, a dispatched and
						// started one is registered and put in the running queue, a queued one is
						// registered and added to the waiting queue, and any other is only
						// registered.
						if( job.isRunning() ) {
							job.setRejected(true);
							TaskQueueManager.getInstance().addToRunningQueue(job);
						}
						else if( job.isDispatched() && job.isStarted() ) {
							TaskQueueManager.getInstance().registerTask( job );
							TaskQueueManager.getInstance().addToRunningQueue(job);
						}
						else if( job.isQueued() ) {
							TaskQueueManager.getInstance().registerTask( job );
							TaskQueueManager.getInstance().addTask(job);
						}
						else {
							TaskQueueManager.getInstance().registerTask( job );
						}
		            }
		        }
		        else if (task.getTaskType().equals("F")) {
					VOJobFlow flow = getJobFlow(task.getJobAndFlowUid());
					if (flow == null) {
		                String message = "Flow object is not existing in DB.";
		                // The error is written only when the reason does not already start with
		                // this text, so the same missing flow does not cause a database update on
		                // every pass; reason is never null because mapToTask stores "" for it.
		                if( !task.getReason().startsWith(message) ) {
		                    updateTaskError(task.getTaskUid(), message);
		                }
						continue;
					}
					
		            job = new TaskBaseObject(task.getTaskUid());
		            job.setJobType("F");
					if(task.getJcsStatus().equals("N") || 
							task.getJcsStatus().equals("Q") ||
							task.getJcsStatus().equals("W")){
						job.setJcsStatus("N");
					}
					else if(task.getJcsStatus().equals("S")){
						job.setJcsStatus("S");
					}
					else if(task.getJcsStatus().equals("X")){
						job.setJcsStatus("X");
					}
					else if(task.getJcsStatus().equals("L")){
						job.setJcsStatus("L");
					}	

					// Unlike jobs, flows take the task status exactly as stored.
					job.setTaskStatus(task.getTaskStatus());

		            // copyTaskToObject is applied only to running flows; non-running ones are
		            // registered with just type, statuses and the archived flag set.
		            job.setArchived(false);
		            if( job.isRunning() ) {
		                job.setRejected(true);
		                copyTaskToObject(job, task);
		                TaskQueueManager.getInstance().addToRunningQueue(job);
		                JCSLog.print(this.getClass()+" : <first run> add running task to JCSWorkerQueue "+task.getTaskUid());
		            }
		            else {
		                TaskQueueManager.getInstance().registerTask( job );
		            }
		        }
		        else if (task.getTaskType().equals("D")) {
					VOJobDAG dag = getJobDag(task.getJobAndFlowUid());
					if (dag == null){
		                String message = "DAG object is not existing in DB.";
		                if( !task.getReason().startsWith(message) ) {
		                    updateTaskError(task.getTaskUid(), message);
		                }
						continue;
					}
					
		            job = new TaskBaseObject(task.getTaskUid());
		            job.setJobType("D");
					if(task.getJcsStatus().equals("N") || 
							task.getJcsStatus().equals("Q") ||
							task.getJcsStatus().equals("W")){
						job.setJcsStatus("N");
					}
					else if(task.getJcsStatus().equals("S")){
						job.setJcsStatus("S");
					}
					else if(task.getJcsStatus().equals("X")){
						job.setJcsStatus("X");
					}
					else if(task.getJcsStatus().equals("L")){
						job.setJcsStatus("L");
					}	
					
					job.setTaskStatus(task.getTaskStatus());

		            // DAG objects start unconfirmed; as with flows, only running ones get the full
		            // field copy.
		            job.setConfirmed(false);
		            if( job.isRunning() ) {
		                job.setRejected(true);
		                copyTaskToObject(job, task);
		                TaskQueueManager.getInstance().addToRunningQueue(job);
		                JCSLog.print(this.getClass()+" : <first run> add running task to JCSWorkerQueue "+task.getTaskUid());
		            }
		            else {
		                TaskQueueManager.getInstance().registerTask( job );
		            }
		        }
		    }
		}
		finally {
		    // Released in finally so an exception in any row cannot leave the queue write-locked.
		    TaskQueueManager.getInstance().unlockWrite();
		}
	}

	/**
	 * Adds waiting, stopped and pending tasks from queryNormalTasks under the write lock. Jobs
	 * whose condition flag is "1" are dispatched in a first loop with bOnlySetCondition true, so
	 * they enter the queue (and critical ones are recorded) before any other task; a second loop
	 * handles the remaining jobs, flows and DAGs. queryNormalTasks selects only types J, F and D,
	 * so X and Y never reach this method.
	 */
	private void dispatchNormalTasks() {
		long t0 = System.currentTimeMillis();
		List tasks = queryNormalTasks();
		
		long t1 = System.currentTimeMillis();
		String msg = "Spent "+(t1-t0)+"ms to retrieve normal task for process, size="+tasks.size()+".";
		JCSLog.debug(2, this.getClass(), msg );
		
		TaskQueueManager.getInstance().lockWrite();
		try {
		    JCSTask task;
		    for (Iterator iter = tasks.iterator(); iter.hasNext();) {
		        task = (JCSTask)iter.next();
		        if (task.getTaskType().equals("J") || task.getTaskType().equals("X")  || task.getTaskType().equals("Y") ) {
		            VOJob voJob = getJob(task.getJobAndFlowUid());
		            // The first loop skips missing jobs silently; the second loop is the one that
		            // moves them to the task log.
		            if (voJob != null && "1".equals(voJob.getConditionFlag()))
		            	dispatchJobTask(task, voJob, true);
		        }
		    }
		    for (Iterator iter = tasks.iterator(); iter.hasNext();) {
		        task = (JCSTask)iter.next();
		        
		        if (task.getTaskType().equals("J") || task.getTaskType().equals("X") || task.getTaskType().equals("Y") ) {
		            VOJob voJob = getJob(task.getJobAndFlowUid());
		            if (voJob == null) {
		            	moveMissingJobToLog(task);
			            continue;
		            }
		            if (!("1".equals(voJob.getConditionFlag())))
		            	dispatchJobTask(task, voJob, false);
		        }
		        else if (task.getTaskType().equals("F")) {
					VOJobFlow flow = getJobFlow(task.getJobAndFlowUid());
					if (flow == null) {
		                String message = "Flow object is not existing in DB.";
		                if( !task.getReason().startsWith(message) ) {
		                    updateTaskError(task.getTaskUid(), message);
		                }
						continue;
					}
		            dispatchFlowTask(task);

		        }
		        else if (task.getTaskType().equals("D")) {
					VOJobDAG dag = getJobDag(task.getJobAndFlowUid());
					if (dag == null){
		                String message = "DAG object is not existing in DB.";
		                if( !task.getReason().startsWith(message) ) {
		                    updateTaskError(task.getTaskUid(), message);
		                }
						continue;
					}
		            dispatchDagTask(task);
		        }
		    }
		}
		finally {
		    TaskQueueManager.getInstance().unlockWrite();
		}
	}
	
	/**
	 * Applies the changes listed in primarytaskqueue. Each row is dispatched in its own try, so
	 * one failing task is logged and the rest of the batch still runs, and the write lock is
	 * always released.
	 */
	private void dispatchQueueTasks() {
		long t0 = System.currentTimeMillis();
		List tasks = queryQueueTasks();

		long t1 = System.currentTimeMillis();
		String msg = "Spent "+(t1-t0)+"ms to retrieve queue task for process, size="+tasks.size()+".";
		JCSLog.debug(2, this.getClass(), msg );
		
		TaskQueueManager.getInstance().lockWrite();
		try {
		    JCSTask task;
		    for (Iterator iter = tasks.iterator(); iter.hasNext();) {
		        task = (JCSTask)iter.next();
		        
		        if (task.getTaskType().equals("J") || task.getTaskType().equals("X") || task.getTaskType().equals("Y") ) {
		            VOJob voJob = getJob(task.getJobAndFlowUid());
		            if (voJob == null) {
		            	moveMissingJobToLog(task);
			            continue;
		            }
		            try {
		            	if ( "1".equals(voJob.getConditionFlag()) )
		            		dispatchJobTask(task, voJob, true);
		            	else
		            		dispatchJobTask(task, voJob, false);
		            }
		            catch (Exception e) {
		                JCSLog.error(this.getClass(), e);
		            }
		        }
		        else if (task.getTaskType().equals("F")) {
					VOJobFlow flow = getJobFlow(task.getJobAndFlowUid());
					if(flow == null){
						// invalid Flow
		                String message = "Flow object is not existing in DB.";
		                if( !task.getReason().startsWith(message) ) {
		                    updateTaskError(task.getTaskUid(), message);
		                }
						continue;
					}
		            
		            try {
		                dispatchFlowTask(task);
		            }
		            catch (Exception e) {
		                JCSLog.error(this.getClass(), e);
		            }

		        }
		        else if (task.getTaskType().equals("D")) {
					VOJobDAG dag = getJobDag(task.getJobAndFlowUid());
					if(dag == null){
						// invalid Dag
		                String message = "DAG object is not existing in DB.";
		                if( !task.getReason().startsWith(message) ) {
		                    updateTaskError(task.getTaskUid(), message);
		                }
						continue;
					}
		            
		            try{
		            	dispatchDagTask(task);
		            }
		            catch (Exception e) {
		                JCSLog.error(this.getClass(), e);
		            }
		        }
		    }
		}
		finally {
		    TaskQueueManager.getInstance().unlockWrite();
		}
	}

	/**
	 * Removes from the queue every task uid listed in primarytaskdeletequeue and records the job
	 * uid of any removed task that has dependents, so wakeupDependencyMap rechecks them.
	 */
	private void removeDeletedTasks() {
		long t0 = System.currentTimeMillis();
		List tasks = queryDeleteQueueTaskUids();

		long t1 = System.currentTimeMillis();
		String msg = "Spent "+(t1-t0)+"ms to retrieve queue task for process, size="+tasks.size()+".";
		JCSLog.debug(2, this.getClass(), msg );
		
	    String taskUid;
		TaskQueueManager taskQueueMgr = TaskQueueManager.getInstance();
	    for (Iterator iter = tasks.iterator(); iter.hasNext();) {
	        taskUid = (String)iter.next();
	        String taskDesc = taskQueueMgr.getTaskDescription( taskUid );
	        // An empty description falls back to the uid, giving for example "Remove deleted task,
	        // taskuidT1".
	        if( taskDesc.equals("") ) {
	            taskDesc = "Remove deleted task, taskuid"+taskUid;
	        }
	        else {
	            taskDesc = "Remove deleted task, "+taskDesc;
	        }
	        // Fetched before removeTask so its dependents can still be checked after it has left
	        // the queue; a uid not in the queue yields null and adds nothing.
	        TaskBaseObject job = taskQueueMgr.getTask(taskUid);
	        taskQueueMgr.removeTask(taskUid);
	        if (job != null && job.hasDependents() == true && !jobsToDispatch.contains(job.getJobUid())) {
	        	jobsToDispatch.add(job.getJobUid());
	        }
	        JCSLog.debug(2, this.getClass(), taskDesc );
	    }
	}
	
	/**
	 * Reconciles one job task from the database with its entry in the queue. Branches are tested
	 * in a fixed order: jcs status C (any case), task status S, task status O, jcs status S, X, L,
	 * then task status W, R, P, X, and the first match returns. Because task status S is tested
	 * before jcs status S, a row with both goes to the first. bOnlySetCondition only controls
	 * whether critical jobs are also recorded with addCriticalTask.
	 */
	private void dispatchJobTask(JCSTask task, VOJob voJob, boolean bOnlySetCondition) {
		Map categoryInfo = ResourceManager.getInstance().getCategoryInfo(voJob.getCategoryUid());
        String entityName = (String)categoryInfo.get("entityname");
		String categoryName = (String)categoryInfo.get("categoryname");
		String jobName = voJob.getJobName();
		TaskQueueManager queueManager = TaskQueueManager.getInstance();
		MutexManager mutexManager = MutexManager.getInstance();
		// For a cancel, the queued status is changed only when checkTaskKind returns 2; domain
		// resources are released either way, but only if the queued object has its canceled flag
		// set.
		if (task.getJcsStatus().equalsIgnoreCase("C")) {
		    int taskKind = queueManager.checkTaskKind(task.getTaskUid(), "C");
		    if( taskKind == 2 ) {
		        queueManager.setTaskStatus(task.getTaskUid(), "C");
		        if (!jobsToDispatch.contains(voJob.getJobUid()))
		        	jobsToDispatch.add(voJob.getJobUid());
		    }
		    releaseDomainResources(queueManager.getTask(task.getTaskUid()));

		    return;
		}
		else if (task.getTaskStatus().equals("S")) {
	        int taskKind = queueManager.checkTaskState(task.getTaskUid(), "S");
	        if( taskKind == 2 ) {
	            // The queued status goes back to N while S is kept as the task attribute; the job
	            // is then flagged for a dependency recheck.
	            queueManager.setTaskStatus(task.getTaskUid(), "N");
	            queueManager.setTaskAttribute( task.getTaskUid(), "S"   );
		        if (!jobsToDispatch.contains(voJob.getJobUid()))
		        	jobsToDispatch.add(voJob.getJobUid());
	        }
		    releaseDomainResources(queueManager.getTask(task.getTaskUid()));
	        return;
		}
		else if (task.getTaskStatus().equals("O")) {
	        // Handled like S above except that the job is not added to jobsToDispatch.
	        int taskKind = queueManager.checkTaskState(task.getTaskUid(), "O");
	        if( taskKind == 2 ) {
	            queueManager.setTaskStatus(task.getTaskUid(), "N");
	            queueManager.setTaskAttribute( task.getTaskUid(), "O"   );
	        }
		    releaseDomainResources(queueManager.getTask(task.getTaskUid()));
	        return;
		}
		else if (task.getJcsStatus().equals("S")) {
			// A return of 2 updates the queued entry, 0 adds a new object with task status W, and
			// any other value changes nothing.
			int ret = queueManager.checkTaskKind(task.getTaskUid(), "S");
			if (ret == 2){
				queueManager.setTaskStatus( task.getTaskUid(), "S");
			}
			else if (ret == 0){
				TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
				job.setJobType(task.getTaskType());
				job.setJcsStatus("S");
				job.setTaskStatus("W");
				copyTaskToObject(job, task);
				queueManager.addTask(job);
			}
			return;
		}
		else if (task.getJcsStatus().equals("X")) {
			// Same pattern as S, but a newly added object keeps the task status read from the
			// database.
			int ret = queueManager.checkTaskKind(task.getTaskUid(), "X");
			if (ret == 2){
				queueManager.setTaskStatus( task.getTaskUid(), "X");
				JCSLog.trace(this.getClass(), "change task jcstatus to 'STOPPED' in TaskQueue taskuid="+task.getTaskUid());
			}
			else if (ret == 0) {
				TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
				job.setJobType(task.getTaskType());
				job.setJcsStatus("X");
				job.setTaskStatus(task.getTaskStatus());
				copyTaskToObject(job, task);
				queueManager.addTask(job);
				JCSLog.trace(this.getClass(), "add stopped task to TaskQueue, taskuid="+task.getTaskUid());
			}
			return;
		}
		else if( task.getJcsStatus().equals("L") ) {
            // Only an existing entry is updated; a task not already queued is never added for L.
            int ret = queueManager.checkTaskKind(task.getTaskUid(), "L");
            if( ret == 2 ) {
                queueManager.setTaskStatus( task.getTaskUid(), "L");
            }
			return;
        }
		else if (task.getTaskStatus().equalsIgnoreCase("W")){
			// A task already queued is reconciled by the cached status string; the code reads
			// positions 0 and 1, so that string must have at least two characters. Tasks not yet
			// queued skip to the fresh add at the end of this branch.
			if (queueManager.containsTask(task.getTaskUid())){
				JCSLog.debug(2, this.getClass(), "Waiting task is already in TaskQueue, taskuid="+task.getTaskUid() );
				
				String cachedStatus = queueManager.getTaskStatus(task.getTaskUid());
				
				if (cachedStatus != null && cachedStatus.charAt(1) == 'W'){
	                TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
	                job.setJobType(task.getTaskType());
	                job.setJcsStatus("N");
	                job.setTaskStatus("W");
	                copyTaskToObject(job, task);
					// updateTask returns the queued object; null means there was nothing to update
					// and the task is left alone.
					TaskBaseObject jobInQueue = queueManager.updateTask(task.getTaskUid(), job);
					if (jobInQueue == null){
						return;
					}
					
					if (bOnlySetCondition){
						if (job.isCritical()){
							queueManager.addCriticalTask(task.getTaskUid(), job);
						}
					}
					
					if (cachedStatus.charAt(0) == 'S' && task.getJcsStatus().equals("S") == false){
                        // wake up suspended job, add to waiting queue
						if (mutexEnabled && task.hasMutex() && task.isMutexJobActive() && task.isMutexActive() ){
							if (mutexManager.hasMutexJob(jobInQueue) == false){
								JCSLog.debug(3, this.getClass(), "put to mutex waiting queue:"+task);
								mutexManager.addToWaitingQueue(jobInQueue);
							}
						}
						else{
							if (queueManager.isInWaitingQueue(jobInQueue) == false){
								JCSLog.debug(3, this.getClass(), "put to waiting queue:"+task);
								queueManager.addTask(jobInQueue);
							}
						}
					}
	                
					return;
				}
				else if (cachedStatus != null && cachedStatus.charAt(1) == 'X' ){
					// entry rerun
	                TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
	                job.setJobType(task.getTaskType());
	                job.setJcsStatus("N");
	                job.setTaskStatus("W");
	                copyTaskToObject(job, task);
	                
					// Cached position 1 is X: the queued object is refreshed from the row and
					// reset to run again below.
					TaskBaseObject jobInQueue = queueManager.updateTask(task.getTaskUid(), job);

					// One more attempt is allowed on each rerun, for example 3 becomes 4.
					jobInQueue.setMaxAttempts(jobInQueue.getMaxAttempts()+1);
					// Job run type "0" restarts at step 0 with execution count 0, "1" sets the
					// execution count to -1 and "2" to -2; any other run type leaves both
					// unchanged.
					if ("0".equals(jobInQueue.job.getJobRunType())){
						jobInQueue.setCurrentStepIndex(0);
						jobInQueue.setExecutionCount(0);
					}
					else if ("1".equals(jobInQueue.job.getJobRunType())){
						jobInQueue.setExecutionCount(-1);
					}
					else if ("2".equals(jobInQueue.job.getJobRunType())){
						jobInQueue.setExecutionCount(-2);
					}
					// Clears the last step and marks the object ready and not dirty so it is taken
					// up again from this state.
					jobInQueue.setLastStep((JCSJobStep) null);
					jobInQueue.setReady(true);
					jobInQueue.setDirty(false);
					
					if (bOnlySetCondition){
						if (job.isCritical()){
							queueManager.addCriticalTask(task.getTaskUid(), job);
						}
					}
					
					// When position 0 of the cached status is S, the job goes to the sleep list;
					// in every case it is then touched through the mutex manager or the queue
					// manager.
					if (cachedStatus.charAt(0) == 'S'){
                        // suspended job goes to the sleep queue
						JCSLog.debug(3, this.getClass(), "put to sleep waiting queue:"+task);
						queueManager.addToWaitingSleepList(jobInQueue);
					}
					
					if (mutexEnabled && task.hasMutex() && task.isMutexJobActive() && task.isMutexActive() )
						mutexManager.touchWaitingSleepTask3(task);
					else
						queueManager.touchWaitingSleepTask2(task.getTaskUid());
					return;
				}
				else if( cachedStatus != null &&
				        (cachedStatus.charAt(1) == 'E' ||
						cachedStatus.charAt(1) == 'T' ||
						cachedStatus.charAt(1) == 'S') ) {
					// repeated task for error task
					TaskBaseObject job = queueManager.getTask(task.getTaskUid());
					// While the queued pending count exceeds the database running count, the task
					// is left as it is; for example pending 3 against running 2 returns here,
					// while running 3 lets it be removed and added again.
					if (job.getPendingCount() > task.getRunningCount()) {
                        // still in pending state
						return;
					}
					// After removal, control falls through to the fresh add below, replacing the
					// old entry.
					queueManager.removeTask(task.getTaskUid());
				}
				else{
				    // Any other cached status means the entry is kept; the job is only flagged for
				    // a dependency recheck.
				    if (!jobsToDispatch.contains(voJob.getJobUid()))
				        jobsToDispatch.add(voJob.getJobUid());
					return;
				}
			}
			
			// Fresh add of a waiting task, either new to the queue or replacing an entry removed
			// above.
			TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
			job.setJobType(task.getTaskType());
			job.setJcsStatus("N");
			job.setTaskStatus("W");
			copyTaskToObject(job, task);
			
			queueManager.addTask(job);
			if (bOnlySetCondition){
				if (job.isCritical()){
					queueManager.addCriticalTask(task.getTaskUid(), job);
				}
			}
			// Dropped from JobDispatcherTaskBuffer once queued, so compensateBufferedTasks will
			// not read it again.
			JobDispatcherTaskBuffer.getInstance().unregisterTask(task.getTaskUid());
			
            String status = " add waiting task <"+entityName+":"+categoryName+":"+jobName+"> "+
            	SystemDataGenerator.formatDateTime(task.getTaskDate(), task.getTaskTime())+", taskuid="+task.getTaskUid();
	        JCSLog.debug(2, this.getClass(), status );
	        
			return;
		}
		else if (task.getTaskStatus().equalsIgnoreCase("R")){
		    // Running tasks are never added here; the row only flags its job for a dependency
		    // recheck.
		    if (!jobsToDispatch.contains(voJob.getJobUid()))
		        jobsToDispatch.add(voJob.getJobUid());
			return;
		}
        else if (task.getTaskStatus().equalsIgnoreCase("P")){
            // A queued pending task is refreshed only when cached position 1 is also P; any other
            // cached state is left untouched.
            if (queueManager.containsTask(task.getTaskUid())){
                String cachedStatus = queueManager.getTaskStatus(task.getTaskUid());
                
                if (cachedStatus != null && cachedStatus.charAt(1) == 'P'){
                    TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
                    job.setJobType(task.getTaskType());
                    job.setJcsStatus("N");
                    job.setTaskStatus("P");
                    copyTaskToObject(job, task);

                    queueManager.updateTask(task.getTaskUid(), job);
                }
                return;
            }
            
            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
            job.setJobType(task.getTaskType());
            job.setJcsStatus("N");
            job.setTaskStatus("P");
            copyTaskToObject(job, task);
            
            queueManager.addTask(job);

            String status = " add pending task <"+entityName+":"+categoryName+":"+jobName+"> "+
                SystemDataGenerator.formatDateTime(task.getTaskDate(), task.getTaskTime())+", taskuid="+task.getTaskUid();
            JCSLog.debug(2, this.getClass(), status );
            
            return;
        }
		else if (task.getTaskStatus().equalsIgnoreCase("X")){
			// A queued task is changed only when position 0 of its cached status is S: the status
			// becomes Q and the refreshed object is added to the waiting queue again. Otherwise
			// the entry is left as it is.
			if (queueManager.containsTask(task.getTaskUid())){
				String status = queueManager.getTaskStatus(task.getTaskUid());

				if (status.charAt(0) == 'S'){
					queueManager.setTaskStatus(task.getTaskUid(), "Q");

					TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
					job.setJobType(task.getTaskType());
					job.setJcsStatus("N");
					job.setTaskStatus("X");
					copyTaskToObject(job, task);
					TaskBaseObject jobInQueue = queueManager.updateTask(task.getTaskUid(), job);
					queueManager.addTask(jobInQueue);

				}
				return;
			}
			
			TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
			job.setJobType(task.getTaskType());
			job.setJcsStatus("N");
			job.setTaskStatus("X");
			copyTaskToObject(job, task);
			
			queueManager.addTask(job);
			return;
		}
	}

	/**
	 * Reconciles one flow task with the queue, using the same branch order as dispatchJobTask
	 * minus task statuses S, O and P and jcs status L. Unlike jobs, flows keep the jcs status from
	 * the row, release no domain resources and add nothing to jobsToDispatch.
	 */
	private void dispatchFlowTask(JCSTask task) {
		if (task.getJcsStatus().equalsIgnoreCase("C")) {
			int ret = TaskQueueManager.getInstance().checkTaskKind(task.getTaskUid(), "C");
			if (ret == 2){
				TaskQueueManager.getInstance().setTaskStatus( task.getTaskUid(), "C");
			}
			return;
		}
		else if (task.getJcsStatus().equals("S")) {
			int ret = TaskQueueManager.getInstance().checkTaskKind(task.getTaskUid(), "S");
			if (ret == 2){
				TaskQueueManager.getInstance().setTaskStatus( task.getTaskUid(), "S");
			}
			return;
		}
		else if (task.getJcsStatus().equals("X")) {
			int ret = TaskQueueManager.getInstance().checkTaskKind(task.getTaskUid(), "X");
			if (ret == 2){
				TaskQueueManager.getInstance().setTaskStatus( task.getTaskUid(), "X");
				JCSLog.trace(this.getClass(), "change flow task jcstatus to 'STOPPED' in TaskQueue taskuid="+task.getTaskUid());
			}
			else if (ret == 0){
				TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
				job.setJobType("F");
				job.setJcsStatus("X");
				job.setTaskStatus(task.getTaskStatus());
				job.setArchived(false);
				copyTaskToObject(job, task);
				TaskQueueManager.getInstance().addTask(job);
				JCSLog.trace(this.getClass(), "add stopped flow task to TaskQueue, taskuid="+task.getTaskUid());
			}
			return;
		}
		else if (task.getTaskStatus().equalsIgnoreCase("W")){
			if (TaskQueueManager.getInstance().containsTask(task.getTaskUid())){
				
				String status = TaskQueueManager.getInstance().getTaskStatus(task.getTaskUid());
				
				if (status != null && status.charAt(1) == 'W'){
					
	                TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
	                job.setJobType("F");
	                job.setJcsStatus(task.getJcsStatus());
	                job.setTaskStatus("W");
	                job.setArchived(false);
	                copyTaskToObject(job, task);
	                
					TaskQueueManager.getInstance().updateTask(task.getTaskUid(), job);
					return;
				}
				else if( status == null ||
				        (status.charAt(1) == 'E' ||
						status.charAt(1) == 'S') ) {
					// repeated task for error task
					TaskQueueManager.getInstance().removeTask(task.getTaskUid());
				}
				else {
				    return;
				}
			}
			
			{
	            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
	            job.setJobType("F");
	            job.setJcsStatus(task.getJcsStatus());
	            job.setTaskStatus("W");
	            job.setArchived(false);
	            copyTaskToObject(job, task);

				TaskQueueManager.getInstance().addTask(job);
				JobDispatcherTaskBuffer.getInstance().unregisterTask(task.getTaskUid());
			}
		}
		else if (task.getTaskStatus().equalsIgnoreCase("R")){
			// Running flows are added to the running queue only if they are not already queued.
			if (TaskQueueManager.getInstance().containsTask(task.getTaskUid())){
				return;
			}
			
            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
            job.setJobType("F");
            job.setJcsStatus(task.getJcsStatus());
            job.setTaskStatus("R");
            copyTaskToObject(job, task);

			TaskQueueManager.getInstance().addToRunningQueue(job);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("X")){
			if (TaskQueueManager.getInstance().containsTask(task.getTaskUid())){
				String status = TaskQueueManager.getInstance().getTaskStatus(task.getTaskUid());

				// For a stopped flow whose cached entry is null, S or E, the child task uids are
				// read before the flow is removed, and then each child is removed too; any other
				// cached state leaves everything as it is.
				if (status == null || status.charAt(1) == 'S'
				        || status.charAt(1) == 'E'){
					
					List childTaskUids = queryChildTaskUids(task.getTaskUid());
					TaskQueueManager.getInstance().removeTask( task.getTaskUid() );
					for (Iterator it = childTaskUids.iterator(); it.hasNext();){
						String taskUid = (String) it.next();
						TaskQueueManager.getInstance().removeTask(taskUid);
					}
				}
				else{
				    return;
				}
			}
			
            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
            job.setJobType("F");
            job.setJcsStatus(task.getJcsStatus());
            job.setTaskStatus("X");
            copyTaskToObject(job, task);

			TaskQueueManager.getInstance().addTask(job);
		}
	}
    /**
     * Same rules as dispatchFlowTask for DAG tasks, with every new object marked unconfirmed and
     * children found through queryDagChildTaskUids.
     */
    private void dispatchDagTask(JCSTask task) {
        if (task.getJcsStatus().equalsIgnoreCase("C")) {
            int ret = TaskQueueManager.getInstance().checkTaskKind(task.getTaskUid(), "C");
            if (ret == 2){
                TaskQueueManager.getInstance().setTaskStatus( task.getTaskUid(), "C");
            }
            return;
        }
		else if (task.getJcsStatus().equals("S")) {
            int ret = TaskQueueManager.getInstance().checkTaskKind(task.getTaskUid(), "S");
            if (ret == 2){
                TaskQueueManager.getInstance().setTaskStatus( task.getTaskUid(), "S");
            }
            return;
        }
        else if (task.getJcsStatus().equals("X")) {
            int ret = TaskQueueManager.getInstance().checkTaskKind(task.getTaskUid(), "X");
            if (ret == 2){
                TaskQueueManager.getInstance().setTaskStatus( task.getTaskUid(), "X");
                JCSLog.trace(this.getClass(), "change dag task jcstatus to 'STOPPED' in TaskQueue taskuid="+task.getTaskUid());
            }
            else if (ret == 0){
                TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
                job.setJobType("D");
                job.setJcsStatus("X");
                job.setTaskStatus(task.getTaskStatus());
                job.setConfirmed(false);
                copyTaskToObject(job, task);
                TaskQueueManager.getInstance().addTask(job);
                JCSLog.trace(this.getClass(), "add stopped dag task to TaskQueue, taskuid="+task.getTaskUid());
            }
            return;
        }
		else if (task.getTaskStatus().equalsIgnoreCase("W")){
			if (TaskQueueManager.getInstance().containsTask(task.getTaskUid())){
				String status = TaskQueueManager.getInstance().getTaskStatus(task.getTaskUid());
				
				if (status != null && status.charAt(1) == 'W'){
					
	                TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
	                job.setJobType("D");
	                job.setJcsStatus(task.getJcsStatus());
	                job.setTaskStatus("W");
				    		job.setConfirmed(false);
	                copyTaskToObject(job, task);

					TaskQueueManager.getInstance().updateTask(task.getTaskUid(), job);
					return;
				}
				else if( status == null ||
				        (status.charAt(1) == 'E' ||
						status.charAt(1) == 'S') ) {
					// repeated task for error task
					TaskQueueManager.getInstance().removeTask(task.getTaskUid());
				}
				else{
				    return;
				}
			}
			
            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
            job.setJobType("D");
            job.setJcsStatus(task.getJcsStatus());
            job.setTaskStatus("W");
		    		job.setConfirmed(false);
            copyTaskToObject(job, task);

			TaskQueueManager.getInstance().addTask(job);
			JobDispatcherTaskBuffer.getInstance().unregisterTask(task.getTaskUid());
		}
		else if (task.getTaskStatus().equalsIgnoreCase("R")){
			if (TaskQueueManager.getInstance().containsTask(task.getTaskUid())){
				return;
			}
			
            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
            job.setJobType("D");
            job.setJcsStatus(task.getJcsStatus());
            job.setTaskStatus("R");
            copyTaskToObject(job, task);

			TaskQueueManager.getInstance().addToRunningQueue(job);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("X")){
			if (TaskQueueManager.getInstance().containsTask(task.getTaskUid())){
				String status = TaskQueueManager.getInstance().getTaskStatus(task.getTaskUid());

				if (status == null || status.charAt(1) == 'S'
				        || status.charAt(1) == 'E'){
					
					List childTaskUids = queryDagChildTaskUids(task.getTaskUid());
					TaskQueueManager.getInstance().removeTask( task.getTaskUid() );
					for (Iterator it = childTaskUids.iterator(); it.hasNext();){
						String taskUid = (String) it.next();
						TaskQueueManager.getInstance().removeTask(taskUid);
					}
				}
				else{
				    return;
				}
			}
			
            TaskBaseObject job = new TaskBaseObject(task.getTaskUid());
            job.setJobType("D");
            job.setJcsStatus(task.getJcsStatus());
            job.setTaskStatus("X");
            copyTaskToObject(job, task);

			TaskQueueManager.getInstance().addTask(job);
		}
    }


	/**
	 * Returns the uids of Task rows whose FlowTaskUID equals taskUid; any failure is logged and
	 * the list collected so far, usually empty, is returned.
	 */
	private List queryChildTaskUids(String taskUid) {
		List results = new ArrayList();
		List rows = new ArrayList();
		List fields = new ArrayList();
		try{
			String sql = "Select taskuid from task where flowtaskuid = '"+ taskUid+"'";
			fields.add("taskuid");
			jdbcAccess.queryIntoList(sql, (String[]) fields.toArray(new String[0]), rows);
			for (Iterator it = rows.iterator(); it.hasNext(); ){
				Map result = (Map) it.next();
				results.add((String)result.get("taskuid"));
			}
		}
		catch(Exception e){
			JCSLog.error(this.getClass(), e );
		}
		return results;
	}
    private List queryDagChildTaskUids(String taskUid) {
       // DAG children are looked up the same way as flow children
        return queryChildTaskUids(taskUid);
    }
	
	/**
	 * Loads tasks with types J, F, X, D or Y, jcs status N, X or L and task status R, S, E, T, P
	 * or O for the first-run reload. The selects array holds the lower-case map keys in the same
	 * order as the SELECT columns. Rows are ordered by JobAndFlowUID, then date and time, so a
	 * job's tasks are registered in time order. On any exception the error is logged and the tasks
	 * converted so far are returned.
	 */
	private List queryFirstRunTasks() {
		List tasks = new ArrayList();
		List fields;
		
		try {
			fields = new ArrayList();
			fields.add("taskuid");
			fields.add("runningcount");
			fields.add("tasktype");
			fields.add("jobandflowuid");
			fields.add("frequencyuid");
			fields.add("taskdate");
			fields.add("tasktime");
			fields.add("jcsstatus");
			
			fields.add("taskstatus");
			fields.add("startdate");
			fields.add("starttime");

			fields.add("enddate");
			fields.add("endtime");
			fields.add("bypasserror");
			fields.add("rerunstep");
			
			fields.add("txdate");
			fields.add("priority");
			fields.add("timewindowbegin");
			fields.add("timewindowend");
			
			fields.add("woid");
			fields.add("retrycount");
			fields.add("reason");
			fields.add("upstreamuid");
			fields.add("upstreamstatus");
			
			fields.add("externalid");
			fields.add("flowtaskuid");
			fields.add("flowuid");
			fields.add("flowlevel");
			fields.add("flowdependency");
			fields.add("downstream");
			fields.add("confirmjob");
			fields.add("refjobuid");
			
			String[] selects = (String[]) fields.toArray(new String[0]);
			
			String sql;
			
			sql = "SELECT TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID" + 
				", TaskDate, TaskTime, JCSStatus, TaskStatus, StartDate" +
				", StartTime, EndDate, EndTime, BypassError, RerunStep" +
				", TXDate, Priority, TimeWindowBegin, TimeWindowEnd, WOID" +
				", RetryCount, Reason, UpstreamUID, UpstreamStatus, ExternalID" + 
				", FlowTaskUID, FlowUID, FlowLevel, FlowDependency, Downstream"+
				", ConfirmJob, RefJobUID"
				;
			sql += " FROM Task ";
			sql += " WHERE TaskType IN ('J', 'F', 'X', 'D', 'Y') AND JCSStatus IN ('N', 'X', 'L') AND TaskStatus IN ('R', 'S', 'E', 'T', 'P', 'O')";
			sql += " ORDER BY JobAndFlowUID, TaskDate, TaskTime";
			
			List rows = new ArrayList();
			long t0 = System.currentTimeMillis();
			jdbcAccess.queryIntoList(sql, selects, rows);
			long t1 = System.currentTimeMillis();
			for (Iterator iter = rows.iterator(); iter.hasNext();) {
			    Map row = (Map) iter.next();
			    JCSTask task = mapToTask( row );
			    tasks.add(task);
			}
			long t2 = System.currentTimeMillis();
			String msg1 = "Spent "+(t1-t0)+"ms to read "+rows.size()+" running task from DB, and spent "+(t2-t1)+"ms to convert JCSTask."; 
		    JCSLog.trace(this.getClass(), msg1 );
		    JCSLog.print( msg1 );
		}
		catch(Exception e){
			JCSLog.error(this.getClass(), e );
		}
		return tasks;
	}

	/**
	 * Loads J, F and D tasks with task status W, X or P, ordered by date and time first, so
	 * earlier tasks across all jobs are dispatched first. ConfirmJob and RefJobUID are not
	 * selected, so mapToTask stores null for them.
	 */
	protected List queryNormalTasks() {
		final List tasks = new ArrayList();
		List fields;
		
		try {
			fields = new ArrayList();
			fields.add("taskuid");
			fields.add("runningcount");
			fields.add("tasktype");
			fields.add("jobandflowuid");
			fields.add("frequencyuid");
			fields.add("taskdate");
			fields.add("tasktime");
			fields.add("jcsstatus");
			
			fields.add("taskstatus");
			fields.add("startdate");
			fields.add("starttime");

			fields.add("enddate");
			fields.add("endtime");
			fields.add("bypasserror");
			fields.add("rerunstep");
			
			fields.add("txdate");
			fields.add("priority");
			fields.add("timewindowbegin");
			fields.add("timewindowend");
			
			fields.add("woid");
			fields.add("retrycount");
			fields.add("reason");
			fields.add("upstreamuid");
			fields.add("upstreamstatus");
			
			fields.add("externalid");
			fields.add("flowtaskuid");
			fields.add("flowuid");
			fields.add("flowlevel");
			fields.add("flowdependency");
			fields.add("downstream");
			
			String[] selects = (String[]) fields.toArray(new String[0]);
			
			String sql;
			
			sql = "SELECT TaskUID, RunningCount, TaskType, JobAndFlowUID, "  + 
			"FrequencyUID" + 
			", TaskDate, TaskTime, JCSStatus, TaskStatus, StartDate" +
			", StartTime, EndDate, EndTime, BypassError, RerunStep" +
			", TXDate, Priority, TimeWindowBegin, TimeWindowEnd, WOID" +
			", RetryCount, Reason, UpstreamUID, UpstreamStatus, ExternalID" + 
			", FlowTaskUID, FlowUID, FlowLevel, FlowDependency, Downstream";
			sql += " FROM Task ";
			sql += " WHERE TaskType IN ('J', 'F', 'D')" +
			" AND TaskStatus IN ('W', 'X', 'P')";
			sql += " ORDER BY TaskDate, TaskTime, JobAndFlowUID";
			
			List rows = new ArrayList();
			long t0 = System.currentTimeMillis();
			jdbcAccess.queryIntoList(sql, selects, rows);
			long t1 = System.currentTimeMillis();
			for (Iterator iter = rows.iterator(); iter.hasNext();) {
			    Map row = (Map) iter.next();
			    JCSTask task = mapToTask( row );
			    tasks.add(task);
			}
			long t2 = System.currentTimeMillis();
			String msg1 = "Spent "+(t1-t0)+"ms to read "+rows.size()+" non-running task from DB, and spent "+(t2-t1)+"ms to convert JCSTask."; 
		    JCSLog.trace(this.getClass(), msg1 );
		    JCSLog.print( msg1 );
		}
		catch(Exception e){
			JCSLog.error(this.getClass(), e );
		}
		return tasks;
	}

	private List queryQueueTasks() {
		List tasks = new ArrayList();
		
	    List fields = new ArrayList();
	    String[] selects;
	    
	    fields.add("seq");
	    fields.add("optype");
	    fields.add("taskuid");
	    fields.add("stamp");
	    
	    selects = (String[]) fields.toArray(new String[0]);
	    
        String queueSql = "SELECT seq, optype, taskuid, stamp FROM primarytaskqueue ORDER BY stamp";
        
        String taskSql = "SELECT TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, StartDate, StartTime, EndDate, EndTime, BypassError, RerunStep, TXDate, Priority, TimeWindowBegin, TimeWindowEnd, WOID, RetryCount, Reason, UpstreamUID, UpstreamStatus, ExternalID, FlowTaskUID, FlowUID, FlowLevel, FlowDependency, Downstream, ConfirmJob, RefJobUID "
            + " FROM Task WHERE TaskUID = ANY(SELECT DISTINCT taskuid FROM primarytaskqueue) "
            + " AND TaskType IN ('J', 'F', 'X', 'D', 'Y')";
        
        List rawRows = new ArrayList();
        try {
        	// A failed read leaves rawRows empty, so the method returns an empty list and deletes
        	// nothing.
        	jdbcAccess.queryIntoList(queueSql, selects, rawRows);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
        if( rawRows.size() == 0 ) {
            return tasks;
        }
        
        Map taskMap = new HashMap();
                		
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
        	// On an SQLException a transaction in manual-commit mode is rolled back and an empty
        	// list is returned, leaving the queue rows to be read again on the next pass.
        	ps = jdbcAccess.getConnection().prepareStatement( taskSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        	rs = ps.executeQuery();
        	while( rs.next() ) {
                JCSTask task = new JCSTask();
                if( fillTaskFromResultSet( task, rs ) ) {
        		    taskMap.put( task.getTaskUid(), task );
                }
        	}
        }
        catch( SQLException e ) {
            try {
                if( !jdbcAccess.getConnection().getAutoCommit() ) {
					jdbcAccess.getConnection().rollback();
                }
            }
            catch( SQLException e2 ) {
            }
            JCSLog.error(this.getClass(), e );
            return tasks;
        }

        finally {
            if( ps != null ) {
                try { ps.close(); } catch( SQLException e ) { }
            }
        }        
        
        // Example: queue rows I:a, U:b, U:a, I:c give insert_list [a, c] and update_list [b, a],
        // and the result is [a, c, b].
        List insert_list = new ArrayList();
        List update_list = new ArrayList();
        Set insert_map = new HashSet();
        Set update_map = new HashSet();
        
        for (Iterator iter = rawRows.iterator(); iter.hasNext();) {
            Map row = (Map) iter.next();
            String optype = (String) row.get("optype");
            String taskUid = (String) row.get("taskuid");
            if (optype.equals("I")) {
            	if (!insert_map.contains(taskUid)){
            		insert_list.add(taskUid);
            		insert_map.add(taskUid);
            	}
            }
            else if (optype.equals("U")) {
            	if (!update_map.contains(taskUid)){
            		update_list.add(taskUid);
            		update_map.add(taskUid);
            	}
            }
        }
        
        Set unique_map = new HashSet();
        
        if (insert_list.size() > 0){
        	for (Iterator it = insert_list.iterator(); it.hasNext();){
        		String taskUid = (String) it.next();
        		JCSTask task = (JCSTask) taskMap.get(taskUid);
        		if (task != null){
        			tasks.add(task);
	            	unique_map.add(taskUid);
        		}
        	}
        }
        if (update_list.size() > 0){
        	for (Iterator it = update_list.iterator(); it.hasNext();){
        		String taskUid = (String) it.next();
        		if (unique_map.contains(taskUid))
        			continue;
        		JCSTask task = (JCSTask) taskMap.get(taskUid);
        		if (task != null){
        			tasks.add(task);
        			unique_map.add(taskUid);
        		}
        	}
        }
        
	    // Every row read is deleted, including rows whose task was not found by taskSql.
	    if (rawRows.size() > 0) {
	    	deleteQueueRows(rawRows);
	    }

		return tasks;
	}

	/**
	 * Returns the task uids listed in primarytaskdeletequeue in stamp order, duplicates included,
	 * and deletes the rows read. A failing query is not caught here and ends the current pass in
	 * run's handler.
	 */
	private List queryDeleteQueueTaskUids() {
	    List fields = new ArrayList();
	    String[] selects;
	    String sql;
	    
	    fields.add("seq");
	    fields.add("taskuid");
	    fields.add("stamp");
	    
	    selects = (String[]) fields.toArray(new String[0]);
	    
        sql = "SELECT seq, taskuid, stamp FROM primarytaskdeletequeue ORDER BY stamp";
        
        List rawRows = new ArrayList();
        List taskUids = new ArrayList();
        jdbcAccess.queryIntoList(sql, selects, rawRows);
        
        for (Iterator iter = rawRows.iterator(); iter.hasNext();) {
            Map row = (Map) iter.next();
            String taskUid = (String) row.get("taskuid");
            taskUids.add( taskUid );
        }
        
        if (rawRows.size() > 0) {
            deleteDeleteQueueRows(rawRows);
        }
        
        return taskUids;
	}

	/**
	 * Fills a JCSTask from the current row of rs and always returns true. On an SQLException the
	 * error is logged and the task keeps whatever was set before the failure. getInt returns 0 for
	 * SQL NULL, as JDBC defines.
	 */
	private boolean fillTaskFromResultSet(JCSTask task, ResultSet rs) {
		int taskDate = 0;
		int taskTime = 0;
		int startDate = 0;
		int startTime = 0;
		int endDate = 0;
		int endTime = 0;
		int rerunStep = 0;
		int priority = 0;
		int timeWindowBegin = 0;
		int timeWindowEnd = 23*60+59;
		int runningCount = 0;
		int retryCount = 0;
		int woId = 0;
		String flowTaskUid, flowUid;
		Integer flowLevel;
		String flowDependency;
        
		try{
			taskDate = rs.getInt("taskdate" );
			taskTime = rs.getInt("tasktime" );
			startDate = rs.getInt("startdate" );
			startTime = rs.getInt("starttime" );
			endDate = rs.getInt("enddate" );
			endTime = rs.getInt("endtime" );
			rerunStep = rs.getInt("rerunstep");
			priority = rs.getInt("priority");
			timeWindowBegin = rs.getInt("timewindowbegin");
			timeWindowEnd = rs.getInt("timewindowend");
			runningCount = rs.getInt("runningcount");
			retryCount = rs.getInt("retrycount");
			woId = rs.getInt("woid");
            
            task.setTaskName( rs.getString("taskuid"));
            // runningcount goes to setRetryCount and retrycount to setRunCount; mapToTask uses the
            // same pairing, and both paths have to stay in step for tasks built either way to
            // agree.
            task.setRetryCount( runningCount );
            task.setRunCount(retryCount);
            task.setTaskType(rs.getString("tasktype"));
            task.setStepUid( rs.getString("jobandflowuid") );
            task.setFlowUid( rs.getString("frequencyuid"));
            
            task.setPriority(taskDate);
            task.setSequence( taskTime );
            
            task.setOwner( rs.getString("jcsstatus"));
            task.setTarget( rs.getString("taskstatus"));
            task.setAttempts(startDate);
            task.setMaxAttempts(startTime);
            
            task.setWeight(endDate);	
            task.setSlot(endTime);

            task.setDescription(rs.getString("txdate"));
            task.setMessage(rs.getString("reason"));
            task.setByPassError(rs.getString("bypasserror"));
            task.setLevel(rerunStep);
            
            task.setHost(rs.getString("downstream"));
            task.setRank( priority );

            task.setStartIndex( timeWindowBegin );
            task.setEndIndex(timeWindowEnd);
            
            // Stores the reason again with null turned into "", so callers can call startsWith on
            // it safely.
            task.setMessage( rs.getString("reason") == null ? "" : rs.getString("reason") );
            
            task.setLabel( rs.getString("upstreamuid") );
            task.setState( rs.getString("upstreamstatus") );
            task.setPageSize( woId );
            task.setServerName( rs.getString("externalid"));
            	
            flowTaskUid = rs.getString("flowtaskuid");
            flowUid = rs.getString("flowuid");
            flowLevel = rs.getInt("flowlevel");
            flowDependency = rs.getString("flowdependency");
                
            String confirmJob = rs.getString("confirmjob");
            String refJobUid = rs.getString("refjobuid");
            // Null columns get defaults: flow task uid and flow uid "", flow level 0, flow
            // dependency "1", confirm job "00" and ref job uid "".
            if (flowTaskUid == null)
            	flowTaskUid = "";
            if (flowUid == null)
            	flowUid = "";
            if (flowLevel == null)
            	flowLevel = new Integer(0);
            if (flowDependency == null)
            	flowDependency = "1";
            if (confirmJob == null)
            	confirmJob = "00";
            if (refJobUid == null)
            	refJobUid = "";
            
            task.setDetail(flowTaskUid);
            task.setComment(flowUid);
            task.setErrorCount( flowLevel.intValue() );
            task.setEnabled(flowDependency);
            
            task.setExitCode(confirmJob);
            task.setLogPath(refJobUid);

            // Costs one extra query per task, keyed by JobAndFlowUID.
            loadMutexInfo(rs.getString("jobandflowuid"), task);
		}
		catch( SQLException e ) {
			JCSLog.error(this.getClass(), e );
		}
		
		return true;
	}
	
	/**
	 * Sets the mutex fields of task from active mutex rows that are joined to the job uid. Only
	 * exactly one matching row counts as a mutex; zero rows or several rows both set condition and
	 * expression to "false" and both flags to false. On an SQLException the fields are left
	 * unchanged.
	 */
	private void loadMutexInfo(String jobUid, JCSTask task) {
		String sql = "SELECT m.mutexname, m.activate, mj.mutexuid, mj.activate FROM mutex m INNER JOIN mutexjob mj ON m.mutexuid = mj.mutexuid where mj.jobuid = ? and m.activate = '1' and mj.activate = '1'";
		ResultSet rs = null;
		String mutexName = "";
		String mutexUid = "";
		String mutexEnabled = "";
		String mutexJobEnabled = "";
		try{
			rs = jdbcAccess.executeQueryWithParam(sql, jobUid);
			// last() needs a scrollable result set; getRow then gives the number of rows, and it
			// is compared with 1.
			rs.last();
			if (rs.getRow() == 1){
				mutexName = rs.getString(1);
				mutexEnabled = rs.getString(2);
				mutexUid = rs.getString(3);
				mutexJobEnabled = rs.getString(4);
				
				task.setCondition(mutexUid); 
				task.setLocked(mutexJobEnabled.equals("1")?true:false);
				task.setPaused(mutexEnabled.equals("1")?true:false);

				task.setExpression(mutexName);
			}
			else{
				// no mutex
				task.setCondition("false"); 
				task.setLocked(false);
				task.setPaused(false);

				task.setExpression("false");
			}
		}
		catch(SQLException e){
			JCSLog.error(this.getClass(), e );
		}
		finally {
			if (rs != null) {
				try {
					// The statement is fetched before the result set is closed and is closed as
					// well.
					Statement st = rs.getStatement();
					rs.close();
					if (st != null) st.close();
				} catch (SQLException e) { }
			}
		}
	}
	
	/**
	 * Copies the fields of a JCSTask into a TaskBaseObject. setPriority, setEnabledState and
	 * setEnabledFlag each get two different sources here, so the order of these calls decides what
	 * the object ends up with.
	 */
	private void copyTaskToObject(TaskBaseObject job, JCSTask task){
        job.setPendingCount(task.getRunningCount());
        job.setMaxAttempts(task.getRetryCount());
        job.setExecutionCount(task.getExecutionCount());
        
        job.setTaskDate(task.getTaskDate());
        job.setTaskTime(task.getTaskTime());
        job.setHostName(task.getTxDate());
        
        job.setStartDate(task.getStartDate() );
        job.setStartTime(task.getStartTime());
        job.setEndDate(task.getEndDate());
        job.setEndTime(task.getEndTime());
        job.setSummaryText(task.getFlowTaskUid());
        job.setEnabledState(task.getFlowUid());
        job.setActiveFlag(task.getActiveFlag());
        job.setRerunStep(task.getRerunStep());
        job.setStatusCode(task.getDownstream());
        job.setPriority(task.getPriority());
        job.setJobAndFlowUid( task.getJobAndFlowUid() );
        job.setTaskMessage(task.getReason());       
        job.setEnabledFlag(task.getEnabledFlag());
        
        job.setUserComment(task.getFrequencyUid());
        job.setPriority(task.getRank());
        job.setTimeWindowBegin(task.getStartIndex());
        job.setTimeWindowEnd(task.getEndIndex());
        job.setEnabledState(task.isEnabled() ? "1" : "0");
        
        job.setOutputPath(task.getOutputPath());
        job.setPhaseCode(task.getPhaseCode());
        job.setInputPath(task.getInputPath());
        
        job.setEnabledFlag(task.getMutexUid());
        job.setMutexJobActive(task.isMutexJobActive());
        job.setMutexActive(task.isMutexActive());
        job.setDependencyMode(task.getMutexName());
	}
	
	/**
	 * Builds a JCSTask from a row map from queryIntoList. Each number is parsed from the value's
	 * string form, so a null becomes "null", fails to parse and leaves the default: 0 for most
	 * fields and 1439 (23*60+59) for the time window end.
	 */
	private JCSTask mapToTask(Map map) {
		JCSTask task = new JCSTask();
		int taskDate = 0;
		int taskTime = 0;
		int startDate = 0;
		int startTime = 0;
		int endDate = 0;
		int endTime = 0;
		int rerunStep = 0;
		int priority = 0;
		int runningCount = 0;
		int retryCount = 0;
		int timeWindowBegin = 0;
		int timeWindowEnd = 23*60+59;
		String flowTaskUid, flowUid;
		Integer flowLevel;
		String flowDependency;
		
		try{
			taskDate = Integer.parseInt(map.get("taskdate")+"");
		}catch(NumberFormatException e){}
		try{
			taskTime = Integer.parseInt(map.get("tasktime")+"");
		}catch(NumberFormatException e){}
		try{
			startDate = Integer.parseInt(map.get("startdate")+"");
		}catch(NumberFormatException e){}
		try{
			startTime = Integer.parseInt(map.get("starttime")+"");
		}catch(NumberFormatException e){}
		try{
			endDate = Integer.parseInt(map.get("enddate")+"");
		}catch(NumberFormatException e){}
		try{
			endTime = Integer.parseInt(map.get("endtime")+"");
		}catch(NumberFormatException e){}
		try{
			rerunStep = Integer.parseInt(map.get("rerunstep")+"");
		}catch(NumberFormatException e){}
		try{
			priority = Integer.parseInt(map.get("priority")+"");
		}catch(NumberFormatException e){}
		try{
			timeWindowBegin = Integer.parseInt(map.get("timewindowbegin")+"");
		}catch(NumberFormatException e){}
		try{
			timeWindowEnd = Integer.parseInt(map.get("timewindowend")+"");
		}catch(NumberFormatException e){}
		try{
			runningCount = Integer.parseInt(map.get("runningcount")+"");
		}catch(NumberFormatException e){}
		try{
			retryCount = Integer.parseInt(map.get("retrycount")+"");
		}catch(NumberFormatException e){}
		
	    task.setTaskName((String) map.get("taskuid"));
	    task.setRetryCount( runningCount );
	    task.setRunCount(retryCount);
	    task.setTaskType( (String) map.get("tasktype"));
	    task.setStepUid((String) map.get("jobandflowuid"));
	    task.setFlowUid((String) map.get("frequencyuid"));
	    
	    task.setPriority(taskDate);
	    task.setSequence(taskTime);
	    
	    task.setOwner((String) map.get("jcsstatus"));
	    task.setTarget((String) map.get("taskstatus"));
	    task.setAttempts(startDate);
	    task.setMaxAttempts(startTime);
	    
	    task.setWeight(endDate);	
	    task.setSlot(endTime);

	    task.setDescription((String) map.get("txdate"));
	    task.setMessage((String) map.get("reason"));
	    task.setByPassError((String) map.get("bypasserror"));
	    task.setLevel(rerunStep);
	    
	    task.setHost((String) map.get("downstream"));
	    task.setRank( priority );
	    task.setStartIndex( timeWindowBegin );
	    task.setEndIndex(timeWindowEnd);
        // Mutex fields are loaded before the reason is set again with null turned into "".
        loadMutexInfo((String) map.get("jobandflowuid"), task);
	    String message = (String) map.get("reason");
	    if (message == null)
	        message = "";
	    task.setMessage( message );
	    task.setLabel( (String) map.get("upstreamuid") );
	    task.setState( (String) map.get("upstreamstatus") );
        // The flow fields are filled only once SystemContext.dataStoreReady is set; before that
        // they keep the JCSTask defaults.
        if( SystemContext.dataStoreReady ) {
			flowTaskUid = (String) map.get("flowtaskuid");
			flowUid = (String) map.get("flowuid");
			flowLevel = (Integer) map.get("flowlevel");
			flowDependency = (String) map.get("flowdependency");
			if (flowTaskUid == null)
				flowTaskUid = "";
			if (flowUid == null)
				flowUid = "";
			if (flowLevel == null)
				flowLevel = new Integer(0);
			if (flowDependency == null)
				flowDependency = "1";
			
			task.setDetail(flowTaskUid);
			task.setComment(flowUid);
            task.setErrorCount( flowLevel.intValue() );
			task.setEnabled(flowDependency);
        }
	    
	    task.setServerName( (String) map.get("externalid"));
	    	
	    task.setPageSize( ((Integer) map.get("woid")).intValue());
	    // Unlike fillTaskFromResultSet, these two are not given defaults, so rows from
	    // queryNormalTasks leave them null.
	    task.setExitCode( (String) map.get("confirmjob"));
	    task.setLogPath((String) map.get("refjobuid"));
		
		return task;
	}
	/**
	 * These lookups read the DataStoreSingleton cache; callers treat a null result as a missing
	 * definition.
	 */
	public VOJob getJob( String jobUid ) {
	    return DataStoreSingleton.getInstance().getJob(jobUid);
	}
    public VOJobFlow getJobFlow( String jobUid ) {
        return DataStoreSingleton.getInstance().getJobFlow(jobUid);
    }
    public VOJobDAG getJobDag( String jobUid ) {
        return DataStoreSingleton.getInstance().getJobDag(jobUid);
    }

    /**
     * Trims the text and cuts it to 255 characters, so for example a 300-character message keeps
     * its first 255; null becomes a fixed placeholder. Returns false when the update throws.
     */
    public boolean updateTaskError(String taskUid, String errorText) {
		if(errorText == null)
			errorText = "[Unkown Error] : Null Exception";
		else
		{
			errorText = errorText.trim();
			if(errorText.length() > 255)
				errorText = errorText.substring(0, 255);
		}
			
		try {
			return jdbcAccess.updateField(taskUid, errorText);
		} catch (Exception e) {
			JCSLog.error(this.getClass(), e);
		}
		return false;
	}

	/**
	 * Empties both change tables; if the first statement throws, the second is skipped and false
	 * is returned.
	 */
	public boolean truncateQueueTables() {
		try {

            JCSLog.debug(3, this.getClass(), "TRUNCATE primarytaskqueue" );
            JCSLog.print( "TRUNCATE primarytaskqueue" );
			jdbcAccess.executeUpdate("TRUNCATE primarytaskqueue");

            JCSLog.debug(3, this.getClass(), "TRUNCATE primarytaskdeletequeue" );
            JCSLog.print( "TRUNCATE primarytaskdeletequeue" );
			jdbcAccess.executeUpdate("TRUNCATE primarytaskdeletequeue");
			
			return true;
		} catch (Exception e) {
			JCSLog.error(this.getClass(), e);
		}
		return false;
	}

	/**
	 * Rows arrive in stamp order. When the last seq is at least the first, one statement deletes
	 * every row with seq up to the last, for example seqs 5, 7, 9 give seq <= 9. Otherwise each
	 * seq is deleted separately, and the first failure stops the loop and returns false.
	 */
	private boolean deleteQueueRows( List rows) {
		if( rows.size() == 0 ) {
            return true;
		}

        Map row = (Map)rows.get(0);
        Map rowLast = (Map)rows.get( rows.size()-1 );
        Integer firstSeq = (Integer)row.get("seq");
        
        Integer lastSeq = (Integer)rowLast.get("seq");

        if( lastSeq.intValue() >= firstSeq.intValue() ) {
    		try {
                String sql = "DELETE FROM primarytaskqueue WHERE seq <= "+lastSeq;
                
    			jdbcAccess.executeUpdateCount(sql);
    		} catch (Exception e) {
    			JCSLog.error(this.getClass(), e);
    			return false;
    		}
            return true;
        }

        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            row = (Map) iter.next();
            firstSeq = (Integer)row.get("seq");

            try {
                String sql = "DELETE FROM primarytaskqueue WHERE seq = "+firstSeq;
    			jdbcAccess.executeUpdateCount(sql);
    		} catch (Exception e) {
    			JCSLog.error(this.getClass(), e);
    			return false;
    		}
        }
        
		return true;
	}

	/**
	 * Same deletion rule as deleteQueueRows, applied to primarytaskdeletequeue.
	 */
	private boolean deleteDeleteQueueRows( List rows) {
		if( rows.size() == 0 ) {
            return true;
		}
        Map row = (Map)rows.get(0);
        Map rowLast = (Map)rows.get( rows.size()-1 );
        Integer firstSeq = (Integer)row.get("seq");
        
        Integer lastSeq = (Integer)rowLast.get("seq");

        if( lastSeq.intValue() >= firstSeq.intValue() ) {
    		try {
                String sql = "DELETE FROM primarytaskdeletequeue WHERE seq <= "+lastSeq;
                
    			jdbcAccess.executeUpdateCount(sql);
    		} catch (Exception e) {
    			JCSLog.error(this.getClass(), e);
    			return false;
    		}
            return true;
        }
        
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            row = (Map) iter.next();
            firstSeq = (Integer)row.get("seq");

            try {
                String sql = "DELETE FROM primarytaskdeletequeue WHERE seq = "+firstSeq;
    			jdbcAccess.executeUpdateCount(sql);
    		} catch (Exception e) {
    			JCSLog.error(this.getClass(), e);
    			return false;
    		}
        }
        
		return true;
	}
	
	/**
	 * Re-reads each uid held in JobDispatcherTaskBuffer whose Task row is still waiting (status W,
	 * type J or F) and dispatches it as dispatchQueueTasks would. The prepared statement is
	 * reused, one query per uid. An SQLException rolls back a manual-commit transaction; other
	 * failures are printed, and the tasks read before the failure are still dispatched.
	 */
	private void compensateBufferedTasks(){
        JCSLog.debug(1, this.getClass(), "Dispatcher into compensate check...");
        
        List taskList = JobDispatcherTaskBuffer.getInstance().getTasks();
        
        String sql = "SELECT TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, StartDate, StartTime, EndDate, EndTime, BypassError, RerunStep, TXDate, Priority, " 
        	+ "TimeWindowBegin, TimeWindowEnd, WOID, RetryCount, Reason, UpstreamUID, UpstreamStatus, ExternalID, FlowTaskUID, FlowUID, FlowLevel, FlowDependency, Downstream, ConfirmJob, RefJobUID "
        	+ " FROM Task WHERE TaskUID = ? AND TaskStatus = 'W' AND TaskType IN ('J', 'F')";
        
        List taskBuffer = new ArrayList();
        
        JCSTask task;
        try {
        	PreparedStatement ps = jdbcAccess.getConnection().prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        	try {
	        	for (Iterator iter = taskList.iterator(); iter.hasNext();) {
	        		String taskUid = (String) iter.next();
	        		
	        		JCSLog.warn(this.getClass(), "TaskUID="+taskUid+" has found in compensateByBuffer()" );
	        		
	        		ps.setString( 1, taskUid);
	        		
	        		ResultSet rs = ps.executeQuery();
		        	if( rs.next() ) {
		                task = new JCSTask();
		                if( fillTaskFromResultSet( task, rs ) ) {
		            		taskBuffer.add( task );
		                }
		        	}
		        	rs.close();
	        	}
	            // Ends the read-only transaction when autocommit is off.
	            if( !jdbcAccess.getConnection().getAutoCommit() ) {
					jdbcAccess.getConnection().commit();
	            }
        	}
	        catch( SQLException e ) {
	            try {
	                if( !jdbcAccess.getConnection().getAutoCommit() ) {
						jdbcAccess.getConnection().rollback();
	                }
	            }
	            catch( SQLException e2 ) {
	            }
	        }
	        finally {
	            if( ps != null ) {
	                ps.close();
	            }
	        }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        
        for (Iterator iter = taskBuffer.iterator(); iter.hasNext();) {
            task = (JCSTask) iter.next();
            if (task.getTaskType().equals("J")){
    			VOJob job = getJob(task.getJobAndFlowUid());
    			if (job == null) {
                	moveMissingJobToLog(task);
                    continue;
    			}
                try {
                    JCSLog.debug(1, this.getClass(), "Compensate task job, taskuid="+task.getTaskUid() );

                    if ("1".equals(job.getConditionFlag()))
                    	dispatchJobTask(task, job, true);
                    else
                    	dispatchJobTask(task, job, false);
                }
                catch (Exception e) {
                    JCSLog.error(this.getClass(), e);
                }
            }
            else if (task.getTaskType().equals("F")){
				VOJobFlow flow = getJobFlow(task.getJobAndFlowUid());
				if (flow == null) {
	                String message = "Flow object is not existing in DB.";
	                if( !task.getReason().startsWith(message) ) {
	                    updateTaskError(task.getTaskUid(), message);
	                }
					continue;
    			}
                try {
                    JCSLog.debug(1, this.getClass(), "Compensate task flow, taskuid="+task.getTaskUid() );
            
                    dispatchFlowTask(task);
                }
                catch (Exception e) {
                    JCSLog.error(this.getClass(), e);
                }
            }
            
        }
        JCSLog.debug(1, this.getClass(), "Dispatcher compensate check was done, found "+taskBuffer.size()+" task missing");
        
	}

	/**
	 * Writes the missing-job error only if the reason does not already begin with it, then moves
	 * the task row to the task log through JCSWorkerDBUtil.
	 */
	private void moveMissingJobToLog(JCSTask task) {
        String message = "Job object is not existing in DB.";
        if( !task.getReason().startsWith(message) ) {
            updateTaskError(task.getTaskUid(), message);
        }
        workerDbUtil.moveTaskToTaskLog(task.getTaskUid());
	}

	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Releases resources only for a canceled job and then clears the flag, so a second call for
	 * the same object releases nothing.
	 */
	private void releaseDomainResources( TaskBaseObject job ) {
	    if( job == null ) return;
	    if (job.canceled == true){
	    	releaseDomainResource(job);
	    	job.canceled = false;
	    }
	}
    
    /**
     * For each domain resource in the job's domain (the resource's domain uid is trimmed before
     * comparing), marks which of dagName, flowName, nodeKey and resourceName it matches. A match
     * is released only if its amount is positive: stepIndex for the DAG name, dependencyCount for
     * the flow name, waitCount for the node key, completedCount for the resource name. For example
     * a flowName match with dependencyCount 0 releases nothing.
     */
    private void releaseDomainResource( TaskBaseObject job ) {
        List userResources;
        VODomainResource resource;
        
        boolean dagEnable = false;
        boolean flowEnable = false;
        boolean stepEnable = false;
        boolean normalEnable = false;
        
        if (job.dagName != null || job.flowName != null || job.nodeKey != null || job.resourceName != null){
        	userResources = DataStoreSingleton.getInstance().getDomainResources();
        	for (Iterator it = userResources.iterator(); it.hasNext(); ){
        		resource = (VODomainResource) it.next();
        		
        		if (!job.job.getDomainUid().equals(resource.getDomainUid().trim()))
        				continue;
        		
        		if (job.dagName != null && job.dagName.equals(resource.getResourceName())){
        			dagEnable = true;
        		}
        		if (job.flowName != null && job.flowName.equals(resource.getResourceName())){
        			flowEnable = true;
        		}
        		if (job.nodeKey != null && job.nodeKey.equals(resource.getResourceName())){
        			stepEnable = true;
        		}
        		if (job.resourceName != null && job.resourceName.equals(resource.getResourceName())){
        			normalEnable = true;
        		}
        	}
        }
        
        // only release resources that were actually reserved
        if (dagEnable){
        	if (job.stepIndex <= 0)
        		dagEnable = false;
        }
        if (flowEnable) {
        	if (job.dependencyCount <= 0)
        		flowEnable = false;
        }
        if (stepEnable){
        	if (job.waitCount <= 0)
        		stepEnable = false;
        }
        if (normalEnable){
        	if (job.completedCount <= 0)
        		normalEnable = false;
        }
        
        if (dagEnable){
        	DomainResourceManager.releaseResource(job.job.getDomainUid(), job.dagName, job.stepIndex);
        }
        if (flowEnable){
        	DomainResourceManager.releaseResource(job.job.getDomainUid(), job.flowName, job.dependencyCount);
        }
        if (stepEnable){
        	DomainResourceManager.releaseResource(job.job.getDomainUid(), job.nodeKey, job.waitCount);
        }
        if (normalEnable){
        	DomainResourceManager.releaseResource(job.job.getDomainUid(), job.resourceName, job.completedCount);
        }
    }

	/**
	 * Makes the next loop iteration run the full reload at once, including truncating the queue
	 * tables.
	 */
	public void setFirstRun(){
		firstRun = true;
	}
	
}
