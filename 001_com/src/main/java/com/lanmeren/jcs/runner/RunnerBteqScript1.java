/*
 * Runs the script program with the script passed through a file that is attached to the command
 * with a < redirect instead of being written to stdin. When no scriptFile is set, exec writes the
 * script text to a UUID-named .btq file, placed under workingDirectory/tmp if a working directory
 * is set, and marks it for deletion. The command string is then adapted for Linux, split and
 * started by invokeBteq, which only attaches the monitors. exec waits for the exit and the reader
 * thread, then removes the lock file and any generated script.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerBteqScript1 extends AbstractJCSRunner implements StepNameTable {
    
    public String programPath = "cmd /c bteq.exe";
    private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");

    
    public RunnerBteqScript1() {
    }
    
    public RunnerBteqScript1(String program) {
        if (program == null || program.trim().equals("")) {
            return;
        }
        this.programPath = program.trim();
    }

    @Override
    public void setProgram(String program) {
        if (program == null || program.trim().equals("")) {
            return;
        }
        this.programPath = program.trim();
    }
    
    @Override
    public int exec() throws Exception {
        boolean bDeleteFlag = false;
        // Only a script generated here is deleted later; a scriptFile supplied by the caller is
        // left in place.
        if (scriptFile.equals("")) {
            bDeleteFlag = true;
            if (workingDirectory.equals("")) {
                scriptFile = UUID.randomUUID().toString() + ".btq";
            } else {
                // The tmp directory has to exist already, because FileOutputStream does not create
                // directories and the IOException would propagate out of exec.
                scriptFile = workingDirectory + File.separator + "tmp" + File.separator + 
                                    UUID.randomUUID().toString() + ".btq";
            }
            OutputStreamWriter osw = null;
            FileOutputStream fos = null;
            try {
                File f = new File(scriptFile);
                fos = new FileOutputStream(f);
                if (scriptEncoding != null && !scriptEncoding.equals("")) {
                    osw = new OutputStreamWriter(fos, scriptEncoding);
                } else {
                    osw = new OutputStreamWriter(fos);
                }            
                osw.write(script);
                osw.flush();
            } catch (IOException e) {
                // Rethrown so that exec fails before any lock file is written; the finally block
                // still closes both streams.
                throw e;
            } finally {
                try {
                    if (osw != null) osw.close();
                } catch (IOException e) {
                }
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        }
        // The script file is appended as a < redirect to the program string before the string is
        // split into arguments.
        programPath = programPath + " < " + scriptFile;
        if (isLinux()) {
            // On Linux, changeToLinuxCommand rewrites the string for the bteq program.
            programPath = changeToLinuxCommand("bteq", programPath);
        }
        List<String> cmds = getProgramCmdList(programPath);
        pb.command(cmds);
        pb.redirectErrorStream(true);
        
        try {
            updateLockFile();
            invokeBteq();
        } catch (Exception e) {
            // writing the lock file or starting the process failed
            deleteLockFile();
            outputLog = outputLog + e.getMessage() + "\n";
            // A start failure also removes the generated script, because the finally block below
            // is never reached.
            if (bDeleteFlag) {
                new File(scriptFile).delete();
            }
            return -1;
        }
        
        try
        {
            // Input comes from the file, so stdin is closed at once.
            childProcess.getOutputStream().close();
            exitValue = this.childProcess.waitFor();
            mstdout.t.join();
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            childProcess.destroy();
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            deleteLockFile();
            if (bDeleteFlag) {
                File f = new File(scriptFile);
                f.delete();
            }
        }
        return 0;
    }
    
    protected void invokeBteq() throws Exception {
        try {
            this.childProcess = this.pb.start();
            this.mprocess = new MonitorProcess("TeradataScriptRunner");
            this.mstdout = new MonitorStdout(this.childProcess.getInputStream(), scriptEncoding);
            this.mstdout.setMaskPattern(maskPattern);
            this.mstdout.setbDoHideKey(true);
            this.mstdout.init();
            this.mlock = new MonitorLockFile();
        } catch (Throwable t) {
            outputLog = outputLog + t.getMessage() + "\n";
            throw new Exception(t);
        }
    }

}
