/*
 * Launches a separate JVM that runs bin/dm11.jar from the agent environment directory, with heap
 * sizes, encoding and flags read from the program string. exec parses programPath into minimum
 * heap, maximum heap, encoding and flags. getCommand turns those into a java command line, and
 * invokeDataManagement starts the process, attaches the stdout monitor and writes any script to
 * the child's stdin. The joined command is kept in the command field so the monitor log starts
 * with it. exec reads option, workingDirectory and agentEnvDirectory while building the command,
 * so they must be set before it is called.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RunnerDataManagement extends AbstractJCSRunner implements StepNameTable {
    /**
     * Raw program string. exec trims it and reads heap sizes, encoding and flags from it, and
     * getCommand reuses its first token as the java executable when it contains "java".
     */
    public String programPath = "";
    /**
     * Writer over the child's stdin, used only when a non-empty script is sent.
     */
    private BufferedWriter scriptBIn = null;
    /**
     * Launch command joined with spaces inside "DM Command[...]". It is built in exec and appended
     * as the first log entry in invokeDataManagement.
     */
    private String command = "";
    
    public RunnerDataManagement() {
    }

    public RunnerDataManagement(String program) {
        this.programPath = program;
    }

    public void setProgram(String program) {
        this.programPath = program;
    }

    /**
     * Builds the list in a fixed order: executable, extra option tokens, -Xms, -Xmx,
     * -Dfile.encoding, -Duser.dir, -Denv.dir, -Djdbc.dir, -Dagent.home, -javaagent, then -jar with
     * the jar path, then program flags. JVM options must come before -jar; the flags follow the
     * jar path so they are passed to the jar's program rather than to the JVM.
     */
    private List<String> getCommand(int minm, int maxm, boolean bdebug,
            boolean bprofile, boolean bSimple, boolean bPushdown,
            String encoding) {
        List<String> cmds = new ArrayList<String>();
        FortifyUtil util = new FortifyUtil();

        StringBuffer sbuf = new StringBuffer();
        // Agent install root, used both for the jdbc directory and for agent.home.
        String agent_home = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");

        // Clamps the heap sizes. For example, 16 and 8 become -Xms32m -Xmx32m, and 64 and 48
        // become -Xms64m -Xmx64m.
        if (minm < 32) minm = 32;
        if (maxm < minm) maxm = minm;

        // Case-insensitive test: when the program string names a java launcher anywhere, its first
        // token becomes the executable.
        if (programPath.toLowerCase().indexOf("java") != -1) {
            List<String> args = getProgramCmdList(programPath);
            sbuf.append(args.get(0));
        } else {
            // Otherwise the running JVM's java.home is preferred. The JRE_HOME or JAVA_HOME
            // fallback only adds a bin/ prefix before "java"; with neither set, the bare name java
            // is left to the system path lookup.
            if (System.getProperty("java.home") != null) {
                sbuf.append(System.getProperty("java.home"))
                        .append(File.separatorChar).append("bin").append(File.separatorChar).append("java");
            } else {
                String jre_home = System.getenv("JRE_HOME");
                if (jre_home != null && !jre_home.equals("")) {
                    sbuf.append(jre_home).append(File.separatorChar).append("bin").append(File.separatorChar);
                } else {
                    String java_home = System.getenv("JAVA_HOME");
                    if (java_home != null && !java_home.equals("")) {
                        sbuf.append(java_home).append(File.separatorChar).append("bin").append(File.separatorChar);
                    }
                }
                sbuf.append("java");
            }
        }
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        // Tokens from option are placed right after the executable, so the JVM reads them as its
        // own options. An empty option adds nothing.
        if (!option.equals("")) {
            cmds.addAll(getProgramCmdList(option));
        }

        // The shared buffer is emptied before each element so no text carries over into the next
        // argument.
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Xms").append(minm).append("m");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        sbuf.delete(0, sbuf.length());
        sbuf.append("-Xmx").append(maxm).append("m");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        sbuf.delete(0, sbuf.length());
        sbuf.append("-Dfile.encoding=").append(encoding);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        sbuf.delete(0, sbuf.length());
        sbuf.append("-Duser.dir=").append(workingDirectory);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        sbuf.delete(0, sbuf.length());
        sbuf.append("-Denv.dir=").append(agentEnvDirectory);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        sbuf.delete(0, sbuf.length());
        sbuf.append("-Djdbc.dir=").append(agent_home)
                .append(File.separatorChar).append("lib").append(File.separatorChar).append("jdbc");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        sbuf.delete(0, sbuf.length());
        sbuf.append("-Dagent.home=").append(agent_home);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        // The agent jar is resolved under agentEnvDirectory and made absolute. Its argument after
        // '=' is the environment directory, with ",debug" appended in debug mode, e.g.
        // -javaagent:/env/bin/jarloader.jar=/env,debug.
        File jarFile = new File(agentEnvDirectory, "bin/jarloader.jar");
        sbuf.delete(0, sbuf.length());
        sbuf.append("-javaagent:").append(jarFile.getAbsolutePath()).append("=").append(agentEnvDirectory);
        if (bdebug) sbuf.append(",debug");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        cmds.add("-jar");
        sbuf.delete(0, sbuf.length());
        sbuf.append(agentEnvDirectory).append(File.separatorChar).append("bin").append(File.separatorChar).append(
                "dm11.jar");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        // Flags are always emitted in this order, whatever order they had in the program string.
        if (bdebug) cmds.add("-debug");
        if (bprofile) cmds.add("-profile");
        if (bSimple) cmds.add("-simple");
        if (bPushdown) cmds.add("-pushdown");

        return cmds;
    }

    /**
     * Expects the program string as an optional first token containing dmtask or java, then
     * minimum heap MB, maximum heap MB, encoding, then any of -debug, -profile, -simple,
     * -pushdown. Returns 0 once the child has exited and its output is drained, or -1 when
     * launching fails or the wait is interrupted. The child's own exit code goes to exitValue.
     */
    public int exec() throws Exception {
        this.programPath = this.programPath.trim();
        List<String> args = getProgramCmdList(this.programPath);

        //parsing data management commandline arguments
        int n = 0;
        String s = null;
        // Skips the launcher token only when it contains dmtask or java. For example, "dmtask 64
        // 512 UTF-8 -debug" gives minm 64, maxm 512, encoding UTF-8 and bdebug true.
        if (args.get(n).indexOf("dmtask") != -1) {
            n++;
        } else if (args.get(n).indexOf("java") != -1) {
            n++;
        }

        int minm = 32;
        int maxm = 32;
        String encoding = "";
        // A missing or non-numeric heap token throws IndexOutOfBoundsException or
        // NumberFormatException out of exec, before any lock file or process exists.
        s = args.get(n);
        minm = Integer.parseInt(s);
        n++;
        s = args.get(n);
        maxm = Integer.parseInt(s);
        n++;
        encoding = args.get(n);
        n++;

        boolean bdebug = false;
        boolean bprofile = false;
        boolean bSimple = false;
        boolean bPushdown = false;

        // Unknown tokens are ignored, and a repeated flag simply stays true.
        for (; n < args.size(); n++) {
            if (args.get(n).equals("-debug")) {
                bdebug = true;
            } else if (args.get(n).equals("-profile")) {
                bprofile = true;
            } else if (args.get(n).equals("-simple")) {
                bSimple = true;
            } else if (args.get(n).equals("-pushdown")) {
                bPushdown = true;
            }
        }
        List<String> cmds = getCommand(minm, maxm, bdebug, bprofile, bSimple,
                bPushdown, encoding);
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("DM Command[");
        for (int i = 0; i < cmds.size(); i++) {
            if (i > 0) {
                sbuf.append(" ");
            }
            sbuf.append(cmds.get(i));
        }
        sbuf.append("]");
        command = sbuf.toString();
        pb.command(cmds);
        // Merges stderr into stdout so the single stdout monitor sees both.
        pb.redirectErrorStream(true);

        // The lock file is written before the launch. If the launch fails, the lock file is
        // removed and any started child has its streams closed and is destroyed before -1 is
        // returned.
        try {
            updateLockFile();
            invokeDataManagement();
        } catch (Exception e) {
            deleteLockFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
            return -1;
        }
        try {
            // Closing stdin gives a child that reads input end of stream, so it cannot wait
            // forever for more.
            childProcess.getOutputStream().close();
            exitValue = childProcess.waitFor();
            // Joining the monitor thread waits until all child output has been consumed, so the
            // log is complete before exec returns.
            mstdout.t.join();
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            // Cleanup also runs on success, so the lock file and the child's streams never outlive
            // exec.
            deleteLockFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
        }
        return 0;
    }

    /**
     * Starts the process from pb, then creates the process, stdout and lock-file monitors. Any
     * failure, including an Error, is added to outputLog and rethrown as an Exception, which
     * triggers exec's cleanup branch.
     */
    protected void invokeDataManagement() throws Exception {
        try {
            childProcess = pb.start();
            mprocess = new MonitorProcess("DataManagementRunner");
            OutputStream stdin = childProcess.getOutputStream();
            mstdout = new MonitorStdout(childProcess.getInputStream(),
                    scriptEncoding);
            mstdout.setProgramPath(programPath);
            mstdout.init();
            mlock = new MonitorLockFile();

            // Append data management command to output
            mstdout.appendLog(command + "\n");

            // The script goes to stdin only when non-empty. A blank or unsupported scriptEncoding
            // falls back to the platform default charset.
            if (!script.equals("")) {
                OutputStreamWriter osw = null;
                try {
                    if (scriptEncoding == null || scriptEncoding.trim().isEmpty()) {
                        osw = new OutputStreamWriter(stdin);
                    } else {
                        osw = new OutputStreamWriter(stdin, scriptEncoding);
                    }
                } catch (UnsupportedEncodingException e) { 
                    osw = new OutputStreamWriter(stdin);
                }
                
                scriptBIn = new BufferedWriter(osw);
                
                scriptBIn.write(script);
                scriptBIn.flush();
                // Closing the writer also closes the child's stdin, so the script is the child's
                // whole input.
                scriptBIn.close();
            }
        } catch (Throwable t) {
            outputLog = outputLog + t.getMessage();
            throw new Exception(t);
        }
    }
}
