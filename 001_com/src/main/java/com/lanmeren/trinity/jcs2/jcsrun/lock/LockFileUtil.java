/*
 * Keeps one small XML file per task under a lock folder, named from the task id plus ".lock".
 * create builds a map of task, job, step, pid and status and passes it through the parser to get
 * XML for write. update reads the file, parses it to a map, merges new entries over it and writes
 * the result back. One fair read-write lock is shared by the methods that touch the disk: read
 * takes the read side, write and delete take the write side, so readers may overlap but never run
 * alongside a write or delete.
 */
package com.lanmeren.trinity.jcs2.jcsrun.lock;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockFileUtil {
    /**
     * Fair mode hands the lock out roughly in arrival order, so a steady flow of readers cannot
     * keep a waiting writer out indefinitely.
     */
    private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock(true);
    private static ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
    private static ReentrantReadWriteLock.WriteLock writeLock = rwl.writeLock();

    private static String AGENT_HOME = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
    /**
     * This one parser instance serves every call; create and update rely on it to turn maps into
     * XML and back.
     */
    private static ParseXMLHandler lockFileParser = new LockFileAttributeParser();

    //constant
    public static String NODE_TASKUID = "taskuid";
    public static String NODE_JOBUID = "jobuid";
    public static String NODE_STEPUID = "stepuid";
    public static String NODE_PID = "pid";
    public static String NODE_STATUS = "status";

    //paths
    public static String LOCKPATH = "";
    public static String extension = ".lock";

    static {
        //init path
        String dest = SystemUtility.putSeperator(AGENT_HOME);
        // LOCKPATH is the configured agent path joined with a "lock" folder, each step passed
        // through SystemUtility.putSeperator; it is computed once when the class loads.
        dest = SystemUtility.putSeperator(dest + "lock");
        LOCKPATH = dest;
    }

  private LockFileUtil() {
  }

  /**
   * Callers pass the bare name and the extension is added here, as in exist, update and write,
   * while read and delete expect the name with ".lock" already on it; for example "T1" maps to
   * LOCKPATH/T1.lock.
   */
  public static File getLockFile(String fileNameWithoutExtension ) {
    String fileName = fileNameWithoutExtension + extension;
    return new File(LOCKPATH, fileName);
  }

  public static boolean exist(String fileNameWithoutExtension) {
    return getLockFile(fileNameWithoutExtension).exists();
  }

  /**
   * Entries in content replace same-named ones already in the file and all others are kept: a file
   * holding status=run and pid=42 merged with {status=end} is written back with status=end and
   * pid=42. A missing file makes read throw, so update never creates one.
   */
  public static void update(String fileNameWithoutExtension, HashMap<String, String> content)
      throws Exception {
    String xmlData = read(fileNameWithoutExtension + extension);
    HashMap<String, String> map = lockFileParser.parseXMLDataToHashMap(xmlData);
    // A null from the parser is treated as an empty file, so only content is written.
    if (map == null) {
      map = new HashMap<>();
    }
    map.putAll(content);
    xmlData = lockFileParser.parseHashMapToXMLString(map);
    write(fileNameWithoutExtension, xmlData);
  }

  public static void create(String taskuid, String jobuid, String stepuid, String pid, String status) {
    HashMap<String, String> map = new HashMap<>();
    map.put(NODE_TASKUID, taskuid);
    map.put(NODE_JOBUID, jobuid);
    map.put(NODE_STEPUID, stepuid);
    map.put(NODE_PID, pid);
    map.put(NODE_STATUS, status);
    // The task id doubles as the file name, and an existing file of that name is replaced, since
    // write truncates it.
    write(taskuid, lockFileParser.parseHashMapToXMLString(map));
  }

  //utilities
  public static boolean write(String taskuid, String xmlData) {
      String filename = taskuid + extension;
      File f = new File(LOCKPATH, filename);
      PrintStream ps = null;
    writeLock.lock();
    try {
        // check lock folder to avoid file not found exception
        File parentDir = f.getParentFile();
        // Recreating a missing lock folder lets the write go on instead of failing; the event is
        // logged at level 3.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
            JCSLog.log(3, LockFileUtil.class, "lock directory is missing [" + filename + "]");
        }

        // PrintStream on a File truncates any existing content and encodes with the platform
        // default charset.
        ps = new PrintStream(f);
        ps.print(xmlData);
        ps.flush();
        return true;
    } catch (FileNotFoundException e) {
            JCSLog.error(LockFileUtil.class, "lock file is not found [" + filename + "]");
        // Failure is reported only through the return value and the error log.
        return false;
    } finally {
        if (ps != null) ps.close();
      writeLock.unlock();
    }
  }

  public static void delete(String filename) {
    File f = new File(LOCKPATH, filename);
    writeLock.lock();
    try {
      // File.delete signals a missing or undeletable file by returning false, which is dropped
      // here, so only exceptions reach the catch and get logged.
      f.delete();
    } catch(Exception e) {
      JCSLog.log(3, LockFileUtil.class
              , "lock file delete error [" + filename + "][" +  e.getClass().getSimpleName() + "]: " + e.getMessage());
      return;
    } finally {
      writeLock.unlock();
    }
  }

  public static String read(String filename) throws FileNotFoundException, IOException {
    File f = new File(LOCKPATH, filename);
    String content = "";
    FileInputStream inStream = null;
    readLock.lock();
    try {
        inStream = new FileInputStream(f);
        // The buffer is sized from available(), the byte count the stream reports as readable
        // without blocking, and the bytes are decoded with the platform default charset.
        int ca = inStream.available();
        byte[] by = new byte[ca];
        inStream.read(by);
        content = new String(by);
    } catch (FileNotFoundException e) {
      JCSLog.log(3, LockFileUtil.class, "lock file is not found [" + filename + "]");
      // Both failures are logged and then rethrown, so update and other callers still see them.
      throw e;
    } catch (IOException e) {
      JCSLog.log(3, LockFileUtil.class
              , "lock file i/o error [" + filename + "][" +  e.getClass().getSimpleName() + "]: " + e.getMessage());
      throw e;
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {

        }
      }
      readLock.unlock();
    }
    return content;
  }

}
