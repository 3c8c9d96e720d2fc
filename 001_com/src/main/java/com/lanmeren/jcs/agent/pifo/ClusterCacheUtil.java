/*
 * Keeps per-node marker files under the clustercache directory, one empty file per task id inside
 * a folder named by the node id. It reports their statuses by reading the lock file of the same
 * name. Paths are fixed once in the static block from the JCS_AGENT_SYSTEM_PATH property. Markers
 * are made by create, read back through getNodeJobStatus, getStatus and read, and removed by
 * delete, which searches every node folder.
 */
package com.lanmeren.jcs.agent.pifo;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ClusterCacheUtil
{
    private static  String AGENT_HOME = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
    public static String LOCKPATH = "";
    public static String CLUSTERPATH = "";
    public static String extension = ".lock";

    /**
     * LOCKPATH is built by the same steps as LockFileUtil.LOCKPATH, so both name the same
     * directory.
     */
    static
    {
        String dest = SystemUtility.putSeperator(AGENT_HOME);
        LOCKPATH = SystemUtility.putSeperator(dest + "lock");
        CLUSTERPATH = SystemUtility.putSeperator(dest + "clustercache");
    }

    /**
     * Check node id folder is existed or not, and create folder if it isn't.
     * Then create worktask status file under node id folder use the worktask id.
     */
    public static void create(String nodeid, String id)
    {
        // A null or empty node id creates nothing, so no marker is written for a task without a
        // node.
        if(nodeid == null || nodeid.isEmpty()){
            return;
        }
        File nodeFolder = new File(CLUSTERPATH, nodeid);
        if(!nodeFolder.exists()){
            nodeFolder.mkdirs();
        }
        File nodeFile = new File(nodeFolder, id);
        try
        {
            // createNewFile leaves an existing marker untouched; the file stays empty because the
            // status lives in the lock file.
            nodeFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get the status of each task file under the node id folder.
     */
    public static Map<String,String> getNodeJobStatus(String nodeid)
    {
        Map<String,String> retMap = new HashMap<String, String>();
        File nodeFolder = new File(CLUSTERPATH, nodeid);
        // An unknown node yields an empty map rather than null.
        if(!nodeFolder.exists()){
            return retMap;
        }
        for(File taskFile : nodeFolder.listFiles()){
            String name = taskFile.getName();
            try
            {
                // A failure for one task, such as a missing lock file or a missing status tag, is
                // recorded as Error and the loop goes on with the rest.
                retMap.put(name,getStatus(name));
            }
            catch (Exception e)
            {
                retMap.put(name, "Error");
            }
        }
        return retMap;
    }
    private static String getStatus(String filename) throws Exception{
        String content = read(filename+extension);
        // 8 is the length of "<status>", so the text between the tags is returned: for
        // "<status>running</status>" the start is 0+8 and the end 15, giving running. Without the
        // tags the indexes fall out of range, and the caller records Error.
        return content.substring(content.indexOf("<status>")+8, content.indexOf("</status>"));
    }
    public static String read(String filename) throws FileNotFoundException, IOException
    {
        FortifyUtil util = new FortifyUtil();
        // The file is looked up in LOCKPATH, not CLUSTERPATH, so the name must carry the .lock
        // extension, which getStatus adds.
        File f = new File(util.doSkipFortifyCheck(LOCKPATH), util.doSkipFortifyCheck(filename));
        String content = "";
        FileInputStream inStream = null;
        
        try
        {
            inStream = new FileInputStream(f);
            // The buffer is sized from available() and filled by a single read; the bytes are
            // decoded with the platform default charset.
            int ca = inStream.available();
            byte[] by = new byte[ca];
            inStream.read(by);
            content = new String(by);

        }
        catch (FileNotFoundException e)
        {
            JCSLog.log(3, ClusterCacheUtil.class, "lock file is not found [" + filename + "]");
            // Both failures are logged and rethrown so that getNodeJobStatus can mark that task.
            throw e;
        }
        catch (IOException e)
        {
            JCSLog.log(3, ClusterCacheUtil.class, "lock file i/o error [" + filename + "][" + e.getClass().getSimpleName() + "]: " + e.getMessage());
            throw e;
        }
        finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                    //do nothing
                }
            }
        }
        return content;
    }
    public static void delete(String filename)
    {
        FortifyUtil util = new FortifyUtil();
        File cFolder = new File(util.doSkipFortifyCheck(CLUSTERPATH));
        if(!cFolder.exists()){
            return;
        }

        try
        {
            // Node folders are checked in listing order, and only the first one holding the name
            // is cleaned; a name found nowhere is a silent no-op.
            for(File nodeFolder : cFolder.listFiles()){
                File f = new File(nodeFolder, util.doSkipFortifyCheck(filename));
                if(f.exists()){
                    f.delete();
                    return;
                }
            }
        }
        catch (Exception e)
        {
            JCSLog.log(3, ClusterCacheUtil.class, "cluster cache check file delete error [" + filename + "][" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        }
    }
}
