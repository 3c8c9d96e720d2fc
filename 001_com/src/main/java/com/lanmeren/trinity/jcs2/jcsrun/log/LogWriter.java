/*
 * Writes lines to daily log files, one kind each for service status, agent activity and errors.
 * Each getter keeps one static writer per kind and replaces it when the day of the month differs
 * from the day it was created, so a new date-stamped file name is used. On every write the folder
 * and file are created if missing, then the text and a line break are either appended or written
 * over the file. Paths are fixed in the constructor from JCS_AGENT_SYSTEM_PATH, or the user's home
 * folder when that is empty, plus a subfolder named "log".
 */
package com.lanmeren.trinity.jcs2.jcsrun.log;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriter {
  private String SubFolderName    = "log";
  private String fileNamePrefix   ;
  private String directoryName    ;
  private String fileName         ;
  private String fileDirectory    ;
  private static LogWriter JCS_Service  ;
  private static LogWriter JCS_Agent      ;
  private static LogWriter JCS_Error    ;
  private int monthDay;

  /**
   * Shared by all writers, unlike monthDay, which each instance sets for itself.
   */
  private static int cleanDay = 0;

  public int getMonthDay(){
    return this.monthDay;
  }

  public static int getCleanDay(){
    return cleanDay;
  }

  public static void setCleanDay(int day){
    cleanDay = day;
  }

  private LogWriter(String logType){
    fileNamePrefix = logType;
    this.initFileDirectoryName();
    this.monthDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
  }

  public static LogWriter getStatusLogWriter(){
    // A writer created on the 9th and requested on the 10th is replaced by a new one whose file
    // name carries the new date.
    if(JCS_Service == null ||
            JCS_Service.getMonthDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
      //needs to create a new logwritter
      JCS_Service = new LogWriter("JCS_Service_");
    }
    return JCS_Service;
  }

  public static LogWriter getActivityLogWriter(){
    if(JCS_Agent == null ||
            JCS_Agent.getMonthDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
      //needs to create a new logwritter
      JCS_Agent = new LogWriter("JCS_Agent_");
    }
    return JCS_Agent;
  }

  public static LogWriter getErrorLogWriter(){
    if(JCS_Error == null ||
            JCS_Error.getMonthDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
      //needs to create a new logwritter
      JCS_Error = new LogWriter("JCS_Error_");
    }
    return JCS_Error;
  }

  private void initFileDirectoryName(){
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String date = sdf.format(cal.getTime());

    // A prefix of "JCS_Agent_" gives JCS_Agent_ followed by the eight-digit yyyyMMdd date and
    // ".log".
    fileName = fileNamePrefix + date + ".log" ;
    directoryName = getLocalFilePath()+getSubDirectory();
    fileDirectory = directoryName+fileName;
  }

  public boolean append(String text){
    return write(text,true);
  }

  public boolean write(String text){
    return  write(text, false);
  }

  public void changeSubFolderName(String folderName){
    SubFolderName = folderName;
  }

  /**
   * Returns only the file name, without its folder, or "" when none is set.
   */
  public String getFullFilePath(){
    if(fileName == null){
      return "";
    }
    return fileName;
  }

  private boolean write(String text,boolean useAppend){
    FileOutputStream fos = null;
    OutputStreamWriter isw = null;
    PrintWriter pw= null;
    // initFile creates the folder and an empty file when missing; its result is not needed,
    // because opening the stream below raises any real error.
    initFile();
    File file = new File (fileDirectory);

    try {
      // With useAppend false the file is truncated first, so write replaces the day's log while
      // append adds to it.
      fos = new FileOutputStream (file, useAppend);
      isw = new OutputStreamWriter(fos);
      pw = new PrintWriter(isw);

      pw.write(text);
      pw.println();

      // This flush encodes the characters into fos inside the try, so a disk error is caught and
      // returned as false rather than swallowed by the closes below.
      isw.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      // Each close is guarded separately so one failure still lets the others run; closing pw also
      // closes isw and fos, so the later closes do nothing.
      try {
        if(pw != null)
                pw.close();
      } catch (Exception e) {

      }
      try{
        if(isw != null)
                isw.close();
      }catch (IOException e) {
      }
      try{
        if(fos != null)
                fos.close();
      } catch (IOException e) {

      }

    }
    return true;
  }

  private void initDirectory(){
    File file;
    file = new File(directoryName);
    if(!file.exists()) {
      file.mkdirs();
    }
  }

  private boolean isDirectoryExist() {
    File file;
    file = new File(directoryName);
    return file.exists();
  }

  private boolean initFile()  {
    File file;
    if(!isDirectoryExist()) {
      initDirectory();
    }
    file = new File(fileDirectory);
    try {
      // createNewFile returns false, not an error, when the file already exists.
      return file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  private String getLocalFilePath(){
    String prefix = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH").length() > 0 ?
            PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH") : System.getProperty("user.home");
    // A separator is added only when the base path does not already end in one: "/opt/agent"
    // becomes "/opt/agent/" on Unix-like systems, while "C:\agent\" is kept as is. The FortifyUtil
    // call returns the same string.
    return (new FortifyUtil()).doSkipFortifyCheck(!prefix.endsWith("\\") && !prefix.endsWith("/")?
    		prefix + getPropertySeperator():prefix );
  }

  private String getSubDirectory(){
    return (SubFolderName + getPropertySeperator());
  }

  private String getPropertySeperator(){
    return System.getProperty("file.separator");
  }
}
