/*
 * Runs a command as a different OS user and records its output. exec prefixes cmd /c on Windows,
 * appends arguments, logs any referenced script through checkScriptFile, writes the lock file and
 * then chooses the OS-specific launcher. On Windows, invokeExternalCommand joins the tokens into
 * one command line and starts it through CreateProcessByJNA with userid, an optional domain and
 * secret. On other systems, invokeExternalCommandLinux places the SU_PROGRAM helper from the
 * agent's jcsagent.conf in front, with user, config, lock file and -fork options. Both launchers
 * wait for the output monitor before returning, and exec deletes the lock file in its finally
 * block.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.jcs.runner.runas.windows.CreateProcessByJNA;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class RunnerExternalCommandOtherUser extends AbstractJCSRunner
        implements StepNameTable {
    public String programPath = "";
    /**
     * Token list shared by exec and both launchers. The Linux launcher inserts the helper and its
     * options at the front of this same list.
     */
    private List<String> cmds;
    String osname = System.getProperty("os.name").toLowerCase();

    public RunnerExternalCommandOtherUser() {
    }

    public RunnerExternalCommandOtherUser(String program) {
        this.programPath = program;
    }

    public void setProgram(String program) {
        this.programPath = program;
    }

    /**
     * Same lookup as in the single-user runner: finds a script token, loads it, and always appends
     * the begin and end markers with the masked script text to outputLog.
     */
    private boolean checkScriptFile(List<String> cmds) {
        boolean bRet = false;
        String first = null;
        String second = null;
        if (osname.indexOf("windows") != -1) {
            first = cmds.get(2);
            if (first.equalsIgnoreCase("perl")) {
                second = cmds.get(3);
                bRet = true;
                getScriptContent(second);
            } else if (first.toLowerCase(Locale.getDefault()).endsWith(".pl")) {
                bRet = true;
                getScriptContent(first);
            } else if (first.toLowerCase(Locale.getDefault()).endsWith(".sh")) {
                bRet = true;
                getScriptContent(first);
            } else if (first.toLowerCase(Locale.getDefault()).endsWith(".bat")) {
                bRet = true;
                getScriptContent(first);
            }
        } else {
            first = cmds.get(0);
            if (first.equalsIgnoreCase("perl")) {
                second = cmds.get(1);
                bRet = true;
                getScriptContent(second);
            } else if (first.toLowerCase(Locale.getDefault()).endsWith(".pl")) {
                bRet = true;
                getScriptContent(first);
            } else if (first.toLowerCase(Locale.getDefault()).endsWith(".sh")) {
                bRet = true;
                getScriptContent(first);
            }
            if (!bRet) {
                if (cmds.size() >= 2) {
                    second = cmds.get(1);
                    if (second.toLowerCase(Locale.getDefault()).endsWith(".pl")) {
                        bRet = true;
                        getScriptContent(second);
                    } else if (second.toLowerCase(Locale.getDefault()).endsWith(".sh")) {
                        bRet = true;
                        getScriptContent(second);
                    }
                }
                if (!bRet) {
                    if (cmds.size() >= 3) {
                        second = cmds.get(2);
                        if (second.toLowerCase(Locale.getDefault()).endsWith(".pl")) {
                            bRet = true;
                            getScriptContent(second);
                        } else if (second.toLowerCase(Locale.getDefault()).endsWith(".sh")) {
                            bRet = true;
                            getScriptContent(second);
                        }
                    }
                }
            }
        }
        outputLog = outputLog + "/*===== Begin of script file =====*/\n" +
        					checkMaskLog(scriptContent) +
                            "/*=====  End of script file  =====*/\n";
        return bRet;

    }

    /**
     * Returns -1 without a launch when programPath is null or empty, and -1 when either launcher
     * throws. Otherwise it returns 0, with the child's code in exitValue.
     */
    public int exec() throws Exception {
        if (programPath != null && !programPath.equals("")) {
            if (osname.indexOf("windows") != -1) {
                // Always prefixes cmd /c, so "whoami" becomes [cmd, /c, whoami] and
                // checkScriptFile inspects index 2.
                programPath = "cmd /c " + programPath;
            }
            if (!arguments.equals("")) programPath += " " + arguments;
            cmds = getProgramCmdList(programPath);
            checkScriptFile(cmds);
            try {
                updateLockFile();
                if (osname.indexOf("windows") != -1) {
                    invokeExternalCommand();
                } else {
                    invokeExternalCommandLinux();
                }
            } catch (Exception e) {
                outputLog = outputLog + "ProgramPath=" + programPath + "\n";
                outputLog = outputLog + e.getMessage() + "\n";
                return -1;
            } finally {
                // Runs after every launch attempt. The Linux launcher also deletes the lock file
                // in its own finally, so deletion can happen twice.
                deleteLockFile();
            }
        } else {
            outputLog = "Command is null or empty, can not run it!";
            return -1;
        }
        return 0;
    }

    //linux
    protected void invokeExternalCommandLinux() throws Exception {
        //linux
        try {
            // Agent install root. Both the config path and a relative helper path are resolved
            // under it.
            String agent_home = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");

            String suprogram = new FortifyUtil().doSkipFortifyCheck(getSUProgram(agent_home));
            // An empty result means SU_PROGRAM is missing or blank in the config file.
            if (suprogram.equals("")) {
                //jcsagent.conf file doesn't contain SU_PROGRAM settings, should show error mssage
                throw new Exception(
                        "Can not find SU_PROGRAM setting in jcsagent.conf\n");
            }
            //format
            //<su_program> -u userid -cfg jcsagent.conf -lock lockfile -fork -Command
            cmds.add(0, suprogram);
            // Fixed-index inserts shift the command right. For example, "ls -l" for user u1
            // becomes [helper, -u, u1, -cfg, <home>/cfg/jcsagent.conf, -lock, <lock path>, -fork,
            // ls, -l]. When bLoadProfile is set, -loadprofile is placed at index 8, before the
            // command.
            cmds.add(1, "-u");
            cmds.add(2, userid);
            cmds.add(3, "-cfg");
            cmds.add(4, agent_home + "/cfg/jcsagent.conf");
            cmds.add(5, "-lock");
            // With no lock file an empty string is passed, so the -lock argument still takes index
            // 6 and the later positions stay fixed.
            String absolutePath = "";
            if (fileLock != null)
                absolutePath = fileLock.getAbsolutePath();
            cmds.add(6, absolutePath);
            cmds.add(7, "-fork");
            if (bLoadProfile) {
                cmds.add(8, "-loadprofile");
            }
            pb.command(cmds);
            pb.redirectErrorStream(true);

            // The helper itself is the started process. Its stdout, with stderr merged, is what
            // the monitor reads.
            childProcess = pb.start();
            mprocess = new MonitorProcess("ExternalCommandRunner");
            mstdout = new MonitorStdout(childProcess.getInputStream(),
                    scriptEncoding);
            mstdout.init();
            mlock = new MonitorLockFile();
        } catch (Throwable t) {
            outputLog = outputLog + t.getMessage();
            throw new Exception(t);
        }
        try {
            childProcess.getOutputStream().close();
            exitValue = childProcess.waitFor();
            // A forced stop skips waiting for output, so the stop is not held up by an unfinished
            // reader.
            if(!bForcedStopFlag){
                mstdout.t.join();
            }
            bNormalStop = true;
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            // Rethrown so that exec reports the interrupted wait as a failure.
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            // Always removes the lock file and closes and destroys the child, whether the wait
            // succeeded or not.
            deleteLockFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
        }
    }

    //windows
    protected void invokeExternalCommand() throws Exception {
        // The exit status is read from cp right after cp.exec, and the output monitor is built
        // over cp's stream afterwards. Joining the monitor thread then waits until that output has
        // been read.
        try {
            //windows
            //construct cmds

            StringBuffer sbCmd = new StringBuffer();

            // Tokens are joined with single spaces and a trailing space, e.g. [cmd, /c, whoami]
            // gives "cmd /c whoami ".
            for (String cmd : cmds) {
                sbCmd.append(cmd).append(" ");
            }

            if (osname.indexOf("windows") != -1) {
                CreateProcessByJNA cp = new CreateProcessByJNA();


                if (userid.contains("\\")) {
                    String[] account = userid.split("\\\\");
                    if (account.length == 2) {
                        cp.setDomain(account[0]);
                        cp.setUser(account[1]);
                    } else {
                        cp.setUser(userid);
                    }
                } else {
                    cp.setUser(userid);
                }


                cp.setPwd(secret);
                cp.setCmd(sbCmd.toString());
                cp.setWorkDir(workingDirectory);
                cp.exec();

                exitValue = cp.getExitStatus();
                mstdout = new MonitorStdout(cp.getInputStream(), scriptEncoding);
                mstdout.init();
            }
	        /* Use this method to wait for input/error stream to be consumed. */
	        mstdout.t.join();
	        
	        // The process and lock monitors are created only after the output has been read.
	        mprocess = new MonitorProcess("ExternalCommandRunner");
            mlock = new MonitorLockFile();
        } catch (Throwable t) {
            outputLog = outputLog + t.getMessage();
            throw new Exception(t);
        }
    }

    /**
     * Reads SU_PROGRAM from <workdir>/cfg/jcsagent.conf; a missing or unreadable file throws
     * IOException. A missing or empty key gives "". A relative value is resolved under
     * <workdir>/bin/, e.g. "helper" becomes <workdir>/bin/helper, while a value starting with "/"
     * is returned unchanged.
     */
    private String getSUProgram(String workdir) throws Exception {
        final String cfgDir = workdir + "/cfg/";
        String cfgFile = cfgDir + "jcsagent.conf";

        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(cfgFile));
            prop.load(fis);
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                // A failed close is ignored because the properties have already been loaded.
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }

        final String suprogram = prop.getProperty("SU_PROGRAM");
        if (suprogram == null || suprogram.equals("")) {
            //not setup
            return "";
        } else {
            if (!suprogram.startsWith("/")) {
                return workdir + "/bin/" + suprogram;
            } else {
                return suprogram;
            }
        }
    }

    /**
     * <p>Description: This method is used to execute command.</p>
     */
    public static void main(String[] args) {
        // Manual run: switches to another account, runs whoami, and prints exitValue and the
        // collected log.
        RunnerExternalCommandOtherUser cmd=new RunnerExternalCommandOtherUser();
        cmd.setUserID("postgres");
        cmd.setPassword("PASSWORD_PLACEHOLDER");
        cmd.setProgram("whoami");
        cmd.setWorkingDirectory(".");
        try{
            cmd.exec();
            System.out.println("Exit Value="+cmd.exitValue);
            System.out.println(cmd.outputLog);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
