package com.lanmeren.trinity.jcs2.jcskill;

import java.util.List;

/**
 * Process control for one platform. JCSKill sets encoding, debug and wait time first, then calls
 * waitProcess or killProcess.
 */
public interface IProcess {
    /**
     * list the child process of parent process
     */
    List<Integer> listChildProcess(int parentPid);
    
    /**
     * wait for the specified process to exit
     */
    public void waitProcess(int pid) throws ProcessException;
    
    /**
     * kill the specified process
     */
    public void killProcess(int pid) throws ProcessException;
    
    /**
     * set the wait time second for process
     */
    public void setWaitTime(int second);
    
    /**
     * set the quiet mode for output message
     */
    public void setQuietMode(boolean b);
    
    /**
     * set the encoding for the output stdout/stderr
     */
    public void setEncoding(String encoding);
    
    public void setDebug(boolean b);
    
}
