/*
 * Rebuilds the in-memory status table at startup from the lock files left in the lock directory,
 * and clears entries that no longer describe a live run. Each lock file's XML is parsed into
 * properties and its key is rebuilt as taskuid+jobuid+stepuid. A "running" entry is then checked
 * against the operating system process named by its pid. The resulting status goes to
 * StatusThreadMap, and each file whose final status is not "running" is removed from both the lock
 * directory and the cluster cache.
 */
package com.lanmeren.jcs.agent.pifo;

import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.File;
import java.util.List;
import java.util.Map;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import resource.monitor.oshi.ProcUtil;

public class CheckPifoService
{
    private CheckPifoService() {}

    public static void init()
    {
        // create lock directory if not exist
        File fileDir = new File(LockFileUtil.LOCKPATH);

        // Creating the directory first lets the scan below meet an empty directory instead of a
        // missing one.
        if (!fileDir.exists())
        {
            fileDir.mkdirs();
        }

        ParseXMLHandler xmlHandler = new LockFileAttributeParser();

        SystemInfo si = new SystemInfo();
        OperatingSystem os = si.getOperatingSystem();

        String id = "";
        String status = "";
        String pid = "";

        // The kill entry is the subdirectory that LockFileUtil.deleteKill works in, not a lock
        // file, so it is neither parsed nor deleted.
        for (String filename : fileDir.list())
        {
            if (!("kill".equals(filename)))
            {
                // Reset for each file so the finally block decides deletion from this file's
                // status only; an empty file leaves it empty, so the file is deleted.
                status = "";
                try
                {
                    String xmlData = LockFileUtil.read(filename);
                    if (xmlData != null && xmlData.length() > 0)
                    {
                        Map<String, String> prop = xmlHandler.getProp(xmlData);
                        // Same concatenation LockFileUtil.create uses for the file name, so ids
                        // T1, J2, S3 give id T1J2S3, matching T1J2S3.lock.
                        id = prop.get(LockFileUtil.NODE_TASKUID) + prop.get(LockFileUtil.NODE_JOBUID)
                                + prop.get(LockFileUtil.NODE_STEPUID);
                        status = prop.get(LockFileUtil.NODE_STATUS);
                        pid = prop.get(LockFileUtil.NODE_PID);

                        // a running entry is only kept if its process still runs with this id on the command line
                        if ("running".equals(status))
                        {
                            OSProcess ps = os.getProcess(Integer.valueOf(pid));
                            if (ps != null)
                            {
                                List<String> cmds = ProcUtil.getProgramCmdList(ps.getCommandLine());
                                if (cmds.size() > 0 && cmds.contains(id))
                                {
                                    // The file is read again so that a status the running step
                                    // wrote since the first read wins; if that status is no longer
                                    // running, the finally block deletes the file.
                                    xmlData = LockFileUtil.read(filename);
                                    prop = xmlHandler.getProp(xmlData);
                                    status = prop.get(LockFileUtil.NODE_STATUS);
                                }
                                else
                                {
                                    status = "interrupted";
                                }
                            }
                            else
                            {
                                status = "interrupted";
                            }
                        }
                        // A missing status property gives null, which ConcurrentHashMap rejects;
                        // the exception is logged below, and since null is not running the file is
                        // deleted.
                        StatusThreadMap.addStatus(id, status);
                        JCSLog.log(CheckPifoService.class, "Init Pifo [" + filename + " : " + status + "] to StatusMap");
                    }
                }
                catch (Exception e)
                {
                    JCSLog.error(CheckPifoService.class, "Exception when read Pifo [" + filename + "].\n" + JCSLog.getExceptionStack(e));
                }
                finally
                {
                    // Also reached after an exception: if the pid fails to parse while status is
                    // still running, the file is kept.
                    if (!("running".equals(status)))
                    {
                        LockFileUtil.delete(filename);
                        // The cluster cache marker is looked up by the lock file name with .lock
                        // removed.
                        ClusterCacheUtil.delete(filename.replace(".lock", ""));
                    }
                }
            }
        }
    }

}
