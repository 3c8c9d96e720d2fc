/*
 * Runs a program command, by default a cmd /c launch, and feeds the script text to its stdin,
 * while the output monitor masks lines that match the logon pattern. exec starts the process
 * through invokeBteq, which attaches the monitors and writes the script. exec then closes stdin,
 * waits for the exit and the reader thread, and removes the lock file in a finally block.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.regex.Pattern;

public class RunnerBteqScript extends AbstractJCSRunner implements StepNameTable {
    
    public String programPath = "cmd /c bteq.exe";
    /**
     * Matches any line containing logon in any case followed later by a comma, such as ".logon
     * host/user,x"; the pattern is handed to the output monitor together with the hide flag.
     */
    private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");

    private BufferedWriter scriptBIn = null;
    
    public RunnerBteqScript() {
    }
    
    public RunnerBteqScript(String program) {
        // A null or blank argument keeps the default program.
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
            if (childProcess != null) {
                childProcess.destroy();
            }
            return -1;
        }
        
        try
        {
            // Closing stdin after the script has been written marks the end of input so that the
            // child can finish.
            childProcess.getOutputStream().close();
            exitValue = this.childProcess.waitFor();
            mstdout.t.join();
        } catch (IOException e1) {
            outputLog = outputLog + e1.getMessage() + "\n";
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            childProcess.destroy();
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            deleteLockFile();
        }
        return 0;
    }
    
    protected void invokeBteq() throws Exception {
        try {
            this.childProcess = this.pb.start();
            this.mprocess = new MonitorProcess("TeradataScriptRunner");
            OutputStream stdin = this.childProcess.getOutputStream();
            this.mstdout = new MonitorStdout(this.childProcess.getInputStream(), scriptEncoding);
            this.mstdout.setMaskPattern(maskPattern);
            this.mstdout.setbDoHideKey(true);
            this.mstdout.init();
            this.mlock = new MonitorLockFile();
            OutputStreamWriter osw;
            // An empty or null encoding falls back to the platform default charset.
            if (scriptEncoding != null && !scriptEncoding.equals("")) {
                osw = new OutputStreamWriter(stdin, scriptEncoding);
            } else {
                osw = new OutputStreamWriter(stdin);
            }            
            this.scriptBIn = new BufferedWriter(osw);
            // A write failure is ignored here, so the run goes on and the child's own output shows
            // the result.
            try {
                scriptBIn.write(script);
                scriptBIn.flush();
            } catch (IOException e) {
            }
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

}
