/*
 * Runs a script or program as a child process and watches it through three daemon threads that
 * share this object's fields. The setters fill the ProcessBuilder and the plain fields, and exec,
 * which returns 0 here, is what launches the process. MonitorProcess resolves the pid and can
 * report it to the agent over TCP. MonitorStdout reads the output line by line, hides and masks
 * it, and hands it to the OutputLogWriter. MonitorLockFile polls the lock file and forces a stop
 * through interrupt when the file disappears. childProcess, pid, olw and the stop flags are
 * shared, so childProcess and olw must be set before the monitors start.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.jobhandler.JobHandler;
import com.lanmeren.trinity.jcs2.jcsrun.lock.LockFileUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import resource.monitor.oshi.JNAProcessUtil;
import resource.monitor.oshi.ProcessUtil;

/**
 * Here exec returns 0 and setProgram and setCommandProgram do nothing, so no process is started
 * unless exec is overridden.
 */
public class AbstractJCSRunner implements IJCSRunner {
    /**
     * Created in the constructor; setEnvVar, setWorkingDirectory and setTmpFilePath configure it
     * before a launch.
     */
    protected ProcessBuilder pb = null;
    /**
     * Read by all three monitor threads and by interrupt; while it is null, the stdout reader and
     * the pid lookup take their no-child branches.
     */
    protected Process childProcess = null;
    protected JNAProcessUtil pu;
    public String outputLog = "";
    /**
     * Stays -1 until a launch stores the child's exit code.
     */
    public int exitValue = -1;
    protected String script = ""; //script data
    protected String scriptFile = ""; //script absolute file path
    protected String arguments = "";
    protected Vector<String> dataFileList = new Vector<String>();
    protected String workingDirectory = "";
    protected String agentEnvDirectory = "";
    protected String tmpFilePath = "";
    protected boolean processMonitorFlag = false;

    protected String userid = "";
    protected String secret = "";
    protected String server = "";
    protected String port = "";
    protected String scriptEncoding = "";
    protected String scriptContent = "";
    protected String uuid = "";
    protected String uuidAddStep = "";

    protected Vector<Map<String, String>> ftpList = new Vector<Map<String, String>>();

    protected File fileLock = null; //lock file
    protected File fileJSON = null; //job file

    /**
     * bStoppedFlag ends the lock-file watch without a forced stop. bForcedStopFlag is set by that
     * watch, then makes MonitorStdout report the forced stop and makes closeStreams return early.
     */
    protected boolean bStoppedFlag = false;
    protected boolean bForcedStopFlag = false;
    /**
     * Written by MonitorProcess and read by interrupt to find the child processes to destroy; -1
     * means no pid was found.
     */
    protected long pid = -1;

    public MonitorProcess mprocess = null;
    public MonitorStdout mstdout = null;
    public MonitorLockFile mlock = null;

    protected String option = "";
    public OutputLogWriter olw = null;

    protected boolean bLoadProfile = false;
    protected boolean bNormalStop = false;

    protected String sqlReportKey;
    protected String sqlReportFileName;

    /**
     * Lazy state for checkMaskLog: the config is read once, and masking runs only if at least one
     * rule loaded.
     */
    private boolean finishInitLogMask = false;
    private boolean bLogMaskSetting = false;
    private List<LogMaskSetting> logMaskList = new ArrayList<LogMaskSetting>();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    protected String lockFileName;

    /**
     * Lowercased once; any name without "windows" counts as Linux in isLinux and in the quote
     * handling of getProgramCmdList.
     */
    String osname = System.getProperty("os.name").toLowerCase();

    public AbstractJCSRunner() {
        pb = new ProcessBuilder();
    }

    @Override
    public void setProcessMonitorFlag(boolean processMonitorFlag) {
        this.processMonitorFlag = processMonitorFlag;
    }

    @Override
    public void setUserID(String userid) {
        this.userid = userid;
    }

    @Override
    public void setPassword(String passwd) {
        this.secret = passwd;
    }

    @Override
    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public void setProgram(String program) {
    }

    @Override
    public void setCommandProgram(String program) {
    }

    @Override
    public void setScript(String s) {
        this.script = s;
    }

    @Override
    public void setScriptFile(String sf) {
        this.scriptFile = sf;
    }

    @Override
    public void setArgument(String args) {
        this.arguments = args;
    }

    @Override
    public void setEnvVar(Map<String, String> vars) {
        // Writes into the builder's own environment map, so the values apply to every process
        // started later from pb. Null or empty keys are skipped, and a null value becomes ""
        // through trimBackSlash.
        Map<String, String> env = pb.environment();
        Iterator<String> it = vars.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key == null || key.isEmpty()) continue;
            String value = trimBackSlash(vars.get(key));
            env.put(key, value);
        }
    }

    /**
     * Each pair of adjacent backslashes becomes one. After a pair, ch2 is reset so a third
     * backslash starts a new pair: four backslashes become two, and three become two as well. A
     * null input gives "".
     */
    public String trimBackSlash(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        char[] chs = s.toCharArray();
        char ch2, ch1;
        ch1 = ch2 = ' ';
        for (int n = 0; n < chs.length; n++) {
            ch1 = chs[n];
            if (ch1 == '\\' && ch2 == '\\') {
                ch2 = ' ';
                continue;
            }
            sb.append(ch1);
            ch2 = ch1;
        }
        return sb.toString();
    }

    @Override
    public boolean setWorkingDirectory(String workingDir) {
        // A missing path or a plain file returns false and leaves the old directory and pb
        // unchanged.
        File f = new File(workingDir);
        if (!f.exists()) return false;
        if (!f.isDirectory()) return false;
        this.workingDirectory = workingDir;
        pb.directory(f);
        return true;
    }

    @Override
    public boolean setAgentEnvDirectory(String agentEnvDirectory) {
        File f = new File(agentEnvDirectory);
        if (!f.exists()) return false;
        if (!f.isDirectory()) return false;
        this.agentEnvDirectory = agentEnvDirectory;
        return true;
    }

    @Override
    public boolean setTmpFilePath(String tmpFilePath) {
        File f = new File(tmpFilePath);
        if (!f.exists()) return false;
        if (!f.isDirectory()) return false;
        this.tmpFilePath = tmpFilePath;
        // This also moves the builder's directory, so whichever of setWorkingDirectory and
        // setTmpFilePath runs last sets where the child starts.
        pb.directory(f);
        return true;
    }

    @Override
    public void setFtpList(List<Map<String, String>> list) {
        // Replaces the contents rather than the reference, so the Vector held by this object is
        // reused.
        this.ftpList.removeAllElements();
        this.ftpList.addAll(list);
    }

    @Override
    public void setOutputLogWriter(OutputLogWriter olw) {
        this.olw = olw;
    }

    @Override
    public void setDataFile(List<String> fileList) {
        dataFileList.removeAllElements();
        dataFileList.addAll(fileList);
    }

    @Override
    public void setLockFileName(String lockFileName) {
        this.lockFileName = lockFileName;
    }

    @Override
    public void interrupt() {
        try {
            // Stops the stdout reader first, so it does not keep reading while the processes are
            // torn down.
            if (mstdout != null && mstdout.t != null) mstdout.t.interrupt();
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        }

        try {
            // On an abnormal stop, every child process under pid is destroyed through ProcessUtil,
            // given the working directory plus a separator. The finally block then force-kills the
            // direct child even if that cleanup threw.
            if (!bNormalStop) {
                ProcessUtil util = new ProcessUtil(workingDirectory + File.separator);
                util.destroyAllChildProcess(pid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(childProcess != null) {
                childProcess.destroyForcibly();
            }
        }
    }

    protected boolean writeJSONFile(String passData, String encoding) throws Exception {
        // Both tmpFilePath and uuid must be set, although the file is named after uuidAddStep.
        if(tmpFilePath.equals(""))
            throw new Exception("Write JSON file failed: tmp directory is empty");
        if(uuid.equals(""))
            throw new Exception("Write tmp file failed: uuid is empty");

        // A separator is added only when missing, e.g. "/tmp/jcs" and step id "u1-2" give
        // "/tmp/jcs/u1-2.json"; an existing file is overwritten.
        String tmpfile = tmpFilePath;
        if(tmpfile.endsWith(File.separator))
        {
            tmpfile= tmpfile + uuidAddStep + ".json";
        }
        else
        {
            tmpfile= tmpfile + File.separator + uuidAddStep + ".json";
        }
        fileJSON = new File(tmpfile);

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        Writer out = null;
        try {
            fos = new FileOutputStream(fileJSON);
            osw = new OutputStreamWriter(fos, encoding);
            out = new BufferedWriter(osw);
            out.write(passData);
            out.flush();
        } catch (IOException e1) {
            // IO and security errors are rethrown as one Exception that names the path; the
            // finally block closes the writers quietly.
            throw new Exception("Write JSON file '"+ tmpfile + "' failed. "+e1.getMessage());
        } catch (java.lang.SecurityException e) {
            throw new Exception("Write JSON file '" + tmpfile + "' failed. " + e.getMessage());
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e2) {/*do nothing*/}
            try {
                if (osw != null) osw.close();
            } catch (IOException e2) {/*do nothing*/}
            try {
                if (fos != null) fos.close();
            } catch (IOException e2) {/*do nothing*/}
        }
        return true;
    }

    protected void deleteJSONFile()
    {
    }

    protected boolean isJSONFileExisting() {
        // An unset file counts as existing, so a check made before any JSON is written does not
        // report it as missing.
        if(fileJSON == null)
        {
            System.out.println("JSONfile is null");
            return true;
        }
        System.out.println("JSONfile="+fileJSON.toString());
        if(fileJSON.exists()) return true;
        else
            return false;
    }

    protected  boolean updateLockFile() throws Exception {
        // Requires a lock file name. fileLock is resolved before the write, so isLockFileExisting
        // and MonitorLockFile watch the same file that gets the status "running" and this
        // JobHandler.PID.
        if(lockFileName == null || lockFileName.isEmpty()) {
            throw new Exception("Write lock file failed, lockFileName is null or empty!");
        }
        fileLock = LockFileUtil.getLockFile(lockFileName);
        HashMap<String, String> content = new HashMap<>();
        content.put("status", "running");
        content.put("pid", JobHandler.PID);
        try {
            LockFileUtil.update(lockFileName, content);
        } catch(Exception e) {
            throw new Exception("Write lock file '"+ fileLock.getAbsolutePath() + "' failed. "+e.getMessage());
        }
        return true;
    }

    protected void deleteLockFile() {
    }

    protected boolean isLockFileExisting() {
        // Returns true while fileLock is unset, so MonitorLockFile does not force a stop before
        // updateLockFile has run.
        if(fileLock == null)
            return true;

        if(fileLock.exists())
            return true;
        else
            return false;
    }

    @Override
    public int exec() throws Exception {
        return 0;
    }

    /**
     * The constructor starts the thread at once, so childProcess must already be set or the
     * no-argument lookup is used. With monitoring on, it sends e.g. "CHILD_ADD=1234=SQL:" to the
     * agent, and pingJCSAgent then adds "=" and the step uid.
     */
    protected class MonitorProcess implements Runnable {
        public Thread t = null;
        public String stepType = "";

        public MonitorProcess(String stepType) {
            this.stepType = stepType;
            t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            pu = new JNAProcessUtil();
            if (childProcess == null)
                pid = pu.getProcessId();
            else
                pid = pu.getProcessId(childProcess);
            if (processMonitorFlag && pid != -1L) {
                returnPID("CHILD_ADD=" + pid + "=" + stepType + ":");
            }
        }
    }

    private void initLogMask() {
        // The path is resolved against the working directory, so setWorkingDirectory must run
        // before the first checkMaskLog call, since the file is looked up only once.
        File f = new File(workingDirectory, "cfg/logmask.cfg");
        if (f.exists()) {
            loadLogMask(f);
            if (logMaskList.size() > 0) bLogMaskSetting = true;
        }
    }

    /**
     * Reads UTF-8 lines and skips lines whose trimmed text starts with "#". A line must split into
     * exactly two words, a pattern and its replacement, to become a rule. A read error ends
     * loading silently and keeps the rules read so far.
     */
    private void loadLogMask(File f) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String temp = "";
            while ((temp = br.readLine()) != null) {
                if (temp.trim().startsWith("#")) continue;
                List<String> list = getLogMaskList(temp.trim());
                if (list.size() == 2) {
                    logMaskList.add(new LogMaskSetting(list.get(0), list.get(1)));
                }
            }
        } catch (Exception e) {
            /*do nothing*/
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on spaces and tabs and honours single and double quotes on every OS. Inside quotes, a
     * backslash before a quote or a backslash yields that character; outside quotes, only before a
     * single quote or a backslash. A backslash before any other character, as in \S, is kept.
     * Example: "pw=\S+" '***' gives [pw=\S+, ***].
     */
    private List<String> getLogMaskList(String str) {
        List<String> cmdArgs = new ArrayList<String>();
        StringBuffer sbuf = new StringBuffer();
        boolean bFlag = false;
        char quotechar = ' ';

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (bFlag) {
                if (ch == quotechar) {
                    // A closing quote ends a word even when it is empty, so "" yields an empty
                    // entry.
                    cmdArgs.add(sbuf.toString());
                    sbuf = new StringBuffer();
                    bFlag = false;
                } else {
                    if (ch == '\\' && i < str.length() - 1) {
                        char ch1 = str.charAt(i + 1);
                        if (ch1 == '\'' || ch1 == '\"' || ch1 == '\\') {
                            i++;
                            if (ch1 == '\'' || ch1 == '\"')
                                ch = ch1;
                            else if (ch1 == '\\')
                                ch = '\\';
                        }
                    }
                    sbuf.append(ch);
                }
            } else {
                if ((ch == ' ' || ch == '\t') && sbuf.length() > 0) {
                    cmdArgs.add(sbuf.toString());
                    sbuf = new StringBuffer();
                } else if ((ch == ' ' || ch == '\t') && sbuf.length() == 0) {
                    continue;
                } else {
                    if (ch == '\"') {
                        bFlag = true;
                        quotechar = ch;
                    } else if (ch == '\'') {
                        bFlag = true;
                        quotechar = ch;
                    } else {
                        if (ch == '\\' && i < str.length() - 1) {
                            char ch1 = str.charAt(i + 1);
                            if (ch1 == '\'' || ch1 == '\\') {
                                i++;
                                if ((ch1 == '\'') || ch1 == '\"')
                                    ch = ch1;
                                else if (ch1 == '\\')
                                    ch = '\\';
                            }
                        }
                        sbuf.append(ch);
                    }
                }

            }
        }

        // A trailing word is kept only if it has non-blank text, while a quoted word is added
        // whatever it holds.
        if (!sbuf.toString().trim().equals("")) cmdArgs.add(sbuf.toString());

        return cmdArgs;
    }

    /**
     * Called for every ordinary output line. The first call loads the config, and later calls
     * reuse the loaded rules.
     */
    public String checkMaskLog(String line) {
        if (!finishInitLogMask) {
            initLogMask();
            finishInitLogMask = true;
        }
        if (bLogMaskSetting) line = maskLog(line);
        return line;
    }

    /**
     * Rules apply in file order, each to the output of the one before it.
     */
    private String maskLog(String s) {
        if (logMaskList.size() > 0) {
            Iterator<LogMaskSetting> ite = logMaskList.iterator();
            while (ite.hasNext()) {
                LogMaskSetting mask = ite.next();
                s = mask.replace(s);
            }
        }
        return s;
    }

    /**
     * Starts reading only when init is called, so setCallBack, setMaskPattern, setProgramPath and
     * setbDoHideKey must come first. Ordinary lines are written out one at a time as they arrive.
     * Step and global variable lines wait in varSBuf and are written together at the end.
     */
    protected class MonitorStdout implements Runnable {
        protected InputStreamReader isr;
        protected BufferedReader stdout;
        private InputStream is;
        private String encoding;
        private ILogCallBack callBack;
        private Pattern maskPattern;
        private boolean isMask = false;
        public Thread t = null;
        /**
         * Collects one line at a time and is cleared after each write. Text added through
         * appendLog or the program path header goes out with the next line.
         */
        public StringBuffer sbuf = new StringBuffer();
        public StringBuffer varSBuf = new StringBuffer();
        private String programPath;
        private boolean inEncryptFunction = false;
        private boolean bReplace = false;
        private boolean bDoHideKey = false;
        private int matchpcnt = 0;
        private int pcnt = 0;
        private boolean bHasText = false;

        public MonitorStdout(InputStream is, String encoding) {
            this.is = is;
            this.encoding = encoding;
        }

        public void init() {
            try {
                // A blank or unsupported encoding falls back to the platform default charset.
                if (encoding != null && !encoding.trim().isEmpty()) {
                    this.isr = new InputStreamReader(is, encoding);
                } else {
                    this.isr = new InputStreamReader(is);
                }
            } catch (UnsupportedEncodingException e) {
                this.isr = new InputStreamReader(is);
            }

            stdout = new BufferedReader(isr);
            t = new Thread(this);
            t.setName("Monitor Stdout");
            t.setDaemon(true); // set as daemon thread so if main thread exit then all daemon thread also died.
            t.start();
        }

        public void setCallBack(ILogCallBack callBack) {
            this.callBack = callBack;
        }

        public void setMaskPattern(Pattern maskPattern) {
            this.maskPattern = maskPattern;
        }

        public void setProgramPath(String programPath) {
            this.programPath = programPath;
        }

        public void setbDoHideKey(boolean bDoHideKey) {
            this.bDoHideKey = bDoHideKey;
        }

        private void sleep(long millis) //>=0

        {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                // nothing
            }
        }

        public void run() {
            String line = null;
            int c = 0;
            StringBuffer stdoutErrorMsg = new StringBuffer();
            try {
                if (programPath != null)
                    sbuf.append("ProgramPath = ").append(programPath).append("\n");

                boolean bRunning = true;
                // Polls rather than blocking on readLine, so the loop can notice that the child
                // has ended.
                while (bRunning) {
                    try {
                        if (stdout.ready() == false) {
                            if (childProcess != null) {
                                try {
                                    // exitValue throws IllegalThreadStateException while the child
                                    // runs, so a return here means it has exited and reading
                                    // stops; otherwise the loop waits 50 ms.
                                    childProcess.exitValue();
                                    bRunning = false;
                                    break;
                                } catch (IllegalThreadStateException e) {
                                    sleep(50);
                                }

                            } else
                                sleep(50);
                            continue;
                        }
                    } catch (IOException e) {
                        bRunning = false;
                        break;
                    }

                    try {
                        line = stdout.readLine();
                        if (line == null) break;
                    } catch (IOException e) {
                        // Read failures are not thrown. They are collected into a marked block
                        // that is appended to the final log, with the number of the line being
                        // read.
                        stdoutErrorMsg.append("\n##### begin stdout error #####\nline=").append(c + 1).append("\n")
                                .append("This process stdout IO Error (" + e.getClass().getSimpleName() + "): ")
                                .append(e.getMessage() == null ? "unknown i/o error" : e.getMessage()).append("\n")
                                .append("#####  end stdout error  #####\n");
                        break;
                    } catch (OutOfMemoryError e) {
                        Runtime rt = Runtime.getRuntime();
                        int mb = 1024 * 1024;
                        stdoutErrorMsg.append("\n##### begin stdout error #####\nline=").append(c + 1).append("\n")
                                .append("This process stdout causes out of memory (" + e.getClass().getSimpleName() + "): ")
                                .append(e.getMessage() == null ? "unknown error" : e.getMessage()).append("\n")
                                .append("Heap utilization statistics [MB]\n").append("Used Memory: " + (rt.totalMemory() - rt.freeMemory()) / mb).append("\n")
                                .append("Free Memory: " + rt.freeMemory() / mb).append("\n")
                                .append("Total Memory: " + rt.totalMemory() / mb).append("\n")
                                .append("Max Memory: " + rt.maxMemory() / mb).append("\n")
                                .append("#####  end stdout error  #####\n");
                        bRunning = false;
                        // After running out of memory, the reader is closed and the loop ends; the
                        // heap figures are in MB.
                        close();
                        break;
                    } catch (Throwable e) {
                        stdoutErrorMsg.append("\n##### begin stdout error #####\n(line=").append(c + 1).append("\n")
                                .append("This process stdout Unexpected Error (" + e.getClass().getSimpleName() + "): ")
                                .append(e.getMessage() == null ? "unknown error" : e.getMessage()).append("\n")
                                .append("#####  end stdout error  #####\n");
                    }

                    c++;
                    processStdout(line, c);

                    // With no child process, reading ends as soon as no more input is buffered,
                    // and any pending text is dropped.
                    if (childProcess == null && stdout.ready() == false) {
                        sbuf.setLength(0);
                        break;
                    }
                }

                // Set by MonitorLockFile when the lock file vanished, so the log records the
                // forced stop.
                if (bForcedStopFlag) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");

                    sbuf.append("[" + sdf.format(Calendar.getInstance().getTime()) + "] This process was forced to stop!");
                }

                sbuf.append(stdoutErrorMsg);

                // append the collected step/global variable lines at the end
                sbuf.append(varSBuf);

                // Nothing is written when the forced-stop note, the errors and the variable lines
                // are all empty.
                if (sbuf == null || sbuf.length() == 0) return;
                if (olw != null) {
                    olw.write(sbuf.toString());
                    olw.flush();
                } else {
                    System.out.println(sbuf.toString());
                }
                sbuf.setLength(0);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Replaces every argument after the first top-level comma of sysdba.aes_encrypt with
         * 'xxx'. For example, "select sysdba.aes_encrypt('abc', 'key') from t" becomes "select
         * sysdba.aes_encrypt('abc','xxx') from t". The match ignores case. If the call does not
         * close on this line, inEncryptFunction, pcnt, matchpcnt and bReplace carry over, and the
         * next line continues in the loop below.
         */
        private String hideEncryptInfo(String s) {
            StringBuilder sb = new StringBuilder();
            String s1 = s.toLowerCase();
            int idx2, idx1 = 0;

            if (!inEncryptFunction) {
                // Each new line outside a call restarts the bracket counters.
                matchpcnt = 0;
                pcnt = 0;
                while (true) {
                    idx2 = s1.indexOf("sysdba.aes_encrypt", idx1);
                    if (idx2 == -1 && sb.length() == 0) return s;
                    if (idx2 == -1 && sb.length() > 0)
                        return sb.toString() + s.substring(idx1);

                    sb.append(s.substring(idx1, idx2 + 18));
                    idx1 = idx2 + 18 + 1;  //"sysdba.aes_encrypt(" length = 19
                    inEncryptFunction = true;
                    bHasText = false;
                    // Starts one character back so the opening bracket is counted and copied.
                    for (int n = idx1 - 1; n < s.length(); n++) {
                        char ch1 = s.charAt(n);
                        if (!bHasText && ch1 != ' ' && ch1 != '\t' && ch1 != '\r' && ch1 != '\n' && ch1 != '(') bHasText = true;

                        if (ch1 == '(') {
                            pcnt++;
                            sb.append(ch1);
                            // matchpcnt is the bracket depth reached before any other non-blank
                            // character, and a comma or closing bracket at that depth belongs to
                            // this call.
                            if (bHasText == false) matchpcnt = pcnt;
                        } else if (ch1 == ')' && pcnt == matchpcnt) {
                            sb.append("'xxx'").append(")");
                            inEncryptFunction = false;
                            idx1 = n + 1;
                            bReplace = false;
                            break;
                        } else if (ch1 == ')') {
                            pcnt--;
                            sb.append(ch1);
                        } else if (ch1 == ',' && pcnt == matchpcnt) {
                            bReplace = true;
                            sb.append(ch1);
                        } else if (!bReplace) sb.append(ch1);
                    }
                    if (inEncryptFunction) return sb.toString();
                }
            }

            // Continues a call left open by an earlier line, starting at idx1, which is 0 here,
            // and then looks for further calls on the same line.
            while (true) {
                for (int n = idx1; n < s.length(); n++) {
                    char ch1 = s.charAt(n);
                    if (!bHasText && ch1 != ' ' && ch1 != '\t' && ch1 != '\r' && ch1 != '\n' && ch1 != '(') bHasText = true;

                    if (ch1 == '(') {
                        pcnt++;
                        sb.append(ch1);
                        if (bHasText == false) matchpcnt = pcnt;
                    } else if (ch1 == ')' && pcnt == matchpcnt) {
                        sb.append("'xxx'").append(")");
                        inEncryptFunction = false;
                        idx1 = n + 1;
                        bReplace = false;
                        break;
                    } else if (ch1 == ')') {
                        pcnt--;
                        sb.append(ch1);
                    } else if (ch1 == ',' && pcnt == matchpcnt) {
                        bReplace = true;
                        sb.append(ch1);
                    } else if (!bReplace) sb.append(ch1);
                }
                if (inEncryptFunction) return sb.toString();
                idx2 = s1.indexOf("sysdba.aes_encrypt", idx1);
                if (idx2 == -1 && sb.length() == 0) return s;
                if (idx2 == -1 && sb.length() > 0) return sb.toString() + s.substring(idx1);

                sb.append(s.substring(idx1, idx2 + 18));
                idx1 = idx2 + 18 + 1;  //"sysdba.aes_encrypt(" length = 19
                inEncryptFunction = true;
                bHasText = false;
            }
        }

        private void processStdout(String line, int lineCount) {
            // Variable lines are matched case-insensitively with the default locale, are held back
            // until the end of run, and skip the hiding and masking.
            if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_STEP_VAR") || line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_GLOBAL_VAR"))
                varSBuf.append(line).append("\n");
            else {
                if (bDoHideKey) {
                    line = hideEncryptInfo(line);
                }

                line = checkMaskLog(line);

                sbuf.append(line).append("\n");
                // The callback gets the line with any pending header, before the one-time mask
                // pattern is applied.
                if (callBack != null)
                    callBack.callBack(sbuf.toString());

                // Only the first line that matches the pattern is cut after its last comma; later
                // matches pass through unchanged.
                if (maskPattern != null && !isMask && maskPattern.matcher(line).find()) {
                    sbuf.setLength(0);
                    sbuf.append(removePwd(line) + "\n");
                    isMask = true;
                }

                if (olw != null) {
                    olw.write(sbuf.toString());
                    olw.flush();
                } else {
                    System.out.print("line " + lineCount + ":" + sbuf.toString());
                }
                sbuf.setLength(0);
            }
        }

        public void appendLog(String s) {
            sbuf.append(s);
        }

        public void close() {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }

        /**
         * Keeps text up to and including the last comma, e.g. "user,pw" becomes "user,". With no
         * comma the result is "".
         */
        private String removePwd(String data) {
            int lastIndex = data.lastIndexOf(",");
            data = data.substring(0, lastIndex + 1);
            return data;
        }
    }

    protected class MonitorLockFile implements Runnable {
        public Thread t = null;

        public MonitorLockFile() {
            t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Checks once a second. When the lock file vanishes before a normal stop, it sets
         * bForcedStopFlag and calls interrupt. The watch ends on a forced stop, on bStoppedFlag,
         * or when its thread is interrupted.
         */
        public void run() {
            try {
                while (true) {
                    if (!bStoppedFlag) {
                        if (!isLockFileExisting()) {
                            // Checked again in case the run stopped normally between the two
                            // checks.
                            if (!bStoppedFlag) {
                                bForcedStopFlag = true;
                                interrupt();
                            }
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                    } else {
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public String getOutputLog() {
        return outputLog;
    }

    public int getExitValue() {
        return exitValue;
    }

    /**
     * The program's words, then the script file as one argument, so a path with a space stays
     * whole, then the words of the arguments.
     */
    protected List<String> getScriptCmdList(String program, String scriptFile, String arguments) {
        // The program and the arguments go through the same quote-aware split. On Linux, "sh -x",
        // "/a b/s.sh" and "1 '2 3'" give [sh, -x, /a b/s.sh, 1, 2 3].
        List<String> cmds = getProgramCmdList(program);
        cmds.add(scriptFile);
        if (!arguments.equals("")) cmds.addAll(getProgramCmdList(arguments));
        return cmds;
    }

    /**
     * Splits on spaces only. Double quotes group words everywhere, but single quotes group only
     * when osname lacks "windows", so Windows paths keep their apostrophes. The backslash rules
     * match getLogMaskList. Example on Linux: a "b c" d\'e gives [a, b c, d'e].
     */
    protected List<String> getProgramCmdList(String str) {
        List<String> cmdArgs = new ArrayList<String>();
        StringBuffer sbuf = new StringBuffer();
        boolean bFlag = false;
        char quotechar = ' ';

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (bFlag) {
                if (ch == quotechar) {
                    cmdArgs.add(sbuf.toString());
                    sbuf = new StringBuffer();
                    bFlag = false;
                } else {
                    if (ch == '\\' && i < str.length() - 1) {
                        char ch1 = str.charAt(i + 1);
                        if (ch1 == '\'' || ch1 == '\"' || ch1 == '\\') {
                            i++;
                            if (ch1 == '\'' || ch1 == '\"')
                                ch = ch1;
                            else if (ch1 == '\\')
                                ch = '\\';
                        }
                    }
                    sbuf.append(ch);
                }
            } else {
                if (ch == ' ' && sbuf.length() > 0) {
                    cmdArgs.add(sbuf.toString());
                    sbuf = new StringBuffer();
                } else if (ch == ' ' && sbuf.length() == 0) {
                    continue;
                } else {
                    if (ch == '\"') {
                        bFlag = true;
                        quotechar = ch;
                    } else if (osname.indexOf("windows") == -1 && ch == '\'')  // linux
                    {
                        bFlag = true;
                        quotechar = ch;
                    } else {
                        if (ch == '\\' && i < str.length() - 1) {
                            char ch1 = str.charAt(i + 1);
                            if (ch1 == '\'' || ch1 == '\\') {
                                i++;
                                if ((ch1 == '\'') || ch1 == '\"')
                                    ch = ch1;
                                else if (ch1 == '\\')
                                    ch = '\\';
                            }
                        }
                        sbuf.append(ch);
                    }
                }
            }
        }

        if (!sbuf.toString().trim().equals("")) cmdArgs.add(sbuf.toString());

        return cmdArgs;
    }

    @Override
    public void setEncoding(String encoding) {
        scriptEncoding = encoding;
    }

    public void closeStreams(Process p) {
        // After a forced stop the streams are left open. Otherwise they close in order, and an
        // IOException on one skips those after it.
        if (bForcedStopFlag) return;

        try {
            p.getInputStream().close();
            p.getOutputStream().close();
            p.getErrorStream().close();
        } catch (IOException e) {
            /* do nothing */}
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void setUUIDAddStep(String uuidAddStep) {
        this.uuidAddStep = uuidAddStep;
    }

    /**
     * Lines are read with the platform default charset and each one ends with "\n". A missing path
     * or a non-file returns false with scriptContent left at "". A read error part way through
     * keeps the text read so far and still returns true.
     */
    protected boolean getScriptContent(String filepath) {
        scriptContent = "";
        File f = new File(filepath);
        if (!f.exists()) return false;
        if (!f.isFile()) return false;
        BufferedReader br = null;
        StringBuffer sbuf = new StringBuffer();
        try {
            br = new BufferedReader(new FileReader(f));
            String s;
            while ((s = br.readLine()) != null)
                sbuf.append(s).append("\n");
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            /*do nothing*/
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e1) {
                /*do nothing*/
            }
        }
        scriptContent = sbuf.toString();
        return true;
    }

    protected String returnPID(String cmd) {
        // Host and port come from the JCS_AGENT_IP and JCS_AGENT_PORT_TCP properties. A
        // non-numeric port throws NumberFormatException to the caller.
        return pingJCSAgent(PropertyReader.getProperty("JCS_AGENT_IP"), Integer.parseInt(PropertyReader.getProperty("JCS_AGENT_PORT_TCP")), cmd);
    }

    /**
     * Sends one line and returns the first reply line. A blank reply, no reply, or an unknown
     * host, refused connection or other IO error all return "". The host "*" means the local
     * loopback address, and connecting waits up to 10 seconds.
     */
    protected String pingJCSAgent(String host, int port, String cmd) {
        Socket s = null;
        OutputStreamWriter out = null;
        BufferedReader in = null;
        try {
            InetSocketAddress is = null;
            if (host.equals("*")) {
                is = new InetSocketAddress("127.0.0.1" , port);
            } else {
                is = new InetSocketAddress(host, port);
            }

            s = new Socket();

            s.connect(is, 10 * 1000);
            out = new OutputStreamWriter(s.getOutputStream());
            // olw must be set, because its step uid is appended to every message.
            cmd += "=" + olw.getStepuid();
            out.write(cmd + "\n");
            out.flush();

            in = new BufferedReader(
                    new InputStreamReader(s.getInputStream()));
            String inputLine;
            if ((inputLine = in.readLine()) != null) {
                if (!inputLine.equals("")) {
                    return inputLine;
                }
                return "";
            }
        } catch (UnknownHostException ex) {
            /* do nothing */
            return "";
        } catch (java.net.ConnectException ex1) {
            /* do nothing */
            return "";
        } catch (IOException ex2) {
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return "";
    }

    public static String getExceptionStack(Throwable exc) {
        StringWriter sw = new StringWriter();
        exc.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();
        return exceptionAsString;
    }

    @Override
    public void setOption(String option) {
        this.option = option;
    }

    @Override
    public void setLoadProfile(String s) {
        // Only "true", in any case, enables the profile; null or any other value disables it.
        if ("true".equalsIgnoreCase(s))
            bLoadProfile = true;
        else
            bLoadProfile = false;
    }

    @Override
    public String getSQLReportKey() {
        return sqlReportKey;
    }

    @Override
    public String getSQLReportFileName() {
        return sqlReportFileName;
    }

    protected boolean isLinux() {
        return (osname.indexOf("windows") == -1);
    }

    /**
     * The first match of programName in the lowercased command marks where quoting starts, and
     * everything from there to the end is wrapped in double quotes. For example, "perl" in
     * "/usr/bin/perl a.pl" gives /usr/bin/"perl a.pl". programName must appear in the command, or
     * substring fails with index -1.
     */
    protected String changeToLinuxCommand(String programName, String command) {
        int index = command.toLowerCase().indexOf(programName);
        command = command.substring(0, index) + "\"" + command.substring(index) + "\"";
        return command;
    }
}
