/*
 * Runs an external export program whose script reaches it through a file redirected onto its
 * standard input. When scriptFile is empty, exec() writes the script to a newly named temporary
 * file and remembers that it owns that file. It then appends " < file" to programPath, creates the
 * lock file and starts the process through invokeFastexport(), which only launches it and attaches
 * the masked stdout monitor. After waiting for the exit code and joining mstdout.t, exec() deletes
 * the lock file and, only when it generated it, the script file. The program's result is in
 * exitValue, while exec() returns 0 on completion and -1 on a start failure or interrupt.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerFastexportScript1 extends AbstractJCSRunner implements StepNameTable {
    /**
     * "cmd /c" hands the command line to the Windows shell, which performs the "<" redirection
     * that ProcessBuilder does not do by itself.
     */
    public String programPath = "cmd /c fexp.exe";
    private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");  // mask all lines contains 'logon'
    public String outputLog = "";

    public RunnerFastexportScript1() {
        super();
    }

    public RunnerFastexportScript1(String program) {
        programPath = program;
    }

    @Override
    public void setProgram(String program) {
        programPath = program;
    }

    @Override
    public int exec() throws Exception {
        // Set only when the script file is generated here, so a caller-supplied scriptFile is
        // never deleted.
        boolean bDeleteFlag = false;
        if (scriptFile.equals("")) {
            bDeleteFlag = true;

            // generate file path
            if (workingDirectory.equals("")) {
                scriptFile = UUID.randomUUID().toString() + ".fxp";
            } else {
                // Example: workingDirectory "/work" gives "/work/tmp/<uuid>.fxp"; the tmp folder
                // must already exist, or FileOutputStream throws.
                scriptFile = workingDirectory + File.separator + "tmp" + File.separator + UUID.randomUUID().toString() + ".fxp";
            }
            // write to file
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
            }
            catch (IOException e) {
                // The exception leaves exec() before any lock file or process exists.
                throw e;
            }
            finally {
                // Close errors are ignored so they cannot replace the outcome of the write;
                // closing the writer also closes the underlying stream.
                try {
                    if (osw != null) {
                        osw.close();
                    }
                } catch (IOException ioe) {
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ioe) {
                }
            }
        }

        // The field itself is extended, e.g. "cmd /c fexp.exe" becomes "cmd /c fexp.exe <
        // job.fxp", so programPath holds the full command from here on.
        programPath += " < " + scriptFile;
        if (isLinux()) {
            programPath = changeToLinuxCommand("fexp", programPath);
        }
        List<String> cmds = getProgramCmdList(programPath);
        pb.command(cmds);
        pb.redirectErrorStream(true);

        try {
            // create lock file
            updateLockFile();

            invokeFastexport();
        }
        catch (Exception e) {
            deleteLockFile();
            if (bDeleteFlag) {
                // The finally block below covers only the wait, so a start failure removes the
                // generated script file here.
                new File(scriptFile).delete();
            }
            return -1;
        }

        try {
            // The program reads its script from the redirected file, so this pipe is closed
            // without anything written to it.
            childProcess.getOutputStream().close();
            this.exitValue = childProcess.waitFor();
            mstdout.t.join();
        }
        catch (InterruptedException e) {
            outputLog += e.getMessage() + "\n";
            childProcess.destroy();
            Thread.currentThread().interrupt();
            return -1;
        }
        finally {
            // delete lock file
            deleteLockFile();
            // delete script file
            if (bDeleteFlag) {
                // scriptFile still names the file generated at the start of exec().
                File f = new File(scriptFile);
                f.delete();
            }
        }

        return 0;
    }

    private void invokeFastexport() throws Exception {
        try {
            childProcess = pb.start();
            mprocess = new MonitorProcess("TeradataScriptRunner");
            mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
            mstdout.setMaskPattern(maskPattern); // set mask pattern
            mstdout.init();
            mlock = new MonitorLockFile();
        }
        catch (Throwable t) {
            throw new Exception(t);
        }
    }

    public static void main(String[] args) {
        RunnerFastexportScript1 fastexport = new RunnerFastexportScript1();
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
