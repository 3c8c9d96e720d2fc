package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the BDXmlWrapper class from com.lanmeren.bd.jar in a child JVM and passes it an input file
 * with -f. That input file is deleted after every run, whether the run succeeds or fails.
 */
public class RunnerBigData extends AbstractJCSRunner implements StepNameTable {
    
    /**
     * Raw program string parsed by exec; if it contains java, its first token also becomes the
     * executable in getCommand.
     */
    public String programPath = "";
    
    private long pid = -1;
    private String command = "";
    /**
     * Input file path recorded by getCommand so that deleteRunnerFile can remove it after the run.
     */
    private String filePath;
    
    public RunnerBigData() {
    }
    
    public RunnerBigData(String program) {
        this.programPath = program;
    }
    
    @Override
    public void setProgram(String program) {
        this.programPath = program;
    }
    
    private List<String> getCommand(int minm, int maxm, boolean bdebug, String filePath) {
        List<String> cmds = new ArrayList<String>();
        FortifyUtil util = new FortifyUtil();
        StringBuffer sbuf = new StringBuffer();
        String agent_home = workingDirectory;
        // Heap sizes are clamped: values below 32 become 32, and max is raised to min, so 16 and 8
        // give -Xms32m -Xmx32m.
        if (minm < 32) minm = 32;
        if (maxm < minm) maxm = minm;
        // If the program string mentions java in any case, its first token is the executable;
        // otherwise JRE_HOME, then JAVA_HOME, supplies the bin prefix, and with neither set the
        // bare name java is used.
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
        // Extra JVM options from the inherited option string go right after the executable, before
        // the heap flags.
        if (!option.equals(""))
            cmds.addAll(getProgramCmdList(option));
        
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Xms").append(minm).append("m");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Xmx").append(maxm).append("m");
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));
        sbuf.delete(0, sbuf.length());
        sbuf.append("-Duser.dir=").append(agent_home);
        cmds.add(util.doSkipFortifyCheck(sbuf.toString()));

        cmds.add("-cp");
        // The jar is taken from lib under the working directory, which is also passed to the child
        // as user.dir.
        cmds.add(agent_home + File.separatorChar + "lib" + File.separatorChar + "com.lanmeren.bd.jar");
        cmds.add("com.lanmeren.bd.core.BDXmlWrapper");
        if (bdebug)
            cmds.add("--debug");
        cmds.add("-f");
        cmds.add(filePath);
        this.filePath = filePath;
        return cmds;
    }
    
    @Override
    public int exec() throws Exception {
        // program, min memory (MB), max memory (MB), then optional -debug and -f <file>
        programPath = programPath.trim();
        List<String> args = getProgramCmdList(programPath);
        int n = 0;
        // Skips a leading dmtask or java token so that n points at the min heap value; for
        // example, "java 64 256 -f in.xml" yields minm 64 and maxm 256. A non-number there makes
        // parseInt throw out of exec.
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
        String filePath = "";
        // Each of the two slots accepts -debug or -f. After -f, n sits on the path, so the n++
        // below moves on to the next flag and the two flags may come in either order.
        if (n < args.size()) {
            if (args.get(n).equals("-debug")) {
                bdebug = true;
            } else if (args.get(n).equals("-f")) {
                n++;
                filePath = args.get(n);
            }
        }
        n++;
        if (n < args.size()) {
            if (args.get(n).equals("-debug")) {
                bdebug = true;
            } else if (args.get(n).equals("-f")) {
                n++;
                filePath = args.get(n);
            }
        }
        // Without -f, filePath stays empty and the child receives -f followed by an empty
        // argument.
        List<String> cmds = getCommand(minm, maxm, bdebug, filePath);
            
        // Show Command
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("BD Command[");
        for (int i = 0; i < cmds.size(); i++) {
            if (i > 0) sbuf.append(" ");
            sbuf.append(cmds.get(i));
        }
        sbuf.append("]");
        // Kept so that invokeBigData can write the full command line into the output log.
        command = sbuf.toString();
        
        pb.command(cmds);
        // Stderr is merged into stdout so that the single monitor reader captures both.
        pb.redirectErrorStream(true);
        
        try {
            updateLockFile();
            invokeBigData();
        } catch (Exception e) {
            deleteLockFile();
            deleteRunnerFile();
            outputLog = outputLog + e.getMessage() + "\n";
            return -1;
        }
        
        try
        {
            // Closing stdin tells the child that no input will come, and the join waits for the
            // reader thread so that all output is logged before cleanup.
            childProcess.getOutputStream().close();
            exitValue = this.childProcess.waitFor();
            mstdout.t.join();
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            // An interrupt returns -1 with the interrupt flag kept, and the finally block below
            // still cleans up.
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            deleteLockFile();
            deleteRunnerFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
        }
        // Returns 0 whenever the child finishes, whatever its exit code, which is left in
        // exitValue.
        return 0;
    }
    
    protected void invokeBigData() throws Exception {
        try {
            this.childProcess = this.pb.start();
            this.mprocess = new MonitorProcess("BigDataRunner");
            this.mstdout = new MonitorStdout(this.childProcess.getInputStream(), scriptEncoding);
            this.mstdout.setProgramPath(programPath);
            this.mstdout.init();
            this.mlock = new MonitorLockFile();
            this.mstdout.appendLog(command+"\n");
        } catch (Throwable t) {
            outputLog = outputLog + t.getMessage();
            // Any Throwable, Errors included, is wrapped so that exec's catch treats it as a start
            // failure.
            throw new Exception(t);
        }
    }
    
    private void deleteRunnerFile() {
        File f = new File(filePath);
        // File.delete returns false instead of throwing when the file is missing, so this cleanup
        // does not break exec.
        f.delete();
    }
}
