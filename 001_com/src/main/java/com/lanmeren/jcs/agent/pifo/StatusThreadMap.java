/*
 * Holds the process-wide status and thread for each step key in two static concurrent maps keyed
 * by the joined task, job and step ids. Each access also takes one fair read-write lock, so
 * additions and removals exclude each other and exclude lookups.
 */
package com.lanmeren.jcs.agent.pifo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StatusThreadMap
{
    private static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock(true);
    private static ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
    private static ReentrantReadWriteLock.WriteLock writeLock = rwl.writeLock();

    private static ConcurrentHashMap<String, String> statusMap = new ConcurrentHashMap<String, String>();
    private static ConcurrentHashMap<String, Thread> threadMap = new ConcurrentHashMap<String, Thread>();

    public static Map<String, String> getStatusMap()
    {
        readLock.lock();
        
        try
        {
            // The live map is returned, not a copy, and the read lock is released on return, so a
            // caller iterating it sees later changes.
            return statusMap;
        }
        finally
        {
            readLock.unlock(); 
        }
    }

    public static String getStatus(String uid)
    {
        readLock.lock();

        try
        {
            return statusMap.get(uid);
        }
        finally
        {
            readLock.unlock(); 
        }
    }

    public static void addStatus(String id, String status)
    {
        writeLock.lock();

        try
        {
            // ConcurrentHashMap rejects a null id or status by throwing.
            statusMap.put(id, status);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public static Thread getThread(String uid)
    {
        readLock.lock();

        try
        {
            return threadMap.get(uid);
        }
        finally
        {
            readLock.unlock(); 
        }
    }

    public static void addThread(String id, Thread th)
    {
        writeLock.lock();

        try
        {
            threadMap.put(id, th);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public static void removeStatus(String id)
    {
        writeLock.lock();
        try
        {
            statusMap.remove(id);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public static boolean removeStatusUid(String taskuid, String stepuid)
    {
        writeLock.lock();
        try
        {
            String removeKey = "";
            for (String key : statusMap.keySet())
            {
                // Keys are taskuid+jobuid+stepuid, so this matches any job id; when several keys
                // match, only the last one met in iteration order is removed.
                if (key.startsWith(taskuid) && key.endsWith(stepuid))
                {
                    removeKey = key;
                }
            }
            // An empty removeKey means no key matched, so the map is left as it is and false is
            // returned.
            if (removeKey.isEmpty())
            {
                return false;
            } 
            else
            {
                statusMap.remove(removeKey);
                return true;
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    public static void removeThread(String id)
    {
        writeLock.lock();
        
        try
        {
            threadMap.remove(id);
        }
        finally
        {
            writeLock.unlock();
        }
    }
}
