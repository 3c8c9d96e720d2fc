/*
 * Shares dispatcher state between threads through static collections: status codes by key, task
 * maps that storeTaskMap stores and a later takeTaskMap hands out once, a set of active task UIDs,
 * and a stop-request flag. Every method synchronizes on the class, so compound steps such as
 * take-then-remove run as one.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JobDispatcherServiceMessage {

  private static Map taskMaps =
      Collections.synchronizedMap(new HashMap());
  private static Map jobMaps =
      Collections.synchronizedMap(new HashMap());
  private static boolean stopRequested = false;
  private static Map statusByKey =
      Collections.synchronizedMap(new HashMap());
  private static Set activeTaskUids =
      Collections.synchronizedSet(new HashSet());

  private JobDispatcherServiceMessage() {}

  public static synchronized void setStatus(String key, String status) {
    // Cancelling drops the stored status instead of saving "C" and clears the key's TaskContext
    // enabled flag, so TaskContext.isEnabled reverts to true for that key.
    if (StatusCode.JCSStatus.CANCELLED.equals(status)) {
      statusByKey.remove(key);
      TaskContext.removeEnabled(key);
    } else
      statusByKey.put(key, status);
  }

  public static synchronized String getStatus(String key) {
    return (String) statusByKey.get(key);
  }

  public static synchronized String removeStatus(String key) {
    TaskContext.removeEnabled(key);
    return (String) statusByKey.remove(key);
  }

  public static synchronized void requestStop() {
    stopRequested = true;
  }

  public static synchronized boolean isStopRequested() {
    return stopRequested;
  }

  public static synchronized void clearStop() {
    stopRequested = false;
  }

  public static synchronized HashMap takeTaskMap(String taskMapUid) {
    HashMap tmap = (HashMap) taskMaps.get(taskMapUid);
    // The removal makes each stored map retrievable once; a second take with the same key returns
    // null.
    if (tmap != null)
      taskMaps.remove(taskMapUid);
    return tmap;
  }

  public static synchronized void storeTaskMap(HashMap taskMap) {
    // The key joins taskuid, jobuid and either fileresourceuid or, when that is absent, stepuid.
    // For example, T1, J1 and S1 give "T1J1S1", and takeTaskMap must be passed that same
    // concatenation.
    if (null != taskMap.get("fileresourceuid"))
      taskMaps.put((String) taskMap.get("taskuid")
          + (String) taskMap.get("jobuid")
          + (String) taskMap.get("fileresourceuid"), taskMap);
    else
      taskMaps.put((String) taskMap.get("taskuid")
          + (String) taskMap.get("jobuid")
          + (String) taskMap.get("stepuid"), taskMap);
  }

  /** Snapshot copy of the current task UIDs. */
  public static synchronized HashSet getActiveTaskUids() {
    return new HashSet(activeTaskUids);
  }

  /** @return true if added (not already present). */
  public static synchronized boolean addActiveTaskUid(String taskUid) {
    return activeTaskUids.add(taskUid);
  }

  /** @return true if removed (was present). */
  public static synchronized boolean removeActiveTaskUid(String taskUid) {
    return activeTaskUids.remove(taskUid);
  }

}
