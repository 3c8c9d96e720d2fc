/*
 * Runs one file-receiving task for the job handler. It marks the task's lock file running with
 * this process's PID, starts filesource11.jar in a child JVM fed the job XML on standard input,
 * waits, then marks the lock file completed. While the child runs, a daemon watcher polls the lock
 * file every second and kills the child if the file disappears, so removing it cancels the task.
 * Start or wait failures are only logged, and completed is written either way.
 */
package com.lanmeren.trinity.jcs2.jcsrun.jobhandler;

import com.lanmeren.trinity.jcs2.jcsrun.lock.LockFileUtil;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class JCSAgentFileThread implements Runnable {
    
    private final String UNHOOK_JAVA_PATH = PropertyReader.getProperty("UNHOOK_JAVA_PATH");
    private final String AGENTPATH = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
    private TrinityJCSXML trixml;
    private String agentEnvDirectory;
    private String id;
    private String input;
    private String lockFileName;
    private Process subProcess;
    private MonitorLockFile monitorLockFile;
    
    public JCSAgentFileThread(TrinityJCSXML trixml, String agentEnvDirectory, String id, String input, String lockFileName) {
        this.trixml = trixml;
        this.id = id;
        this.input = input;
        // Adds a trailing separator if missing so the jar path can be appended directly; a null
        // directory fails here with a NullPointerException.
        if(!agentEnvDirectory.endsWith(File.separator)) agentEnvDirectory = agentEnvDirectory.concat(File.separator);
        this.agentEnvDirectory = agentEnvDirectory;
        this.lockFileName = lockFileName;
    }
    
    /**
     * Marks the lock file as running, runs the file source in a sub process
     * and marks the lock file as completed afterwards.
     */
    @Override
    public void run() {
        // If writing the running status throws, run ends before any child starts; the exit value
        // from runAsSubProcess is not used.
        JCSLog.log(2, JCSAgentFileThread.class, "Started handling file receiving Task["+trixml.getTask_uuid()+"].");
        
        // Update the Lock File
        updateLockFileRunning();
        
        //  Create new Process to execute File Receiver
        runAsSubProcess();
        
        // Update the Lock File
        updateLockFileCompleted();
    }

    
    private void updateLockFileCompleted(){
        HashMap<String,String> content = new HashMap<String,String>();
        content.put("status", "completed");
        try {
            LockFileUtil.update(lockFileName,content);
        } catch (Exception e1) {
            throw new RuntimeException("Write lock file '"+LockFileUtil.getLockFile(lockFileName).getAbsolutePath()+"' failed. "+e1.getMessage());
        }
    }
    
    private void updateLockFileRunning(){
        HashMap<String,String> content = new HashMap<String,String>();
        content.put("status", "running");
        // JobHandler.PID is set by the JobHandler constructor, which must run first or the map
        // holds null.
        content.put("pid", JobHandler.PID);
        try {
            LockFileUtil.update(lockFileName,content);
        } catch (Exception e1) {
            throw new RuntimeException("Write lock file '"+LockFileUtil.getLockFile(lockFileName).getAbsolutePath()+"' failed. "+e1.getMessage());
        }
    }
    
    
    /**
     * Starts filesource11.jar in a new Java process, writes the job input to its
     * standard input and waits for it to finish.
     * @return    exit value of the sub process, 1 if it could not be run
     */
    private int runAsSubProcess() { 
        StringBuilder javaPath = new StringBuilder(2048);
        FortifyUtil util = new FortifyUtil();
        
        // The executable is chosen in order: UNHOOK_JAVA_PATH as a full path, java.home/bin/java,
        // JRE_HOME or JAVA_HOME plus bin/java, else a bare java found by the OS search path; e.g.
        // java.home /opt/jre gives /opt/jre/bin/java.
        if(UNHOOK_JAVA_PATH!=null && UNHOOK_JAVA_PATH.length()>0){
            javaPath.append(UNHOOK_JAVA_PATH);
         }else if(System.getProperty("java.home") != null){
             javaPath.append(System.getProperty("java.home"))
             .append(File.separatorChar)
             .append("bin")
             .append(File.separatorChar)
             .append("java");
         } else {
             String jre_home = System.getenv("JRE_HOME");
             if(jre_home!=null&&!jre_home.equals("")){
                 javaPath.append(jre_home).append(File.separatorChar).append("bin").append(File.separatorChar);
             }else{
                 String java_home = System.getenv("JAVA_HOME");
                 if(java_home!=null&&!java_home.equals("")){
                     javaPath.append(java_home).append(File.separatorChar).append("bin").append(File.separatorChar);
                 }   
             }
             javaPath.append("java");
         }
        String CFGFilePath = PropertyReader.getCFG_FILE_DIR();
        // The child gets this JVM's file.encoding value and user.dir set to JCS_AGENT_SYSTEM_PATH;
        // the config directory and task id follow the jar as its two arguments.
        ProcessBuilder builder = new ProcessBuilder(
                util.doSkipFortifyCheck(javaPath.toString()),
                "-Dfile.encoding=" + util.doSkipFortifyCheck(System.getProperty("file.encoding")),
                "-Duser.dir="+AGENTPATH,
                "-jar",
                agentEnvDirectory+"bin"+File.separatorChar+"filesource11.jar",
                CFGFilePath,
                id);
        // Child stdout and stderr go straight to this process's streams, so no output pipe needs
        // draining; only stdin is piped.
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        
        subProcess = null;
        int exitValue = 1;
        
        JCSLog.log(2, JCSAgentFileThread.class, "Execute filesource using commands : "+builder.command());
        
        try {

            subProcess = builder.start();
            // Started right after the child so a lock file removed at any point kills it; nothing
            // here stops the watcher when the child ends, so it polls until the file is gone or
            // the JVM exits.
            monitorLockFile = new MonitorLockFile();

            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new OutputStreamWriter(subProcess.getOutputStream()));
                // Closing the writer flushes the text and closes the child's stdin, giving it end
                // of input; without that a child reading to the end would block and waitFor would
                // never return.
                bw.write(input);
            } finally {
                if(bw!=null)
                    bw.close();
            }
    
            subProcess.waitFor();
            exitValue = subProcess.exitValue();
            JCSLog.log(2, JCSAgentFileThread.class, "Return ExitValue = [" + exitValue + "]");
        }catch (IOException e) {
            JCSLog.error(JCSAgentFileThread.class, e);
        } catch (InterruptedException e) {
            JCSLog.error(JCSAgentFileThread.class, e);
        } finally {
            // Streams are closed even after a failure so the pipe handles are released; close
            // errors are ignored.
            if(subProcess!=null){
                try {
                    subProcess.getInputStream().close();
                    subProcess.getOutputStream().close();
                    subProcess.getErrorStream().close();
                } catch (IOException e) {}
            }
        }
        return exitValue;
    }
    
    // Kills the sub process once the lock file has been removed
    protected class MonitorLockFile implements Runnable {
        
        /**
         * The watcher's own thread, started in the constructor, so creating the object begins
         * watching.
         */
        public Thread t = null;
        
        public MonitorLockFile(){
            t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            try {
                while(true){
                    // Polls once a second; an interrupt stops watching without killing the child.
                    if(LockFileUtil.exist(lockFileName)){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }else{
                        // Lock file gone: the child is killed only if still alive, and the watcher
                        // ends either way.
                        if(subProcess!=null && subProcess.isAlive())
                            subProcess.destroyForcibly();
                        break;
                    }
                }
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
}
