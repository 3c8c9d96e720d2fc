/*
 * Records the progress of the scheduled cache job as one marker word in the file schedule.status
 * under the JCS_SERVER_BIN_PATH directory. Each mark method overwrites the file with its marker,
 * clearStatus removes it, and readStatus maps the first line back to one of the int constants. A
 * missing, empty or unrecognised file reads as STATUS_SCHEDULE_START. The directory is resolved
 * once when the class is initialised, so PropertyReader must already know its file by then.
 */
package com.lanmeren.jcs.server.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 定时缓存的状态记录工具类，利用一个状态文件（schedule.status）保存缓存服务的状态.
 */
public class ScheduleStatusUtil {
    /**
     * 定时开始状态
     */
    public static final int STATUS_SCHEDULE_START = 1;

    /**
     * 定时结束状态
     */
    public static final int STATUS_SCHEDULE_DONE = 2;

    /**
     * 合并开始状态
     */
    public static final int STATUS_MERGE_START = 3;

    /**
     * 合并结束状态
     */
    public static final int STATUS_MERGE_DONE = 4;

    /**
     * Truncate开始状态
     */
    public static final int STATUS_TRUNCATE_START = 5;

    /**
     * Exact file contents for each state; readStatus compares the first line with these, so
     * changing one makes existing files read as STATUS_SCHEDULE_START.
     */
    private static final String scheduleStartMarker = "schedule_start";

    private static final String scheduleDoneMarker = "schedule_done";

    private static final String mergeStartMarker = "merge_start";

    private static final String mergeDoneMarker = "merge_done";

    private static final String truncateStartMarker = "truncate_start";

    private static String binPath;

    static {
        // This block must stay above statusFilePath: static initialisers run in text order, and
        // below it the path would be built as null/schedule.status. If the lookup returns empty,
        // the file lands at the root, e.g. /schedule.status.
        binPath =
            PropertyReader
                .getProperty("JCS_SERVER_BIN_PATH");
    }

    /**
     * 状态文件路径
     */
    private static String statusFilePath =
        binPath + File.separator + "schedule.status";

    /**
     * 标识定时开始状态
     */
    public static void markScheduleStart() {
        writeStatus(scheduleStartMarker);
    }

    /**
     * 标识定时结束状态
     */
    public static void markScheduleDone() {
        writeStatus(scheduleDoneMarker);
    }

    /**
     * 标识合并开始状态
     */
    public static void markMergeStart() {
        writeStatus(mergeStartMarker);
    }

    /**
     * 标识合并结束状态
     */
    public static void markMergeDone() {
        writeStatus(mergeDoneMarker);
    }

    /**
     * 标识Truncate开始状态
     */
    public static void markTruncateStart() {
        writeStatus(truncateStartMarker);
    }

    /**
     * 写出状态信息
     * 
     * @param status   要写出的状态信息
     */
    private static void writeStatus(String status) {
        // Deleting and then writing leaves exactly one marker, with no line break, in the file;
        // the delete result is not checked and write errors are only printed, so callers cannot
        // tell that a mark failed.
        File statusFile = new File(statusFilePath);
        if (statusFile.exists())
            statusFile.delete();

        FileWriter fw = null;
        try {
            fw = new FileWriter(statusFile);
            fw.write(status);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	try {
        		if(fw!=null) {
        			fw.close();
        		}
        	}catch(IOException ioe) {}
        }
    }

    /**
     * 清除状态信息
     */
    public static void clearStatus() {
        // Afterwards readStatus returns STATUS_SCHEDULE_START.
        File statusFile = new File(statusFilePath);
        if (statusFile.exists())
            statusFile.delete();
    }

    /**
     * 读取状态信息
     * 
     * @return   返回状态记录文件的状态
     */
    public static int readStatus() {
        File statusFile = new File(statusFilePath);
        if (!statusFile.exists())
            return STATUS_SCHEDULE_START;

        int status = STATUS_SCHEDULE_START;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statusFile));
            // Only the first line counts; an empty file gives null, which matches no marker, so it
            // keeps the default STATUS_SCHEDULE_START, as does any unknown text.
            String line = reader.readLine();
            if (scheduleStartMarker.equals(line))
                status = STATUS_SCHEDULE_START;
            else if (scheduleDoneMarker.equals(line))
                status = STATUS_SCHEDULE_DONE;
            else if (mergeStartMarker.equals(line))
                status = STATUS_MERGE_START;
            else if (mergeDoneMarker.equals(line))
                status = STATUS_MERGE_DONE;
            else if (truncateStartMarker.equals(line))
                status = STATUS_TRUNCATE_START;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	try{
        		if(reader!=null) {
        			reader.close();
        		}
        	}catch(IOException ioe){
        		ioe.printStackTrace();
        	}
        }

        return status;
    }
}
