/*
 * Reads, writes and deletes the XML lock files that record each step's task, job and step ids,
 * process id and status, inside the lock directory under the agent home. Each file operation takes
 * one fair read-write lock shared by the class, so reads run together while writes and deletes run
 * alone within this JVM. create turns the five fields into XML through LockFileAttributeParser and
 * hands it to write, which names the file by the three ids joined plus .lock. read returns the raw
 * XML for a parser to turn back into properties.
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
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockFileUtil
{
    /**
     * Fair mode grants the lock in arrival order, so a steady stream of readers cannot starve a
     * waiting writer.
     */
    private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock(true);
    private static ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
    private static ReentrantReadWriteLock.WriteLock writeLock = rwl.writeLock();

    private static  String AGENT_HOME = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");

    /**
     * XML node names used both when a lock file is built here and when CheckPifoService reads its
     * properties back.
     */
    public static String NODE_TASKUID = "taskuid";
    public static String NODE_JOBUID = "jobuid";
    public static String NODE_STEPUID = "stepuid";
    public static String NODE_PID = "pid";
    public static String NODE_STATUS = "status";

    public static String LOCKPATH = "";
    public static String extension = ".lock";

    static
    {
        String dest = SystemUtility.putSeperator(AGENT_HOME);
        dest = SystemUtility.putSeperator(dest + "lock");
        LOCKPATH = dest;
    }

    private LockFileUtil() {}

    /**
     * create lock file
     */
    public static void create(String taskuid, String jobuid, String stepuid, String pid, String status)
    {
        ParseXMLHandler attrPars = new LockFileAttributeParser();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NODE_TASKUID, taskuid);
        map.put(NODE_JOBUID, jobuid);
        map.put(NODE_STEPUID, stepuid);
        map.put(NODE_PID, pid);
        map.put(NODE_STATUS, status);
        // The base name is the ids joined with no separator: T1, J2, S3 give T1J2S3.lock, which is
        // also the key CheckPifoService rebuilds.
        write(taskuid + jobuid + stepuid, attrPars.parseHashMapToXMLString(map));
    }

    /**
     * Write Content into lock file
     *
     * @param taskuid name of the lock file without extension
     * @param xmlData content to input to lock file
     */
    public static boolean write(String taskuid, String xmlData)
    {
        // Despite the parameter name, the argument is the whole base name; only the extension is
        // added here.
        String filename = taskuid + extension;
        File f = new File(LOCKPATH, filename);
        PrintStream ps = null;
        
        writeLock.lock();
        
        try
        {
            File parentDir = f.getParentFile();
            // A missing directory is recreated and logged so that the write can still succeed.
            if (!parentDir.exists())
            {
                parentDir.mkdirs();
                JCSLog.log(3, LockFileUtil.class, "lock directory is missing [" + filename + "]");
            }
            // PrintStream on a File truncates an existing file, so each write replaces the whole
            // content rather than appending.
            ps = new PrintStream(f);
            ps.print(xmlData);
            ps.flush();

            // Returning from try still runs finally, which closes the stream and releases the
            // write lock.
            return true;
        }
        catch (FileNotFoundException e)
        {
            JCSLog.error(LockFileUtil.class, "lock file is not found [" + filename + "]");
        }
        finally
        {
            if (ps != null)
            {
                ps.close();
            }
            
            writeLock.unlock();
        }

        // Reached only after FileNotFoundException; the caller gets false and the error is logged.
        return false;
    }

    /**
     * delete lock file
     */
    public static void delete(String filename)
    {
        FortifyUtil util = new FortifyUtil();
        // Unlike write, this name must already carry the .lock extension, as the listed file names
        // CheckPifoService passes do.
        File f = new File(util.doSkipFortifyCheck(LOCKPATH), util.doSkipFortifyCheck(filename));
    
        writeLock.lock();

        try
        {
            // File.delete reports failure by returning false, which is ignored here; the catch
            // only sees runtime errors.
            f.delete();
        }
        catch (Exception e)
        {
            JCSLog.log(3, LockFileUtil.class, "lock file delete error [" + filename + "][" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        }
        finally
        {
            writeLock.unlock();   
        }
    }

    /**
     * delete kill file
     */
    public static void deleteKill(String filename)
    {
        FortifyUtil util = new FortifyUtil();
        // The kill file lives in the kill subdirectory of the lock directory, which
        // CheckPifoService skips during its scan.
        File f = new File(util.doSkipFortifyCheck(LOCKPATH), util.doSkipFortifyCheck("kill/" + filename));
        
        writeLock.lock();

        try
        {
            f.delete();
        }
        catch (Exception e)
        {
            JCSLog.log(3, LockFileUtil.class, "lock file delete error [" + filename + "][" + e.getClass().getSimpleName() + "]: " + e.getMessage());
        }
        finally
        {
            writeLock.unlock();   
        }
    }

    /**
     * read lock file
     */
    public static String read(String filename) throws FileNotFoundException, IOException
    {
        FortifyUtil util = new FortifyUtil();
        File f = new File(util.doSkipFortifyCheck(LOCKPATH), util.doSkipFortifyCheck(filename));
        String content = "";

        FileInputStream inStream = null;
        
        readLock.lock();
        
        try
        {
            inStream = new FileInputStream(f);
            // The buffer is sized from available() and filled in one read, then decoded with the
            // platform default charset.
            int ca = inStream.available();
            byte[] by = new byte[ca];
            inStream.read(by);
            content = new String(by);

        }
        catch (FileNotFoundException e)
        {
            JCSLog.log(3, LockFileUtil.class, "lock file is not found [" + filename + "]");
            // Logged at level 3 and rethrown, so the caller decides what to do; CheckPifoService
            // catches it and deletes the file.
            throw e;
        }
        catch (IOException e)
        {
            JCSLog.log(3, LockFileUtil.class, "lock file i/o error [" + filename + "][" + e.getClass().getSimpleName() + "]: " + e.getMessage());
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
            
            // Released in finally after the stream is closed, so a thrown exception never leaves
            // the read lock held.
            readLock.unlock();
        }

        return content;
    }
}
