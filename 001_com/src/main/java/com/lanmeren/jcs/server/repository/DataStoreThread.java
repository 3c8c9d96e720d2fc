/*
 * Keeps the in-memory DataStoreSingleton caches in step with the database by polling a change
 * queue table on a background thread. Its first cycle empties primaryjcsqueue and loads
 * everything. Each later cycle reads the queued change rows (operation, table, object id, stamp)
 * and turns them into per-table flags and uid lists. It then deletes the rows it handled and,
 * after closing the connection, reloads only the affected caches and wakes task dependencies. The
 * static uid collections are cleared at the start of every scan and read by the reload stage of
 * the same cycle, while suspension, license validity and database reachability gate each cycle.
 */
package com.lanmeren.jcs.server.repository;

import com.lanmeren.jcs.server.dispatcher.JobDispatcherServiceMessage;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.worker.ResourceManager;
import com.lanmeren.jcs.server.worker.TaskQueueManager;
import com.lanmeren.license.licensing.LicenseManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Meant to run on its own thread; run loops until SystemContext.running turns false or the sleep
 * between cycles is interrupted.
 */
public class DataStoreThread
  implements Runnable
{
  /**
   * True while the loop idles because SystemContext.suspended is set; read through isPaused.
   */
  private boolean paused = false;
  /**
   * Selects a full load instead of an incremental scan; cleared when the first cycle ends and set
   * again by resetInitialization.
   */
  private boolean firstRun = true;
  /**
   * Seconds slept between cycles; fixed at 5 here, so a cycle starts about every 5 seconds plus
   * the time its own work takes.
   */
  private int pollIntervalSeconds = 5;
  
  /**
   * Table names matched case-insensitively against the optable column of primaryjcsqueue.
   */
  private static final String frequencyTable = "frequency";
  private static final String frequencyListTable = "frequencylist";
  private static final String jobTable = "job";
  private static final String jobFlowTable = "jobflow";
  private static final String jobDagTable = "jobdag";
  private static final String jobCategoryTable = "jobcategory";
  private static final String busEntityTable = "busentity";
  private static final String busEntityCategoryTable = "busentitycategory";
  private static final String jcsAgentTable = "jcsagent";
  private static final String monitorConfigTable = "monitorconfig";
  private static final String jobStepTable = "jobstep";
  private static final String jcsVirtualAgentTable = "jcsvirtualagent";
  private static final String jcsVirtualAgentListTable = "jcsvirtualagentlist";
  private static final String jobFlowMapTable = "jobflowmap";
  private static final String jobFlowMaskTable = "jobflowmask";
  private static final String jobDagMapTable = "jobdagmap";
  private static final String jobDagMaskTable = "jobdagmask";
  private static final String domainVariableTable = "domainvariable";
  private static final String domainResourceTable = "domainresource";
  private static final String taskTable = "task";
  private static final String objectAliasTable = "objectalias";
  private static final String pluginLicenseTable = "pluginlicense";
  private static final String mutexTable = "mutex";
  private static final String mutexJobTable = "mutexjob";
  private static final String taskDependencyRuleTable = "taskdependencyrule";
  private static final String jobTxDateTable = "jobtxdate";
  
  /**
   * Object ids collected from queue rows, one list per table and operation; static, so shared by
   * every instance, and cleared before each scan. A contains check keeps each list free of
   * duplicates within a cycle.
   */
  private static List busEntityInsertUids = new ArrayList();
  private static List busEntityUpdateUids = new ArrayList();
  private static List busEntityDeleteUids = new ArrayList();
  private static List jobCategoryInsertUids = new ArrayList();
  private static List jobCategoryUpdateUids = new ArrayList();
  private static List jobCategoryDeleteUids = new ArrayList();
  private static List jobInsertUids = new ArrayList();
  private static List jobUpdateUids = new ArrayList();
  private static List jobDeleteUids = new ArrayList();
  private static List mutexInsertUids = new ArrayList();
  private static List mutexUpdateUids = new ArrayList();
  private static List mutexDeleteUids = new ArrayList();
  /**
   * Ids from dependency rule updates and job transaction date changes; jobTxDateUids also receives
   * the job uids returned by the dependency wakeup below.
   */
  private static Set taskRuleUids = new HashSet();
  private static Set jobTxDateUids = new HashSet();
  
  /**
   * Created lazily on the first cycle and reused afterwards, with its connection opened and closed
   * again on every cycle.
   */
  private JDBCAccess dataAccess;

  public void run()
  {
    // Counts non-suspended cycles; drives the 12-cycle console queue cleanup and the 6-cycle
    // variable delta reload.
    int cleanupTick = 0;  // counter for periodic operations
    
    // Blocks until a pooled connection works; true only if standbydisqueue could be queried, which
    // later allows that table to be truncated.
    boolean standbyDisCheckDone = waitForDatabase();
    
    while (SystemContext.running)
    {
      // While suspended, no scan happens and cleanupTick does not advance; the loop just re-checks
      // every second.
      if (SystemContext.suspended)  
      {
        paused = true;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          ; // ignore
        }
        continue;  
      }
      paused = false;
      cleanupTick++;
      
      // One flag per cache group; the scan sets them and the reload stage reads them to choose
      // which loaders to call.
      ResultSet rs = null;
      boolean frequency = false;
      boolean frequencyList = false;
      boolean job = false;
      boolean jobFlow = false;
      boolean jobDag = false;
      boolean jobCategory = false;
      boolean jcsAgent = false;
      boolean monitorConfig = false;
      boolean jobStep = false;
      boolean virtualAgent = false;
      boolean jobFlowMap = false;
      boolean jobFlowMask = false;
      boolean jobDagMap = false;
      boolean jobDagMask = false;
      boolean domainVariable = false;
      boolean domainResource = false;
      boolean objectAlias = false;
      boolean pluginLicense = false;
      boolean mutex = false;
      boolean mutexJob = false;
      boolean taskRule = false;
      boolean jobTxDate = false;
      boolean task = false;
      // Connection settings come from the POSTGRESQL_* properties, and the password passes through
      // decryptPassword before it is stored.
      if(dataAccess == null) {
    	  dataAccess = new JDBCPostgreSQL();
    	  dataAccess.setDataSourceName("datastore");
    	  HashMap dbParams = new HashMap();
          String password;
          dbParams.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_DRIVERNAME"));
          dbParams.put("DBURL", PropertyReader.getProperty("POSTGRESQL_DBURL"));
          dbParams.put("USERNAME", PropertyReader.getProperty("POSTGRESQL_USERNAME"));
          password = PropertyReader.getProperty("POSTGRESQL_PASSWORD");
          password = JDBCConnectionFactory.decryptPassword(password,PropertyReader.getProperty("POSTGRESQL_USERNAME"));
          dbParams.put("PASSWORD",password); 
          dataAccess.setConnectionParams(dbParams);
      }
      
      try {
        // Retries every 2 seconds until the license is valid and a connection is up; an interrupt
        // is only logged, so the wait goes on.
        while (!(LicenseManager.valid && dataAccess.ensureConnection(false))) {
          try { Thread.sleep(2000); } catch (InterruptedException ie) { JCSLog.log(2, getClass(), "Interrupted."); }
        }
        // Clearing before the scan keeps ids from a previous cycle out of this cycle's reloads.
        busEntityInsertUids.clear();
        busEntityUpdateUids.clear();
        busEntityDeleteUids.clear();
        jobCategoryInsertUids.clear();
        jobCategoryUpdateUids.clear();
        jobCategoryDeleteUids.clear();
        jobInsertUids.clear();
        jobUpdateUids.clear();
        jobDeleteUids.clear();
        mutexInsertUids.clear();
        mutexUpdateUids.clear();
        mutexDeleteUids.clear();
        taskRuleUids.clear();
        jobTxDateUids.clear();
        // The full load reads the tables themselves, so pending queue rows are emptied first
        // instead of being replayed afterwards.
        if (firstRun) {
          dataAccess.executeUpdate("TRUNCATE TABLE primaryjcsqueue");
          initializeDataStore();
          SystemContext.dataStoreReady = true;
          JCSLog.log(1, getClass(), "DataStore initialize ready");
        } else {
          // Ordering by stamp lets the cap below stop at a stamp boundary and lets a single delete
          // by stamp remove the handled rows.
          String sql = "SELECT optype, optable, objid, stamp FROM primaryjcsqueue ORDER BY stamp";
          rs = dataAccess.executeQuery(sql);
          int count = 0;
          Timestamp latestStamp = null;  // track latest processed timestamp for batch delete
          // At most 8000 rows are handled per cycle, plus any further rows that share the last
          // handled row's stamp. Rows stamped later than the last handled one stay queued for the
          // next cycle.
          while (rs.next()) {
            String opType = rs.getString(1); // I,U,D
            String opTable = rs.getString(2);
            String objId = rs.getString(3);
            Timestamp processedStamp = rs.getTimestamp(4);
            // Example: if rows 8000 to 8003 share one stamp and row 8004 is stamped later, rows
            // 8001 to 8003 are still handled because they match latestStamp, and the loop stops at
            // row 8004.
            if (++count > 8000 && (processedStamp == null || !processedStamp.equals(latestStamp)))
              break;
            // Since rows arrive in stamp order, latestStamp ends up as the stamp of the last
            // handled row.
            if (latestStamp == null)
              latestStamp = processedStamp;
            else if (processedStamp != null && processedStamp.after(latestStamp))
              latestStamp = processedStamp;
            if (opTable.equalsIgnoreCase(frequencyTable)) {
              frequency = true;
            } else if (opTable.equalsIgnoreCase(frequencyListTable)) {
              frequencyList = true;
            } else if (opTable.equalsIgnoreCase(jobTable)) {
              job = true;
              if ("U".equals(opType)) {
                if (!jobUpdateUids.contains(objId))
                  jobUpdateUids.add(objId);
              } else if ("I".equals(opType)) {
                if (!jobInsertUids.contains(objId))
                  jobInsertUids.add(objId);
              } else if ("D".equals(opType)) {
                if (!jobDeleteUids.contains(objId))
                  jobDeleteUids.add(objId);
              }
            } else if (opTable.equalsIgnoreCase(jobFlowTable)) {
              jobFlow = true;
            } else if (opTable.equalsIgnoreCase(jobDagTable)) {
              jobDag = true;
            } else if (opTable.equalsIgnoreCase(jobCategoryTable) || opTable.equalsIgnoreCase(busEntityTable) || opTable.equalsIgnoreCase(busEntityCategoryTable)) {
              jobCategory = true;
              if (opTable.equalsIgnoreCase(jobCategoryTable)) {
                if ("I".equals(opType)) {
                  if (!jobCategoryInsertUids.contains(objId))
                    jobCategoryInsertUids.add(objId);
                } else if ("U".equals(opType)) {
                  if (!jobCategoryUpdateUids.contains(objId))
                    jobCategoryUpdateUids.add(objId);
                } else if ("D".equals(opType)) {
                  if (!jobCategoryDeleteUids.contains(objId))
                    jobCategoryDeleteUids.add(objId);
                }
              } else if (opTable.equalsIgnoreCase(busEntityTable)) {
                if ("I".equals(opType)) {
                  if (!busEntityInsertUids.contains(objId))
                    busEntityInsertUids.add(objId);
                } else if ("U".equals(opType)) {
                  if (!busEntityUpdateUids.contains(objId))
                    busEntityUpdateUids.add(objId);
                } else if ("D".equals(opType)) {
                  if (!busEntityDeleteUids.contains(objId))
                    busEntityDeleteUids.add(objId);
                }
              }
            } else if (opTable.equalsIgnoreCase(jcsAgentTable)) {
              jcsAgent = true;
            } else if (opTable.equalsIgnoreCase(monitorConfigTable)) {
              monitorConfig = true;
            } else if (opTable.equalsIgnoreCase(jobStepTable)) {
              jobStep = true;
            } else if (opTable.equalsIgnoreCase(jcsVirtualAgentTable) || opTable.equalsIgnoreCase(jcsVirtualAgentListTable)) {
              virtualAgent = true;
            } else if (opTable.equalsIgnoreCase(jobFlowMapTable)) {
              jobFlowMap = true;
            } else if (opTable.equalsIgnoreCase(jobFlowMaskTable)) {
              jobFlowMask = true;
            } else if (opTable.equalsIgnoreCase(jobDagMapTable)) {
              jobDagMap = true;
            } else if (opTable.equalsIgnoreCase(jobDagMaskTable)) {
              jobDagMask = true;
            } else if (opTable.equalsIgnoreCase(domainVariableTable)) {
              domainVariable = true;
            } else if (opTable.equalsIgnoreCase(domainResourceTable)) {
              domainResource = true;
            } else if (opTable.equalsIgnoreCase(objectAliasTable)) {
              objectAlias = true;
            } else if (opTable.equalsIgnoreCase(taskTable)) {
              task = true;
            } else if (opTable.equalsIgnoreCase(pluginLicenseTable)) {
              pluginLicense = true;
            } else if (opTable.equalsIgnoreCase(mutexTable) || opTable.equalsIgnoreCase(mutexJobTable)) {
              // mutexJob reloads mutex details for changes to either table, while the mutex flag
              // and the id lists cover the mutex table alone.
              mutexJob = true;
              if (opTable.equalsIgnoreCase(mutexTable)) {
                mutex = true;
                if ("U".equals(opType)) {
                  if (!mutexUpdateUids.contains(objId))
                    mutexUpdateUids.add(objId);
                } else if ("I".equals(opType)) {
                  if (!mutexInsertUids.contains(objId))
                    mutexInsertUids.add(objId);
                } else if ("D".equals(opType)) {
                  if (!mutexDeleteUids.contains(objId))
                    mutexDeleteUids.add(objId);
                }
              }
            } else if (opTable.equalsIgnoreCase(taskDependencyRuleTable)) {
              // Only updates to dependency rules are acted on; inserts and deletes of rules are
              // ignored.
              if ("U".equals(opType)) {
                taskRule = true;
                if (!taskRuleUids.contains(objId))
                  taskRuleUids.add(objId);
              }
            } else if (opTable.equalsIgnoreCase(jobTxDateTable)) {
              // Deletes of transaction dates are ignored; inserts and updates both mark the job
              // for a flag reset and a dependency wakeup.
              if ("I".equals(opType) || "U".equals(opType)) {
                jobTxDate = true;
                if (!jobTxDateUids.contains(objId))
                  jobTxDateUids.add(objId);
              }
            }
          }
          // The result set is closed before the delete runs on the same connection.
          if (rs != null) try { rs.close(); } catch (SQLException se) {};
          // batch delete: remove all processed records by timestamp
          if (latestStamp != null) {
            // Removes every queue row stamped at or before latestStamp in one statement, rather
            // than deleting row by row.
            dataAccess.deleteBefore("DELETE FROM primaryjcsqueue WHERE stamp <= ?", latestStamp);
          }
          // truncate standby queue tables on every scan cycle when the server role is 3
          if (SystemContext.serverRole == 3) {
            if (SystemContext.resetStandbyFreqQueue) {
              dataAccess.executeUpdate("TRUNCATE TABLE standbyfreqqueue");
            }
            JCSLog.print("Clean standbyjcsqueue");
            dataAccess.executeUpdate("TRUNCATE TABLE standbyjcsqueue");
            JCSLog.print("Clean standbytaskqueue");
            dataAccess.executeUpdate("TRUNCATE TABLE standbytaskqueue");
            JCSLog.print("Clean standbyfreqqueue");
            dataAccess.executeUpdate("TRUNCATE TABLE standbyfreqqueue");
            JCSLog.print("Clean standbyoutputqueue");
            dataAccess.executeUpdate("TRUNCATE TABLE standbyoutputqueue");
            // Truncated only when the startup probe of standbydisqueue succeeded.
            if (standbyDisCheckDone) {
              JCSLog.print("Clean standbydisqueue");
              dataAccess.executeUpdate("TRUNCATE TABLE standbydisqueue");
            }
          }
          // every 12th cycle: clean taskconsolequeue entries older than 2 minutes
          if (cleanupTick >= 12) {
            cleanupTick = 0;
            Calendar twoMinutesAgo = Calendar.getInstance();
            twoMinutesAgo.add(Calendar.MINUTE, -2);
            Timestamp cutoff = new Timestamp(twoMinutesAgo.getTimeInMillis());
            dataAccess.deleteBefore("DELETE FROM taskconsolequeue WHERE stamp <= ?", cutoff);
          }
        }
      } catch (SQLException e) {
        JCSLog.log(2, getClass(), "DataStore scan failed: " + e.getMessage());
      } finally {
        // The connection is closed on every cycle, including the first one and failed ones.
        dataAccess.closeConnection();
      }
      // After the full load there is nothing to reload incrementally, and the sleep is skipped, so
      // the first scan follows at once.
      if (firstRun) {
        firstRun = false;
        continue;
      }
      if (frequency) {
        DataStoreSingleton.getInstance().loadFrequencies();
      }
      if (frequencyList) {
        DataStoreSingleton.getInstance().loadFrequencyLists();
      }
      // Deletes are applied before updates and inserts, so an id that was deleted and inserted
      // again within one cycle ends up loaded.
      if (job) {
        DataStoreSingleton ds = DataStoreSingleton.getInstance();
        if (jobDeleteUids.size() > 0) {
          JCSLog.log(4, DataStoreThread.class, "Delete job definition by uid list : " + jobDeleteUids.toString());
          ds.removeJobs(jobDeleteUids);
        }
        if (jobUpdateUids.size() > 0) {
          JCSLog.log(4, DataStoreThread.class, "Update job definition by uid list : " + jobUpdateUids.toString());
          ds.loadJobs(jobUpdateUids);
        }
        if (jobInsertUids.size() > 0) {
          JCSLog.log(4, DataStoreThread.class, "Insert job definition by uid list : " + jobInsertUids.toString());
          ds.loadJobs(jobInsertUids);
        }
      }
      if (jobFlow) {
        DataStoreSingleton.getInstance().loadJobFlows();
      }
      if (jobDag) {
        DataStoreSingleton.getInstance().loadJobDags();
      }
      if (jobCategory) {
        DataStoreSingleton.getInstance().loadJobCategories();
      }
      if (jcsAgent) {
        DataStoreSingleton.getInstance().loadAgents();
      }
      if (monitorConfig) {
        DataStoreSingleton.getInstance().loadResourceMonitorConfig();
      }
      if (jobStep) {
        DataStoreSingleton.getInstance().loadStepStatistics();
      }
      if (virtualAgent) {
        DataStoreSingleton.getInstance().loadVirtualAgents();
      }
      if (jobFlowMap) {
        DataStoreSingleton.getInstance().loadJobFlowMaps();
      }
      if (jobFlowMask) {
        DataStoreSingleton.getInstance().loadJobFlowMasks();
      }
      if (jobDagMap) {
        DataStoreSingleton.getInstance().loadJobDagMaps();
      }
      if (jobDagMask) {
        DataStoreSingleton.getInstance().loadJobDagMasks();
      }
      if (domainVariable) {
        DataStoreSingleton.getInstance().loadDomainVariables();
      }
      if (domainResource) {
        DataStoreSingleton.getInstance().loadDomainResources();
      }
      if (objectAlias) {
        DataStoreSingleton.getInstance().loadObjectAliases();
      }
      if (pluginLicense) {
        DataStoreSingleton.getInstance().loadPluginLicenses();
      }
      if (task) {
        // A change to the task table only calls JobDispatcherServiceMessage.requestStop; no cache
        // is reloaded for it.
        JobDispatcherServiceMessage.requestStop();
      }
      if (mutexJob) {
        DataStoreSingleton.getInstance().loadMutexDetails();
      }
      // Mutex changes go to onDataChange as DELETE, UPDATE and INSERT, in that order, each with
      // its own id list.
      if (mutex) {
        DataStoreSingleton ds = DataStoreSingleton.getInstance();
        String operation = "";
        if (mutexDeleteUids.size() > 0) {
          JCSLog.log(4, DataStoreThread.class, "Delete mutex definition by uid list : " + mutexDeleteUids.toString());
          ds.onDataChange("DELETE", mutexDeleteUids);
        }
        if (mutexUpdateUids.size() > 0) {
          JCSLog.log(4, DataStoreThread.class, "Update mutex definition by uid list : " + mutexUpdateUids.toString());
          ds.onDataChange("UPDATE", mutexUpdateUids);
        }
        if (mutexInsertUids.size() > 0) {
          JCSLog.log(4, DataStoreThread.class, "Insert mutex definition by uid list : " + mutexInsertUids.toString());
          ds.onDataChange("INSERT", mutexInsertUids);
        }
      }
      // Must run before the jobTxDate block: the job uids returned by wakeupDependencySet2 are
      // merged into jobTxDateUids and switch jobTxDate on, so those jobs also get their flags
      // cleared and their dependency map woken.
      if (taskRule) {
        Set dbJobUIDs = TaskQueueManager.getInstance().wakeupDependencySet2(taskRuleUids);
        Iterator iter = dbJobUIDs.iterator();
        while (iter.hasNext()) {
          String dbJobUID = (String)iter.next();
          if (!jobTxDateUids.contains(dbJobUID)) {
            if (!jobTxDate)
              jobTxDate = true;
            jobTxDateUids.add(dbJobUID);
          }
        }
      }
      if (jobTxDate) {
        DataStoreSingleton.getInstance().clearJobFlags(jobTxDateUids);
        TaskQueueManager.getInstance().wakeupDependencyMap(jobTxDateUids);
      }
      // Per-object variable reloads run after the cache reloads above; inserted and updated
      // entities reload their variables, while deleted ones have theirs removed from
      // ResourceManager.
      if (busEntityInsertUids.size() > 0) {
        Iterator iter = busEntityInsertUids.iterator();
        while (iter.hasNext()) {
          String entityUID = (String)iter.next();
          DataStoreSingleton.getInstance().loadBusEntityVariable(entityUID);
        }
      }
      if (busEntityUpdateUids.size() > 0) {
        Iterator iter = busEntityUpdateUids.iterator();
        while (iter.hasNext()) {
          String entityUID = (String)iter.next();
          DataStoreSingleton.getInstance().loadBusEntityVariable(entityUID);
        }
      }
      if (busEntityDeleteUids.size() > 0) {
        Iterator iter = busEntityDeleteUids.iterator();
        while (iter.hasNext()) {
          String entityUID = (String)iter.next();
          ResourceManager.getInstance().removeEntityVars(entityUID);
        }
      }
      // Job categories follow the same pattern: inserted and updated ids reload their variables,
      // and deleted ids drop theirs.
      if (jobCategoryInsertUids.size() > 0) {
        Iterator iter = jobCategoryInsertUids.iterator();
        while (iter.hasNext()) {
          String categoryUID = (String)iter.next();
          DataStoreSingleton.getInstance().loadJobCategoryVariable(categoryUID);
        }
      }
      if (jobCategoryUpdateUids.size() > 0) {
        Iterator iter = jobCategoryUpdateUids.iterator();
        while (iter.hasNext()) {
          String categoryUID = (String)iter.next();
          DataStoreSingleton.getInstance().loadJobCategoryVariable(categoryUID);
        }
      }
      if (jobCategoryDeleteUids.size() > 0) {
        Iterator iter = jobCategoryDeleteUids.iterator();
        while (iter.hasNext()) {
          String categoryUID = (String)iter.next();
          ResourceManager.getInstance().removeCategoryVars(categoryUID);
        }
      }
      // Jobs follow the same pattern: deleted jobs drop their variables, and inserted and updated
      // jobs reload them.
      if (jobDeleteUids.size() > 0) {
        Iterator iter = jobDeleteUids.iterator();
        while (iter.hasNext()) {
          String jobUID = (String)iter.next();
          ResourceManager.getInstance().removeJobVars(jobUID);
        }
      }
      if (jobInsertUids.size() > 0) {
        Iterator iter = jobInsertUids.iterator();
        while (iter.hasNext()) {
          String jobUID = (String)iter.next();
          DataStoreSingleton.getInstance().loadJobVariable(jobUID);
        }
      }
      if (jobUpdateUids.size() > 0) {
        Iterator iter = jobUpdateUids.iterator();
        while (iter.hasNext()) {
          String jobUID = (String)iter.next();
          DataStoreSingleton.getInstance().loadJobVariable(jobUID);
        }
      }
      // Example: at cleanupTick 6 the deltas reload; at cycle 12 the counter was reset to 0 above,
      // which also passes, so the deltas reload about every 30 seconds at the 5-second interval.
      if (cleanupTick % 6 == 0) {
        DataStoreSingleton ds = DataStoreSingleton.getInstance();
        ds.loadBusEntityVariableDeltas();
        ds.loadJobCategoryVariableDeltas();
      }
      	try {
          Thread.sleep(pollIntervalSeconds * 1000);
        } catch (InterruptedException e) {
          // An interrupt during this sleep ends run, unlike the interrupts in the waits above.
          break; // stop polling when interrupted
        }
    } // end while(running)
  }

  /**
   * Full load used on the first cycle and after resetInitialization.
   */
  private void initializeDataStore() {
    DataStoreSingleton.getInstance().loadAll();
  }
  
  /**
   * Loops every 2 seconds until the pool hands out a connected instance, then probes
   * standbydisqueue once. It returns true when the query returns without an exception and false
   * when it throws, and the connection goes back to the pool on both paths.
   */
  private boolean waitForDatabase() {
  	String sql = "SELECT 1 FROM standbydisqueue LIMIT 1";
    while (true) {
      JDBCAccess jdbc = ConnectionPool.getInstance().getConnection(getClass());
      if (jdbc.isConnected()) {
        try {
          jdbc.executeQuery(sql);
          return true;
        } catch (Exception e) {
          return false;
        } finally {
          ConnectionPool.getInstance().releaseConnection(getClass(), jdbc);
        }
      }
      // Reached only when the pooled instance was not connected; it is returned to the pool before
      // the next attempt.
      ConnectionPool.getInstance().releaseConnection(getClass(), jdbc);
      try {
        Thread.sleep(2000);
      } catch (InterruptedException ie) {
        JCSLog.log(2, getClass(), "Interrupted.");
      }
    }
  }
  
  public boolean isPaused() {
	    return paused;
  }
  /**
   * Makes the next cycle empty primaryjcsqueue and run a full load again instead of an incremental
   * scan.
   */
  public void resetInitialization() {
    firstRun = true;
  }
  
}
