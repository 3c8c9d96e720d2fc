/*
 * Runs a data-moving task in debug form. A JDOM document is loaded into a configuration and its
 * plug-ins are initialized. Each reader, transformer, writer, joiner, stored procedure and SQL
 * executor is then started on its own thread, and those threads are polled until they end. Thread
 * handles sit in LinkedHashMaps keyed by plug-in UID, and the monitor methods look them up by
 * configuration key. The expected order is: construct with a document,
 * runSQLExecutorRunModeBefore, runTask, then monitor or waitRunning, then uninitializePlugin. Read
 * and write counts gathered while polling feed an optional XML statistics packet.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMPacket;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;
import com.lanmeren.dm.util.DMConfig;
import com.lanmeren.dm.util.DMPacketSender;
import com.lanmeren.util.Messages;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMDebugWrapper {

	/**
	 * DEBUG adds full stack traces to the error logs when loading or initialization fails. PROFILE
	 * turns on the per-pass record-count logging in the monitors and the queue status logging.
	 */
	public static boolean DEBUG   = true;
	public static boolean PROFILE = false;

    private static final Logger log = LoggerFactory.getLogger(DMDebugWrapper.class);

	private DMConfig config;

	/**
	 * The start time is set at the end of the document constructor, after loading and
	 * initialization, so it leaves them out. The end time is set once by monitor after the
	 * after-mode executors finish, and both appear only as dates in the log.
	 */
	private long dmTaskStartTime = 0;
	private long dmTaskEndTime = 0;

	//key:id, value:thread
	private LinkedHashMap<String, Thread> pluginThreadMap;
	/**
	 * Each thread is stored under the UID the plug-in returns, but the monitors look it up by the
	 * configuration map key. The two must match, or get returns null and isAlive fails. runTask
	 * creates these maps fresh, so every reader, transformer, writer, joiner and stored-procedure
	 * method, and isFinished, need runTask to have been called first.
	 */
	private LinkedHashMap<String, Thread> pluginJoinerThreadMap;
	private LinkedHashMap<String, Thread> pluginSPThreadMap;
	/**
	 * Created by runSQLExecutorBeforePlugin or runSQLExecutorRunModeBefore.
	 * runWithinSQLExecutorPlugin and runAfterSQLExecutorPlugin clear it without a null check, so
	 * one of the before-mode methods must run before runTask.
	 */
	private LinkedHashMap<String, Thread> pluginSQLExecThreadMap;
	
	/**
	 * Rebuilt on each monitor pass from the plug-ins still running, then read by sendStatistics.
	 */
	private long currentReadCount = 0; 
	private long currentWriteCount = 0;
	
	/**
	 * Turned on only when the loaded configuration provides a sender. sendStatistics returns at
	 * once while it is false.
	 */
	private boolean bReplyStatistics = false;
	private DMPacketSender statSender = null;
	
	private String taskUID = "";
	private String jobUID = "";
	private String stepUID = "";
	
	public static Map<String, JoinerTransformer> JoinerPool = new HashMap<String, JoinerTransformer>();
	public static Map<String, StoredProcedureTransformer> SPPool = new HashMap<String, StoredProcedureTransformer>();
	
	/**
	 * Leaves config null, so a load method and the init methods must be called before anything
	 * that reads config.
	 */
	public DMDebugWrapper() {
	}
	
	/**
	 * Order matters: loading fills config, SQL executors are initialized before the other
	 * plug-ins, and only then is the task start time taken.
	 */
	public DMDebugWrapper(Document document) throws Exception {
		loadConfig(document);
		initSQLExecutorPlugin();
		initPlugin();
		dmTaskStartTime = System.currentTimeMillis();
	}
	
	public void runReaderPlugin() {
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Map.Entry<String, DMReader>> set = readers.entrySet();
		Iterator<Map.Entry<String, DMReader>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMReader> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunReader", new Object[] {entry.getKey()}); //$NON-NLS-1$
			log.info(msg);
			
			DMReader reader = entry.getValue();
			// Readers alone get MAX_PRIORITY; transformers, writers, joiners and stored procedures
			// keep the default. The context class loader is set to the plug-in's own loader so
			// lookups through the thread context loader find the plug-in's classes.
			Thread thread = new Thread(reader);
			thread.setContextClassLoader(reader.getClass().getClassLoader());
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

			//put thread to map
			pluginThreadMap.put(reader.getUID(), thread);
		}		
	}
	
	/**
	 * Returns null when config is a plain DMConfig, as loadConfignForSds sets it. isBreaking uses
	 * the result without a check.
	 */
	public DMDebugConfig getConfig() {
		if( config instanceof DMDebugConfig ) {
			return (DMDebugConfig)config;
		}
		return null;
	}
	
	/**
	 * Transformers share pluginThreadMap with readers and writers, so isFinished waits for all
	 * three kinds together.
	 */
	public void runTransformerPlugin() {
		HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Map.Entry<String, DMTransformer>> set = transformers.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMTransformer> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunTransformer", new Object[] {entry.getKey()}); //$NON-NLS-1$
			log.info(msg);
			
			DMTransformer transformer = entry.getValue();
			Thread thread = new Thread(transformer);
			thread.setContextClassLoader(transformer.getClass().getClassLoader());
			thread.start();
			//put thread to map
			pluginThreadMap.put(transformer.getUID(), thread);
		}		
	}
	
	/**
	 * Replaces the map so the before-mode run starts with no handles from an earlier run. It then
	 * blocks until every run-mode 1 executor ends.
	 */
	public void runSQLExecutorRunModeBefore() {
	  pluginSQLExecThreadMap = new LinkedHashMap<String, Thread>();
	  runSQLExecutorBeforePlugin();
	  monitorSQLExecBeforePlugin();
	}
	
	/**
	 * Creates the map lazily so this can be called on its own. Each executor is cast here to
	 * IDMPluginExecutor and later to DMReader, so every configured SQL executor must be both.
	 */
	public void runSQLExecutorBeforePlugin() {
		if ( pluginSQLExecThreadMap == null )
			pluginSQLExecThreadMap = new LinkedHashMap<String, Thread>();
		
		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
		Iterator<Map.Entry<String, DMReader>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMReader> entry = item.next();
			IDMPluginExecutor executor = (IDMPluginExecutor)entry.getValue();

			// run mode 1: before the plug-ins
			runDMReaderExecutor(entry.getKey(), executor, 1);
		}		
	}
	
	/**
	 * Starts the executor only when its run mode equals runMode: 1 runs before the plug-ins, 2
	 * after them, 3 alongside them. Skipped executors get no map entry, so each mode's monitor may
	 * look up only executors of that mode.
	 */
	protected void runDMReaderExecutor(String key, IDMPluginExecutor executor, int runMode) {
		if ( executor.getRunMode() == runMode ) {
			String msg = Messages.getString("DMWrapper.Startup.RunSQLExecutor", new Object[] {key}); //$NON-NLS-1$
			log.info(msg);
			Thread thread = new Thread((DMReader)executor);
			thread.setContextClassLoader(executor.getClass().getClassLoader());
			thread.start();
			//put thread to map
			pluginSQLExecThreadMap.put(((DMReader)executor).getUID(), thread);
		}
	}
	
	/**
	 * Blocks, re-scanning every 500 ms, until no run-mode 1 executor thread is alive.
	 * currentReadCount is rebuilt on each pass from the executors still running.
	 */
	public void monitorSQLExecBeforePlugin() {
	  HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
      Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
      currentReadCount = 0;
      boolean bAllDone = true;
      do {
        bAllDone = true;
        currentReadCount = 0;
      Iterator<Map.Entry<String, DMReader>> item = set.iterator();
      while(item.hasNext()) {
          Map.Entry<String, DMReader> entry = item.next();
          IDMPluginExecutor sqlexec = (IDMPluginExecutor)entry.getValue();
          String sqlexecID = entry.getKey();
          
          if ( sqlexec.getRunMode() == 1 ) {
            if ( !pluginSQLExecThreadMap.get(sqlexecID).isAlive() ) {
              DMReader sqlexecutor = entry.getValue();
              // A finished executor with a nonzero return code ends the whole JVM with that code,
              // without waiting for the other executors.
              if ( sqlexecutor.getReturnCode() != 0 ) {
                System.exit(sqlexecutor.getReturnCode());              
              }
              continue;
            } 
            
            bAllDone = false;
            DMReader reader = entry.getValue();
            currentReadCount+= reader.getRecordCount();
  
  	    	// Sent once for each live executor on each pass, right after its count is added. With
  	    	// executors at 10 and 20 records, one pass sends 10 and then 30.
  	    	if ( bReplyStatistics )
  	    		sendStatistics();
          }
        }

        // The sleep also runs on the pass that finds all done, so the method takes at least 500
        // ms.
        try { Thread.sleep(500); } catch (InterruptedException e) { }
      } while(!bAllDone);
	}
	
	/**
	 * A single non-blocking pass, made once per monitor loop, over the run-mode 3 executors that
	 * run alongside the plug-ins.
	 */
	public void monitorSQLExecWithinPlugin() {
      HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
      Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
      Iterator<Map.Entry<String, DMReader>> item = set.iterator();
      while(item.hasNext()) {
          Map.Entry<String, DMReader> entry = item.next();
          IDMPluginExecutor sqlexec = (IDMPluginExecutor)entry.getValue();
          String sqlexecID = entry.getKey();

          if ( sqlexec.getRunMode() == 3 ) 
          {
            // Adds without resetting. It relies on monitorReaderPlugin having reset the count
            // earlier in the same monitor pass, so the total is live readers plus every run-mode 3
            // executor, finished or not.
            DMReader reader = entry.getValue();
            currentReadCount+= reader.getRecordCount();
        
            if ( !pluginSQLExecThreadMap.get(sqlexecID).isAlive() ) 
            {
              if ( reader.getReturnCode() != 0 )
              {
            	  // Ends the JVM with 13 whatever nonzero code the executor reported.
            	  System.exit(13);
              }
            }
          }
        }
	}
	
	/**
	 * Waits, polling every 500 ms, until every run-mode 2 executor thread has ended.
	 * currentReadCount is reset on each pass, like the before-mode monitor.
	 */
	public void monitorSQLExecAfterPlugin() {
      HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
      Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
      boolean bAllDone = true;
      do {
        bAllDone = true;
        currentReadCount = 0;
        Iterator<Map.Entry<String, DMReader>> item = set.iterator();
        while (item.hasNext()) {
          Map.Entry<String, DMReader> entry = item.next();
          IDMPluginExecutor sqlexec = (IDMPluginExecutor) entry.getValue();
          String sqlexecID = entry.getKey();

          if (sqlexec.getRunMode() == 2) {
            if (pluginSQLExecThreadMap.get(sqlexecID).isAlive() == false) {
              DMReader sqlexecutor = entry.getValue();
              // As in before mode, a nonzero return code ends the JVM with that code.
              if (sqlexecutor.getReturnCode() != 0) {
                System.exit(sqlexecutor.getReturnCode());
              }
              continue;
            }

        	bAllDone = false;
            DMReader reader = entry.getValue();
            currentReadCount += reader.getRecordCount();
          	if ( bReplyStatistics )
        		sendStatistics();
          }
        }

        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
      } while (!bAllDone);		
	}
	
	public void runAfterSQLExecutorPlugin() {
	    // Clearing drops the run-mode 3 handles. monitorSQLExecWithinPlugin must not run after
	    // this, and monitorSQLExecAfterPlugin sees only the run-mode 2 threads started below.
	    pluginSQLExecThreadMap.clear();

		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
		Iterator<Map.Entry<String, DMReader>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMReader> entry = item.next();
			IDMPluginExecutor executor = (IDMPluginExecutor)entry.getValue();

			// run mode 2: after the plug-ins
			runDMReaderExecutor(entry.getKey(), executor, 2);
		}		
		
	}
	
	public void runWithinSQLExecutorPlugin() {
	    // Drops the before-mode handles, whose threads have ended once monitorSQLExecBeforePlugin
	    // returned, so the map then holds only run-mode 3 threads.
	    pluginSQLExecThreadMap.clear();

		HashMap<String, DMReader> sqlexecutors = config.getSQLExecutors();
		Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
		Iterator<Map.Entry<String, DMReader>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMReader> entry = item.next();
			IDMPluginExecutor executor = (IDMPluginExecutor)entry.getValue();

			// run mode 3: together with the plug-ins
			runDMReaderExecutor(entry.getKey(), executor, 3);
		}		
		
	}
	
	/**
	 * Joiner threads go into their own map, so isFinished ignores them; monitorJoinerPlugin is
	 * what waits for them.
	 */
	public void runJoinerPlugin() {
		HashMap<String, DMTransformer> joiners = config.getJoiners();
		Set<Map.Entry<String, DMTransformer>> set = joiners.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMTransformer> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunJoiner", new Object[] {entry.getKey()}); //$NON-NLS-1$
			log.info(msg);
			
			DMTransformer transformer = entry.getValue();
			Thread thread = new Thread(transformer);
			thread.setContextClassLoader(transformer.getClass().getClassLoader());
			thread.start();
			//put thread to map
			pluginJoinerThreadMap.put(transformer.getUID(), thread);
		}		
	}
	
	/**
	 * Stored-procedure threads are likewise kept apart in pluginSPThreadMap and are waited on by
	 * monitorStoreProcedurePlugin.
	 */
	public void runStoreProcedurePlugin() {
		HashMap<String, DMTransformer> sprocs = config.getStoreProcedures();
		Set<Map.Entry<String, DMTransformer>> set = sprocs.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMTransformer> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunStoreProcedure", new Object[] {entry.getKey()}); //$NON-NLS-1$
			log.info(msg);
			
			DMTransformer transformer = entry.getValue();
			Thread thread = new Thread(transformer);
			thread.setContextClassLoader(transformer.getClass().getClassLoader());
			thread.start();
			//put thread to map
			pluginSPThreadMap.put(transformer.getUID(), thread);
		}		
	}
	
	/**
	 * Writers start last in runTask, after the readers and transformers whose data they take.
	 */
	public void runWriterPlugin() {
		HashMap<String, DMWriter> writers = config.getWriters();
		Set<Map.Entry<String, DMWriter>> set = writers.entrySet();
		Iterator<Map.Entry<String, DMWriter>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMWriter> entry = item.next();
			String msg = Messages.getString("DMWrapper.Startup.RunWriter", new Object[] {entry.getKey()}); //$NON-NLS-1$
			log.info(msg);

			DMWriter writer = entry.getValue();
			Thread thread = new Thread(writer);
			thread.setContextClassLoader(writer.getClass().getClassLoader());
			thread.start();

			//put thread to map
			pluginThreadMap.put(writer.getUID(), thread);
		}				
	}
	
	/**
	 * Makes fresh thread maps, then starts joiners and stored procedures together. Their monitors
	 * each block until every thread has ended, so readers start only after both groups finish. An
	 * error from either group throws out of here before any reader starts. Run-mode 3 executors
	 * start between the readers and the transformers.
	 */
	public void runTask() throws Exception {
		String msg = Messages.getString("DMWrapper.Startup.RunTask"); //$NON-NLS-1$
		log.info(msg);
		
		pluginThreadMap = new LinkedHashMap<String, Thread>();
		pluginJoinerThreadMap = new LinkedHashMap<String, Thread>();
		pluginSPThreadMap = new LinkedHashMap<String, Thread>();
		
		//run joiner and store procedure
		runJoinerPlugin();
		runStoreProcedurePlugin();
		//monitor joiner and store procedure
		monitorJoinerPlugin();
		monitorStoreProcedurePlugin();
		//run reader, within mode sql executor, transformer and writer
		runReaderPlugin();
    	runWithinSQLExecutorPlugin();
    	runTransformerPlugin();
        runWriterPlugin();
	}
	
	/**
	 * Uses a plain DMConfig and resets DMContext before loading. getConfig then returns null, so
	 * waitRunning, which reaches getConfig through isBreaking, needs loadConfig instead.
	 */
	public void loadConfignForSds(Document document) throws Exception {
		config = new DMConfig();

		DMContext.reset();
		try {
			// A load failure is logged with the configuration's error code and rethrown.
			// loadPlugin runs only when loading succeeded.
			config.loadConfig(document);
			if ( config.getSender() != null ) {
				statSender = config.getSender();
				bReplyStatistics = true;
				taskUID = config.getTaskUID();
				jobUID = config.getJobUID();
				stepUID = config.getStepUID();
			}
		}
		catch(Exception e) {
			String msg = Messages.getString("DMWrapper.LoadingConfigurationFile.Error", new Object[] {Integer.valueOf(config.getErrorCode()), e.getMessage()}); //$NON-NLS-1$
			log.error(msg);

			msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(config.getErrorCode())}); //$NON-NLS-1$
			log.info(msg);
			throw e;
		}
		try {
			config.loadPlugin();
		}
		catch(Exception e) {
			log.error(e.getMessage());
			if ( DEBUG )
			  log.error("", e); //$NON-NLS-1$
			String msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(config.getErrorCode())}); //$NON-NLS-1$
			log.error(msg);
			throw e;
		}		
	}

	
	/**
	 * Uses DMDebugConfig, which getConfig and isBreaking need. Unlike loadConfignForSds, it does
	 * not call DMContext.reset.
	 */
	public void loadConfig(Document document) throws Exception {
		config = new DMDebugConfig();
		try {
			config.loadConfig(document);
			
			// Statistics are sent only when a sender is configured. The task, job and step UIDs
			// are copied here for the packet header.
			if ( config.getSender() != null ) {
				statSender = config.getSender();
				bReplyStatistics = true;
				taskUID = config.getTaskUID();
				jobUID = config.getJobUID();
				stepUID = config.getStepUID();
			}
		}
		catch(Exception e) {
			String msg = Messages.getString("DMWrapper.LoadingConfigurationFile.Error", new Object[] {Integer.valueOf(config.getErrorCode()), e.getMessage()}); //$NON-NLS-1$
			log.error(msg);

			msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(config.getErrorCode())}); //$NON-NLS-1$
			log.info(msg);
			throw e;
		}
		try {
			config.loadPlugin();
		}
		catch(Exception e) {
			log.error(e.getMessage());
			if ( DEBUG )
			  log.error("", e); //$NON-NLS-1$
			String msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(config.getErrorCode())}); //$NON-NLS-1$
			log.error(msg);
			throw e;
		}		
	}
	
	/**
	 * A reader exception here ends the JVM with code 8 instead of being thrown. initPlugin logs
	 * the same code for readers but rethrows.
	 */
	public void initSQLExecutorPlugin() {
        try {
            config.initializeSQLExecutorPlugin();
          }
          catch(DMReaderException e) {
            log.error(e.getMessage());
            if ( DEBUG )
              log.error("", e); //$NON-NLS-1$
            String msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(8)}); //$NON-NLS-1$
            log.error(msg);
            System.exit(8);
          }		
	}
	
	/**
	 * Each stage has its own try, and the exit code it logs tells them apart: 8 for readers, 9 for
	 * joiners, stored procedures and transformers, 10 for writers. Every failure is rethrown after
	 * logging.
	 */
	public void initPlugin() throws Exception {
		try {
			config.initializeReaderPlugin();
		  }
		  catch(DMReaderException e) {
			log.error(e.getMessage());
			if ( DEBUG )
			  log.error("", e); //$NON-NLS-1$
			String msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(8)}); //$NON-NLS-1$
			log.error(msg);
			throw e;
		  }
		
		try {
		    // Joiner, stored-procedure and transformer setup share one try, so a joiner failure
		    // skips the other two.
		    config.initializeJoinerPlugin();
		    config.initializeSPPlugin();
			config.initializeTransformerPlugin();
		  }
		  catch(DMTransformerException e) {
			  if ( DEBUG )
			    log.error(e.getMessage(), e);
		      else
			    log.error(e.getMessage());
			  String msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(9)}); //$NON-NLS-1$
			  log.error(msg);
			  throw e;
		  }		
	  
		try {
			config.initializeWriterPlugin();
		  }
		  catch(DMWriterException e) {
			  log.error(e.getMessage());
			  if ( DEBUG )
			    log.error("", e); //$NON-NLS-1$
			  String msg = Messages.getString("DMWrapper.ExitProgram", new Object[] {Integer.valueOf(10)}); //$NON-NLS-1$
			  log.error(msg);
			  throw e;
		  }
	}	
	
	/**
	 * isFinished is checked first, so a finished task never reaches the queue scan.
	 */
	private boolean isFinishedOrBreaking() throws DMException {
		return isFinished() || isBreaking();
	}
	
	private boolean isBreaking() throws DMException
	{
		boolean breaking = false;
		// Each queue is cast to DMDebugQueue, so every queue in the configuration must be one. The
		// scan stops at the first queue that reports a break.
		for ( DMQueue q : getConfig().getQueues().values()) {
			DMDebugQueue queue = (DMDebugQueue)q;
			if ( queue.isBreak() ) {
				breaking = true;
				break;
			}
		}
		return breaking;
	}
	
	/**
	 * Latch for isFinished: once it becomes true, no thread is checked again, even if new threads
	 * are added later.
	 */
	private boolean finished = false;
	
	/**
	 * True when every thread in pluginThreadMap is dead, which covers readers, transformers and
	 * writers only. An empty map counts as finished.
	 */
	public boolean isFinished() {		
		if ( finished )
			return true;

		boolean ret = true;
		Set<Map.Entry<String, Thread>> threadSet = pluginThreadMap.entrySet();
		Iterator<Map.Entry<String, Thread>> item = threadSet.iterator();
		while(item.hasNext()) {
			Map.Entry<String, Thread> entry = item.next();
			Thread thread = entry.getValue();
			if ( thread.isAlive() ) {
				ret = false;
				break;
			}
		}
		
		finished = ret;
		return finished;
	}
	
	// check reader plugin return code
	private boolean isReaderPluginReturnOK() {
		// Every reader's return code is checked, whether its thread has ended or not.
		HashMap<String, DMReader> readers = config.getReaders();
		Set<Map.Entry<String, DMReader>> setReader = readers.entrySet();
    	Iterator<Map.Entry<String, DMReader>> item = setReader.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMReader> entry = item.next();
    		DMReader reader = entry.getValue();
    		if ( reader.getReturnCode() != 0 ) {
    			return false;
    		}
    	}
    	return true;
	}
	
	// check transformer plugin return code
	private boolean isTransformerPluginReturnOK() {
	    // Only transformers whose thread has ended are checked, so a live transformer with a
	    // nonzero code still counts as OK.
	    HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Map.Entry<String, DMTransformer>> set = transformers.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMTransformer> entry = item.next();
			String transformerID = entry.getKey();

			if ( !pluginThreadMap.get(transformerID).isAlive() ) {
				DMTransformer transformer = entry.getValue();
				if ( transformer.getReturnCode() != 0 ) {
					return false;
				}		
			}
		}
		return true;
	}

	// check writer plugin return code
	private boolean isWriterPluginReturnOK() {
		// Every writer's return code is checked, as for readers.
		HashMap<String, DMWriter> writers = config.getWriters();
    	Set<Map.Entry<String, DMWriter>> setWriter = writers.entrySet();
    	Iterator<Map.Entry<String, DMWriter>> item = setWriter.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMWriter> entry = item.next();
    		DMWriter writer = entry.getValue();
    		if ( writer.getReturnCode() != 0 ) {
    			return false;
    		}
    	}
    	return true;
	}
	
	/**
	 * Each pass makes up to 50 checks 100 ms apart, about 5 s, and then runs the monitors, which
	 * may throw. It repeats until the task finishes or any queue reports a break. A break ends the
	 * wait while plug-in threads may still be running.
	 */
	public void waitRunning() throws Exception
	{
		try {
			boolean running = true;
			// Taken before the loop, so run-mode 2 executors start only when the task finishes
			// during this call. If it had already finished on entry, or the wait ended on a break,
			// they are not started.
			boolean wasFinished = isFinished();
			do {
				// poll up to 50 times, 100 ms apart, until finished or a queue breaks
				for ( int i=0; i<50; i++) {
					if ( isFinishedOrBreaking() ) {
						running = false;
						break;
					}
					Thread.sleep(100);
				}
				// The monitors run once more even after the loop has decided to stop, so a plug-in
				// that failed near the end still throws.
				monitorWriterPlugin();
				monitorTransformerPlugin();
				monitorReaderPlugin();
				monitorQueueProfiling();
		        // Clears pluginSQLExecThreadMap and starts every run-mode 2 executor, once, when
		        // the task has finished.
		        if ( !running && !wasFinished && isFinished() )
		            runAfterSQLExecutorPlugin();
				
			}while(running);
		}
		catch(Exception e) {
			log.warn( Messages.getString("DMWrapper.Monitor.Error", new Object[] {e.getMessage()})); //$NON-NLS-1$
			throw e;
		}		
	}
	
	/**
	 * Loops until the task finishes. Each pass refreshes counts, checks for plug-in errors, and
	 * sends statistics if enabled. Once finished, it runs the after-mode executors, logs profiling
	 * and times, then checks return codes. Any exception, including the return-code ones, is
	 * logged, printed and rethrown.
	 */
	public void monitor() throws Exception {
		try {
		    while(true) {
		    	monitorWriterPlugin();
				monitorTransformerPlugin();
		    	monitorReaderPlugin();
		    	monitorSQLExecWithinPlugin();
		    	monitorQueueProfiling();
		    	
		    	if ( bReplyStatistics )
		    		sendStatistics();
		    	
				try {
					// Up to five 1 s sleeps, leaving early once finished. If not finished,
					// continue starts another pass, so monitoring and statistics happen about
					// every 5 s.
					for ( int i=0; i<5; i++) {
						Thread.sleep(1000);
						if ( isFinished() )
							break;
					}
					if ( isFinished() == false )
						continue;
				}
				catch(InterruptedException e) {
					log.warn( Messages.getString("DMWrapper.Monitor.Error", new Object[] {e.getMessage()})); //$NON-NLS-1$
					e.printStackTrace();
					throw e;
				}
		        // Runs only once the task has finished. It starts the run-mode 2 executors and
		        // blocks until they end, and a nonzero code there ends the JVM.
		        runAfterSQLExecutorPlugin();
				monitorSQLExecAfterPlugin();
		    	
				// Taken after the after-mode executors finish, so the logged end time includes
				// them.
				dmTaskEndTime = System.currentTimeMillis();
				
				//================ print profiling ===============
				printQueueProfiling();
				printReaderProcessTime();
				printTransformerProcessTime();
				printWriterProcessTime();
				//================ print profiling ===============

				//print statistics
				String t1 = Messages.getString("DMWrapper.Monitor.TaskStartTime", new Object[] {(new Date(dmTaskStartTime)).toString()}); //$NON-NLS-1$
			    String t2 = Messages.getString("DMWrapper.Monitor.TaskEndTime", new Object[] {(new Date(dmTaskEndTime)).toString()}); //$NON-NLS-1$
			    log.info(t1);
			    log.info(t2);

				//return code = 13: reader plugin return error
				if ( isReaderPluginReturnOK() == false )
				{
					// The checks run in the order reader, transformer, writer, and the first
					// failure throws a RuntimeException whose message names an exit code. This
					// method sets no exit code itself; the outer catch logs and rethrows.
					log.info("Reader plugin error, program exit code=13");
					throw new RuntimeException("Reader plugin error, program exit code=13");
				}
				//return code = 9: transformer plugin return error
				if ( isTransformerPluginReturnOK() == false )
				{
					log.info("Transformer plugin error, program exit code=9");
				    throw new RuntimeException("Transformer plugin error, program exit code=9");
				}
				//return code = 15: writer plugin return error
				if ( isWriterPluginReturnOK() == false )
				{
					log.info("Writer plugin error, program exit code=15");
				    throw new RuntimeException("Writer plugin error, program exit code=15");
				}
				
		        break;
		    }
		}
		catch(Exception e) {
			log.warn( Messages.getString("DMWrapper.Monitor.Error", new Object[] {e.getMessage()})); //$NON-NLS-1$
			e.printStackTrace();
			throw e;
		}		

	}
	
	/**
	 * Calls interrupt on readers, joiners, transformers and writers, in that order. Stored
	 * procedures and SQL executors are not included.
	 */
	public void uninitializePlugin() {
        log.info("Call plug-in's uninitialize method.");

		HashMap<String, DMReader> readers = config.getReaders();
		
		Set<Map.Entry<String, DMReader>> readerSet = readers.entrySet();
    	Iterator<Map.Entry<String, DMReader>> item = readerSet.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMReader> entry = item.next();
    		DMReader reader = entry.getValue();
    		reader.interrupt();
    	}
		
		 
    	HashMap<String, DMTransformer> joiners = config.getJoiners();
		Set<Map.Entry<String, DMTransformer>> joinerSet = joiners.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> joinerItem = joinerSet.iterator();
		while (joinerItem.hasNext()) {
			Map.Entry<String, DMTransformer> entry = joinerItem.next();
			DMTransformer joiner = entry.getValue();
			joiner.interrupt();
		}
    	
		
	    HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Map.Entry<String, DMTransformer>> transformerSet = transformers.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> transformerItem = transformerSet.iterator();
		while(transformerItem.hasNext()) {
			Map.Entry<String, DMTransformer> entry = transformerItem.next();
			DMTransformer transformer = entry.getValue();
			transformer.interrupt();
		}
		
		HashMap<String, DMWriter> writers = config.getWriters();
    	Set<Map.Entry<String, DMWriter>> writerSet = writers.entrySet();
    	Iterator<Map.Entry<String, DMWriter>> writerItem = writerSet.iterator();
    	while(writerItem.hasNext()) {
    		Map.Entry<String, DMWriter> entry = writerItem.next();
    		DMWriter writer = entry.getValue();
    		writer.interrupt();
    	}		
		
	}
	
	/**
	 * Builds the packet by hand. read and insert come from the per-pass sums currentReadCount and
	 * currentWriteCount. update, delete and the three error counts come straight from DMContext.
	 */
	private void sendStatistics() {
		if ( bReplyStatistics == false )
			return;

    	StringBuffer sbuf = new StringBuffer();
    	sbuf.append("<jcs method=\"setrecord\">").append("\n");
    	sbuf.append("<statistic taskuid=\"");
    	sbuf.append(taskUID);
    	sbuf.append("\" stepuid=\"");
    	sbuf.append(stepUID);
    	sbuf.append("\" jobuid=\"");
    	sbuf.append(jobUID);
    	sbuf.append("\"/>").append("\n");
    	// read
    	sbuf.append("<prop name=\"read\" value=\"").append(currentReadCount).append("\"/>").append("\n");
    	// insert
    	sbuf.append("<prop name=\"insert\" value=\"").append(currentWriteCount).append("\"/>").append("\n");
    	// update
    	sbuf.append("<prop name=\"update\" value=\"").append(DMContext.record_update).append("\"/>").append("\n");
    	// delete
    	sbuf.append("<prop name=\"delete\" value=\"").append(DMContext.record_delete).append("\"/>").append("\n");
    	// error 1
    	sbuf.append("<prop name=\"error1\" value=\"").append(DMContext.record_error1).append("\"/>").append("\n");
    	// error 2
    	sbuf.append("<prop name=\"error2\" value=\"").append(DMContext.record_error2).append("\"/>").append("\n");
    	// error 3
    	sbuf.append("<prop name=\"error3\" value=\"").append(DMContext.record_error3).append("\"/>").append("\n");
    	
    	sbuf.append("</jcs>").append("\n");
        
    	// Send failures are swallowed, so a failing sender does not break the polling loops that
    	// call this.
    	try {
            statSender.send(new DMPacket(sbuf.toString()));		
    	}
    	catch(Exception e) {}    	
	}
	
	/**
	 * Reads every count straight from DMContext, including read and insert, not the per-pass sums
	 * that sendStatistics sends.
	 */
	public String getRecordInformation() {
    	StringBuffer sbuf = new StringBuffer();
    	sbuf.append("*****<record information>*****\n");
    	sbuf.append("<record>\n");
    	sbuf.append("<read>"+DMContext.record_read+"</read>\n");
    	sbuf.append("<insert>"+DMContext.record_insert+"</insert>\n");
    	sbuf.append("<update>"+DMContext.record_update+"</update>\n");
    	sbuf.append("<delete>"+DMContext.record_delete+"</delete>\n");
    	sbuf.append("<error1>"+DMContext.record_error1+"</error1>\n");
    	sbuf.append("<error2>"+DMContext.record_error2+"</error2>\n");
    	sbuf.append("<error3>"+DMContext.record_error3+"</error3>\n");
    	return sbuf.toString();		
	}
	
	/**
	 * Same DMContext counts as getRecordInformation, written to standard output. System.out is
	 * flushed before the print.
	 */
	public void printRecordInformation() {
    	StringBuffer sbuf = new StringBuffer();
    	sbuf.append("*****<record information>*****\n");
    	sbuf.append("<record>\n");
    	sbuf.append("<read>"+DMContext.record_read+"</read>\n");
    	sbuf.append("<insert>"+DMContext.record_insert+"</insert>\n");
    	sbuf.append("<update>"+DMContext.record_update+"</update>\n");
    	sbuf.append("<delete>"+DMContext.record_delete+"</delete>\n");
    	sbuf.append("<error1>"+DMContext.record_error1+"</error1>\n");
    	sbuf.append("<error2>"+DMContext.record_error2+"</error2>\n");
    	sbuf.append("<error3>"+DMContext.record_error3+"</error3>\n");
    	sbuf.append("</record>\n");
    	System.out.flush();
    	System.out.print(sbuf.toString());
	}
	
	/**
	 * One non-blocking pass over the readers. It throws if a finished reader reports an error, and
	 * otherwise rebuilds currentReadCount.
	 */
	public void monitorReaderPlugin() throws DMReaderException {
    	HashMap<String, DMReader> readers = config.getReaders();
    	Set<Map.Entry<String, DMReader>> set = readers.entrySet();
    	// Reset, then only live readers are summed, so a reader drops out of the total once it
    	// finishes. For example, readers at 100 and 50 records give 150, and after the first ends
    	// the total is 50.
    	currentReadCount = 0;
    	
    	Iterator<Map.Entry<String, DMReader>> item = set.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMReader> entry = item.next();
    		String readerID = entry.getKey();

    		// A dead reader with an error throws DMReaderException wrapping that error. A dead
    		// reader without one is skipped.
    		if ( !pluginThreadMap.get(readerID).isAlive() ) {
    			DMReader reader = entry.getValue();
    			if ( reader.getError() != null ) {
        			throw new DMReaderException("Reader plugin error: "+reader.getErrorText(), reader.getError()); //$NON-NLS-1$
    			}
    			continue;
    		}
    		
    		DMReader reader = entry.getValue();
    		currentReadCount+= reader.getRecordCount();
    		
    		if ( PROFILE ) {
    			String msg = Messages.getString("DMWrapper.Monitor.ReaderProcess", new Object[] {readerID, Long.valueOf(reader.getRecordCount())}); //$NON-NLS-1$
    			log.info(msg);
    		}
    	}		
	}
	
	/**
	 * Keeps no count, unlike the reader and writer passes. It only raises errors from finished
	 * transformers and, with PROFILE, logs live counts.
	 */
	public void monitorTransformerPlugin() throws DMTransformerException {
    	HashMap<String, DMTransformer> transformers = config.getTransformers();
		Set<Map.Entry<String, DMTransformer>> set = transformers.entrySet();
		Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMTransformer> entry = item.next();
			String transformerID = entry.getKey();

			if ( !pluginThreadMap.get(transformerID).isAlive() ) {
    			DMTransformer transformer = entry.getValue();
    			if ( transformer.getError() != null ) {
        			throw new DMTransformerException("Transformer plugin error: "+transformer.getErrorText(), transformer.getError()); //$NON-NLS-1$
    			}
				continue;
			}
			
    		if ( PROFILE ) {
    			DMTransformer transformer = entry.getValue();
    			String msg = Messages.getString("DMWrapper.Monitor.TransformerProcess", new Object[] {transformerID, Long.valueOf(transformer.getRecordCount())}); //$NON-NLS-1$
    			log.info(msg);
    		}
		}
	}
	
    /**
     * Blocks until every joiner thread has ended, rescanning all joiners 100 ms apart. The first
     * finished joiner found with an error throws at once.
     */
    public void monitorJoinerPlugin() throws DMTransformerException {
        HashMap<String, DMTransformer> joiners = config.getJoiners();
        Set<Map.Entry<String, DMTransformer>> set = joiners.entrySet();
        boolean bAllDone = true;
        do {
          bAllDone = true;
        Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
        while(item.hasNext()) {
          Map.Entry<String, DMTransformer> entry = item.next();
          String transformerID = entry.getKey();
  
          if ( !pluginJoinerThreadMap.get(transformerID).isAlive() ) {
            DMTransformer joiner = entry.getValue();
            if ( joiner.getError() != null ) {
                throw new DMTransformerException("Joiner plugin error:"+joiner.getErrorText(), joiner.getError()); //$NON-NLS-1$
            }
            continue;
          }
            bAllDone = false;
            if ( PROFILE ) {
              DMTransformer joiner = entry.getValue();
              String msg = Messages.getString("DMWrapper.Monitor.JoinerProcess", new Object[] {transformerID, Long.valueOf(joiner.getRecordCount())}); //$NON-NLS-1$
              log.info(msg);
            }
          }
          // Sleeps only while something is still running, so it returns as soon as a pass finds
          // all done. An empty joiner map returns after one pass.
          if ( bAllDone == false )
          {
              try{ Thread.sleep(100); } catch (InterruptedException e) { }
          }
        }while(bAllDone == false);
    }
	
	/**
	 * Same blocking wait as monitorJoinerPlugin, for stored procedures. Its profiling line reuses
	 * the joiner message key.
	 */
	public void monitorStoreProcedurePlugin() throws DMTransformerException {
        HashMap<String, DMTransformer> sprocs = config.getStoreProcedures();
        Set<Map.Entry<String, DMTransformer>> set = sprocs.entrySet();
        boolean bAllDone = true;
        do {
          bAllDone = true;
        Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
        while(item.hasNext()) {
          Map.Entry<String, DMTransformer> entry = item.next();
          String transformerID = entry.getKey();
  
          if ( !pluginSPThreadMap.get(transformerID).isAlive() ) {
            DMTransformer joiner = entry.getValue();
            if ( joiner.getError() != null ) {
                throw new DMTransformerException("Stored Procedure plugin error: "+joiner.getErrorText(), joiner.getError()); //$NON-NLS-1$
            }
            continue;
          }
            bAllDone = false;
            if ( PROFILE ) {
              DMTransformer joiner = entry.getValue();
              String msg = Messages.getString("DMWrapper.Monitor.JoinerProcess", new Object[] {transformerID, Long.valueOf(joiner.getRecordCount())}); //$NON-NLS-1$
              log.info(msg);
            }
          }
          if ( bAllDone == false )
          {
              try{ Thread.sleep(100); } catch (InterruptedException e) { }
          }
        }while(bAllDone == false);
	}
	
	/**
	 * Throws an unchecked RuntimeException on writer error, so no throws clause names it.
	 * waitRunning and monitor catch Exception, log it and rethrow it.
	 */
	public void monitorWriterPlugin() {
    	HashMap<String, DMWriter> writers = config.getWriters();
    	Set<Map.Entry<String, DMWriter>> set = writers.entrySet();
    	// Same reset-then-sum rule as for readers: only writers still running add to the total.
    	currentWriteCount = 0;
    	
    	Iterator<Map.Entry<String, DMWriter>> item = set.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMWriter> entry = item.next();
    		String writerID = entry.getKey();

    		if ( !pluginThreadMap.get(writerID).isAlive() ) {
    			DMWriter writer = entry.getValue();
    			if ( writer.getError() != null )
    			{
        			throw new RuntimeException("Writer plugin error: "+writer.getErrorText(), writer.getError()); //$NON-NLS-1$
    			}
    			continue;
    		}
    		
    		DMWriter writer = entry.getValue();
    		currentWriteCount+= writer.getRecordCount();
    		
    		if ( PROFILE ) {
    			String msg = Messages.getString("DMWrapper.Monitor.WriterProcess", new Object[] {writerID, Long.valueOf(writer.getRecordCount())}); //$NON-NLS-1$
    			log.info(msg);
    		}
		}		
	}
	
	/**
	 * Logs only when PROFILE is set: each queue's wait time at both ends and its current object
	 * count.
	 */
	public void monitorQueueProfiling() {
		if ( PROFILE ) {
	    	HashMap<String, DMQueue> queues = config.getQueues();
	    	Set<Map.Entry<String, DMQueue>> set = queues.entrySet();
	    	Iterator<Map.Entry<String, DMQueue>> item = set.iterator();
	    	while(item.hasNext()) {
	    		Map.Entry<String, DMQueue> entry = item.next();
	    		String queueID = entry.getKey();
	    		DMQueue queue = entry.getValue();
	    		String msg = MessageFormat.format(Messages.getString("DMWrapper.Monitor.QueueStatus"), new Object[] {queueID, Long.valueOf(queue.getLeftEndWaitTime()), Long.valueOf(queue.getRightEndWaitTime()), Integer.valueOf(queue.getObjectInQueue())}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    		log.info(msg);
	    	}		
		}
		return;
	}
	
	/**
	 * Logs unconditionally, once at the end of monitor, with the wait times at both ends but no
	 * object count.
	 */
	public void printQueueProfiling() {
    	HashMap<String, DMQueue> queues = config.getQueues();
    	Set<Map.Entry<String, DMQueue>> set = queues.entrySet();
    	Iterator<Map.Entry<String, DMQueue>> item = set.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMQueue> entry = item.next();
    		String queueID = entry.getKey();
    		DMQueue queue = entry.getValue();

    		String msg = MessageFormat.format(Messages.getString("DMWrapper.Monitor.QueueProfile"), new Object[] {queueID, Long.valueOf(queue.getLeftEndWaitTime()), Long.valueOf(queue.getRightEndWaitTime())}); //$NON-NLS-1$
    		log.info(msg);
    	}		
	}
	
	/**
	 * Logs whatever text each reader's getProcessTime returns. It is called once at the end of
	 * monitor.
	 */
	private void printReaderProcessTime() {
		HashMap<String, DMReader> readers = config.getReaders();
    	Set<Map.Entry<String, DMReader>> set = readers.entrySet();
    	Iterator<Map.Entry<String, DMReader>> item = set.iterator();
    	while(item.hasNext()) {
    		Map.Entry<String, DMReader> entry = item.next();
    		DMReader reader = entry.getValue();
    		log.info(reader.getProcessTime());
    	}
	}
	
	/**
	 * Same as the reader version, for each configured transformer.
	 */
	public void printTransformerProcessTime() {
	    HashMap<String, DMTransformer> transformers = config.getTransformers();
	    Set<Map.Entry<String, DMTransformer>> set = transformers.entrySet();
	    Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
		while(item.hasNext()) {
			Map.Entry<String, DMTransformer> entry = item.next();
			DMTransformer transformer = entry.getValue();
			log.info(transformer.getProcessTime());
		}
	}
	
	/**
	 * Same as the reader version, for each configured writer.
	 */
	private void printWriterProcessTime() {
	      HashMap<String, DMWriter> writers = config.getWriters();
	      Set<Map.Entry<String, DMWriter>> set = writers.entrySet();
	      Iterator<Map.Entry<String, DMWriter>> item = set.iterator();
	      while(item.hasNext()) 
	      {
	          Map.Entry<String, DMWriter> entry = item.next();
              DMWriter writer = entry.getValue();
              log.info(writer.getProcessTime());
	      }
	}
}
