/*
 * Launches a recovery job as a child JVM running rdm11.jar and feeds it the script on stdin. exec
 * parses the program string for min and max heap sizes in megabytes and optional -debug and
 * -profile flags. getCommand builds the java command with heap, encoding, directory and agent
 * arguments, and the joined command is kept in the command field for logging.
 * invokeRecoveryDMRunner starts the process, attaches the output and lock monitors, logs the
 * command and writes the script if it is not empty. exec then waits for the exit and the reader
 * thread, and cleans up the lock file and the process.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class RunnerDMRecovery extends AbstractJCSRunner implements StepNameTable {
    
    /**
     * Parsed by exec; if it contains java, its first token becomes the executable.
     */
    public String programPath = "";
 
    /**
     * Writer over the child's stdin, used once per run to pass the script.
     */
    private BufferedWriter scriptBIn = null;
    
    private String command = "";
    
    public RunnerDMRecovery() {
    }
    
    public RunnerDMRecovery(String program) {
        this.programPath = program;
    }
    
    @Override
    public void setProgram(String program) {
        this.programPath = program;
    }
    
    private List<String> getCommand(int minm, int maxm, boolean bdebug, boolean bprofile) {
        List<String> cmds = new ArrayList<String>();
        FortifyUtil util = new FortifyUtil();
        StringBuffer sbuf = new StringBuffer();
        // The agent system path property is the base for the jdbc directory passed to the child.
        String agent_home = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
        // Same clamp as the other JVM runners: for example, 128 and 64 become -Xms128m -Xmx128m.
        if (minm < 32) minm = 32;
        if (maxm < minm) maxm = minm;
        // The executable is the first program token if the string mentions java; otherwise it is
        // java under JRE_HOME, then under JAVA_HOME, or the bare name.
        if (programPath.toLowerCase().indexOf("java") != -1) {
            List<String> args = getProgramCmdList(programPath);
            sbuf.append(args.get(0));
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
        
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        if (!option.equals(""))
            cmds.addAll(getProgramCmdList(option));
        
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Xms").append(minm).append("m");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Xmx").append(maxm).append("m");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        // Passes this JVM's file.encoding on, so the child's default charset matches the
        // default-charset writer that sends it the script.
        String fileEncode = System.getProperty("file.encoding");
        if (fileEncode != null) {
            sbuf.delete(0, sbuf.length());
            sbuf.append("-Dfile.encoding=").append(fileEncode);
            cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        }
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Duser.dir=").append(workingDirectory);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Denv.dir=").append(agentEnvDirectory);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Djdbc.dir=").append(agent_home).append(File.separatorChar).append("lib").append(File.separatorChar).append("jdbc");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        
        // The jarloader agent comes from bin under agentEnvDirectory and receives that directory
        // as its argument, with ",debug" appended in debug mode, as in
        // -javaagent:/abs/env/bin/jarloader.jar=/abs/env,debug.
        File jarFile = new File(agentEnvDirectory, "bin/jarloader.jar");
        sbuf.delete(0,sbuf.length());
        sbuf.append("-javaagent:").append(jarFile.getAbsolutePath()).append("=").append(agentEnvDirectory);
        if (bdebug) sbuf.append(",debug");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        // With -jar, the main class comes from the jar's manifest and every later token goes to
        // the program, so -debug and -profile have to stay after the jar path.
        cmds.add("-jar");
        sbuf.delete(0,sbuf.length());
        sbuf.append(agentEnvDirectory).append(File.separatorChar).append("bin").append(File.separatorChar).append("rdm11.jar");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        if (bdebug) cmds.add("-debug");
        if (bprofile) cmds.add("-profile");
        return cmds;
    }
    
    @Override
    public int exec() throws Exception {
        // program, min memory (MB), max memory (MB), then optional -debug and -profile
        programPath = programPath.trim();
        List<String> args = getProgramCmdList(programPath);
        int n = 0;
        // Skips a leading dmtask or java token. Two numbers must follow: a missing one throws
        // IndexOutOfBoundsException, and a non-number throws NumberFormatException.
        if (args.get(n).indexOf("dmtask") != -1) {
            n++;
        } else if (args.get(n).indexOf("java") != -1) {
            n++;
        }
        int minm = 32;
        int maxm = 32;
        minm = Integer.parseInt(args.get(n));
        n++;
        maxm = Integer.parseInt(args.get(n));
        n++;
        boolean bdebug = false;
        boolean bprofile = false;
        // Two optional slots, each either -debug or -profile, in either order; any other token in
        // a slot is ignored.
        if (n < args.size()) {
            if (args.get(n).equals("-debug")) {
                bdebug = true;
            } else if (args.get(n).equals("-profile")) {
                bprofile = true;
            }
        }
        n++;
        if (n < args.size()) {
            if (args.get(n).equals("-debug")) {
                bdebug = true;
            } else if (args.get(n).equals("-profile")) {
                bprofile = true;
            }
        }
        List<String> cmds = getCommand(minm, maxm, bdebug, bprofile);
            
        // Show Command
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("DM Command[");
        for (int i = 0; i < cmds.size(); i++) {
            if (i > 0) sbuf.append(" ");
            sbuf.append(cmds.get(i));
        }
        sbuf.append("]");
        command = sbuf.toString();
        
        pb.command(cmds);
        pb.redirectErrorStream(true);
        
        try {
            updateLockFile();
            invokeRecoveryDMRunner();
        } catch (Exception e) {
            // A start failure returns -1 without adding to outputLog; if the process did start,
            // its streams are closed and it is destroyed.
            deleteLockFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
            return -1;
        }
        
        try
        {
            // Stdin may already be closed by the script writer; the join makes sure all output is
            // captured before cleanup.
            childProcess.getOutputStream().close();
            exitValue = this.childProcess.waitFor();
            mstdout.t.join();
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            // An interrupt returns -1 with the interrupt flag kept, and the finally block still
            // cleans up.
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            deleteLockFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
        }
        // Returns 0 after any completed run; the child's exit code is kept in exitValue.
        return 0;
    }
    
    protected void invokeRecoveryDMRunner() throws Exception {
        try
        {
            this.childProcess = this.pb.start();
            this.mprocess = new MonitorProcess("RecoveryDMRunner");
            OutputStream stdin = this.childProcess.getOutputStream();
            this.mstdout = new MonitorStdout(this.childProcess.getInputStream(), scriptEncoding);
            this.mstdout.setProgramPath(programPath);
            this.mstdout.init();
            this.mlock = new MonitorLockFile();
            this.mstdout.appendLog(command+"\n");
            // pass the recovery script to the child process on stdin
            if (!script.equals("")) {
                OutputStreamWriter osw = new OutputStreamWriter(stdin);
                this.scriptBIn = new BufferedWriter(osw);
                scriptBIn.write(script);
                scriptBIn.flush();
                scriptBIn.close();
            }
        } catch (Throwable t) {
            outputLog = outputLog + t.getMessage();
            // Throwables are wrapped so that exec treats them as a start failure.
            throw new Exception(t);
        }
    }

}
