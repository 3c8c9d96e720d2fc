/*
 * Runs an external export program as a child process and feeds it the script text through its
 * standard input. exec() builds the command from programPath, creates the lock file and calls
 * invokeFastexport(), which starts the process, attaches the stdout monitor with the logon mask
 * and writes the script. exec() then closes stdin, waits for the exit code and joins mstdout.t,
 * deleting the lock file whether the run succeeds or fails. The program's own result lands in
 * exitValue, while exec() returns 0 on completion and -1 when starting fails or the wait is
 * interrupted.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.regex.Pattern;

public class RunnerFastexportScript extends AbstractJCSRunner implements StepNameTable {
    public String programPath = "fexp.exe";
    /**
     * A line matches only if it holds "logon" in any letter case with a comma somewhere after it,
     * e.g. ".LOGON host/user,pw" matches while "LOGOFF;" does not.
     */
    private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");  // mask all lines contains 'logon'
    public String outputLog = "";
    private BufferedWriter scriptBIn = null;

    public RunnerFastexportScript() {
        super();
    }

    public RunnerFastexportScript(String program) {
        programPath = program;
    }

    @Override
    public void setProgram(String program) {
        programPath = program;
    }

    @Override
    public int exec() throws Exception {
        List<String> cmds = getProgramCmdList(programPath);
        pb.command(cmds);
        // Merging stderr into stdout lets the one stdout monitor see every line the program
        // prints.
        pb.redirectErrorStream(true);

        try {
            // create lock file
            updateLockFile();

            invokeFastexport();
        }
        catch (Exception e) {
            // The early return below skips the later finally block, so the lock file and the
            // process are cleaned up here.
            deleteLockFile();
            if (childProcess != null) {
                childProcess.destroy();
            }
            return -1;
        }

        try {
            // Closing stdin after the flushed write tells the program its script is complete, so
            // it can finish and waitFor() can return.
            childProcess.getOutputStream().close();
            this.exitValue = childProcess.waitFor();
            mstdout.t.join();
        }
        catch (InterruptedException e) {
            outputLog += e.getMessage() + "\n";
            childProcess.destroy();
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers.
            Thread.currentThread().interrupt();
            return -1;
        }
        finally {
            // delete lock file
            deleteLockFile();
        }

        // Returns 0 even when the program exits nonzero; callers read exitValue for that code.
        return 0;
    }

    private void invokeFastexport() throws Exception {
        try {
            childProcess = pb.start();
            mprocess = new MonitorProcess("TeradataScriptRunner");
            OutputStream stdin = childProcess.getOutputStream();
            mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
            mstdout.setMaskPattern(maskPattern); // set mask pattern
            mstdout.init();
            mlock = new MonitorLockFile();

            // write the fastexport script to the process's stdin
            OutputStreamWriter osw;
            // A null or empty scriptEncoding falls back to the platform default charset.
            if (scriptEncoding != null && !scriptEncoding.equals("")) {
                osw = new OutputStreamWriter(stdin, scriptEncoding);
            }
            else {
                osw = new OutputStreamWriter(stdin);
            }
            scriptBIn = new BufferedWriter(osw);
            scriptBIn.write(script);
            // The writer is only flushed here; exec() closes the process stdin afterwards.
            scriptBIn.flush();

        }
        catch (Throwable t) {
            // Any Throwable, Errors included, is wrapped so exec() catches it as an Exception and
            // runs its cleanup.
            throw new Exception(t);
        }
    }

    public static void main(String[] args) {
        RunnerFastexportScript fastexport = new RunnerFastexportScript();
        String s =   ".LOGON tdhost.example/demo,YOUR_PASSWORD\n" +
                "DATABASE demo;\n" +
                "BEGIN LOADING demo.FLOAD_TEMP\n" +
                "ERRORFILES demo.FLOAD_TEMP_E1,\n" +
                "demo.FLOAD_TEMP_E2;\n" +
                "SET RECORD VARTEXT \"|\" DISPLAY_ERRORS NOSTOP;\n" +
                "DEFINE\n" +
                "C1       (VARCHAR(3),NULLIF=' ')\n" +
                ",C2       (VARCHAR(3),NULLIF=' ')\n" +
                ",C3       (VARCHAR(3),NULLIF=' ')\n" +
                "FILE=${DATAFILE};\n" +
                "RECORD 1;\n" +
                "INSERT INTO demo.FLOAD_TEMP(C1,C2,C3) VALUES (:C1,:C2,:C3);\n" +
                "${ENDLOADING}\n" +
                "LOGOFF;\n";
        fastexport.setScript(s);
        try {
            fastexport.exec();
            System.out.println("Exit Value=" + fastexport.exitValue);
            System.out.println(fastexport.outputLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
