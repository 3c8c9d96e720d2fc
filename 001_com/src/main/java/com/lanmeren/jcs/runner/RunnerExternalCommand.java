/*
 * Runs an arbitrary command as a child process and records its output, the text of any script it
 * invokes, and a read/insert/error summary when the output reports a finished load. exec builds
 * the token list for the current OS, and checkScriptFile copies the referenced script into
 * outputLog. invokeExternalCommand then starts the process with a stdout monitor; that monitor
 * gets the logon mask pattern and a callback that feeds every piece of output to a
 * LogParserFastload. After the child exits, exec gives the output reader up to about 30 seconds.
 * It then appends the parser's counters if the parser saw the end of loading.
 */
package com.lanmeren.jcs.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class RunnerExternalCommand extends AbstractJCSRunner implements StepNameTable {
    public String programPath = "";
    /**
     * Optional Unix interpreter command. When set, its tokens come first and programPath plus
     * arguments is passed as one final argument, e.g. "sh -c" with "ls -l" gives [sh, -c, ls -l].
     */
    public String commandProgramPath = "";
    /**
     * Accumulates counts across all callbacks. exec reads them only after the child has finished.
     */
    private LogParserFastload logParser = new LogParserFastload();
    /**
     * Matches a string containing "logon" in any letter case followed later by a comma, such as
     * ".LOGON a,b". "logon" alone does not match.
     */
    private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");
    /**
     * Lowercased once per instance. Any name containing "windows" selects the cmd /c handling.
     */
    String osname = System.getProperty("os.name").toLowerCase();
    
    public RunnerExternalCommand() {
    }

    public RunnerExternalCommand(String program) {
        this.programPath = program;
    }

    public void setProgram(String program) {
        this.programPath = program;
    }
    
    public void setCommandProgram(String program){
    	this.commandProgramPath = program;
    }

    /**
     * Loads the script named in the command through getScriptContent, then appends scriptContent,
     * passed through checkMaskLog, between begin and end markers. The markers are written even
     * when no script is recognised. Returns whether a script token was found.
     */
    private boolean checkScriptFile(List<String> cmds) {
        boolean bRet = false;
        if (osname.indexOf("windows") != -1) {
            // On Windows the list starts with cmd and /c, so index 2 is the first real token;
            // [cmd, /c, perl, a.pl] loads a.pl. This branch needs at least three tokens (four when
            // the third is perl).
            String first = cmds.get(2);
            if (first.equalsIgnoreCase("perl")) {
                String second = cmds.get(3);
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
            // On Unix, checks the first token for perl, .pl or .sh, then the second and third
            // tokens for .pl or .sh. For example, [sh, -x, run.sh] matches at index 2. Only the
            // Windows branch accepts .bat.
            String first = cmds.get(0);
            if (first.equalsIgnoreCase("perl")) {
                String second = cmds.get(1);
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
                    String second = cmds.get(1);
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
                        String second = cmds.get(2);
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
     * Returns -1 without starting anything when programPath is null or empty, and -1 if the launch
     * fails or the wait is interrupted. Otherwise it returns 0, with the child's code in
     * exitValue. programPath is rewritten in place, so failure logs show the final form.
     */
    public int exec() throws Exception {
    	if (programPath == null || programPath.equals("")) {
    		outputLog = "Command is null or empty, can not run it!";
    		return -1;
    	}
        List<String> cmds = new ArrayList<String>();
        if (osname.indexOf("windows") != -1) {
            //windows
            if (!programPath.toLowerCase(Locale.getDefault()).startsWith("cmd")) {
                programPath = "cmd /c " + programPath;
            }
            if (!arguments.equals("")) programPath += " " + arguments;
            cmds.addAll(getProgramCmdList(programPath));
        } else {
            //unix
            if (commandProgramPath != null && !commandProgramPath.trim().equals("")){
                cmds.addAll(getProgramCmdList(commandProgramPath.trim()));
                // The whole program string is added as a single element, so the interpreter
                // receives it unsplit.
                if (!arguments.equals("")) programPath += " " + arguments;
                cmds.add(programPath);
            }else{
                if (!arguments.equals("")) programPath += " " + arguments;
                cmds.addAll(getProgramCmdList(programPath));
            }
        }
        // Only adds the script text to outputLog; the return value is not used here.
        checkScriptFile(cmds);
        pb.command(cmds);
        pb.redirectErrorStream(true);

        try {
            updateLockFile();
            invokeExternalCommand();
        } catch (Exception e) {
            deleteLockFile();
            outputLog = outputLog + " ProgramPath=" + programPath + "\n";
            outputLog = outputLog + e.getMessage() + "\n";
            return -1;
        }
        try {
            childProcess.getOutputStream().close();
            // stderr was merged into stdout, so closing it loses nothing; closing stdin gives the
            // child end of input.
            childProcess.getErrorStream().close();
            exitValue = childProcess.waitFor();
            // Wait 30 seconds at most until stdout is empty
        	if(!bForcedStopFlag){
        		int i=0;
                while(i<30 && mstdout.t.isAlive()){
                    try {
                        Thread.sleep(1000);
                        i++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                mstdout.t.interrupt();
        	}
        	bNormalStop = true;
        } catch (InterruptedException e) {
            outputLog = outputLog + e.getMessage() + "\n";
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            deleteLockFile();
            if (childProcess != null) {
                closeStreams(childProcess);
                childProcess.destroy();
            }
        }
        // The summary is written only when the parser saw loading complete. update and delete are
        // always 0, and error3 carries the duplicate-row count.
        if(logParser.isEndLoadingComplete()) {
	        StringBuilder outputTemp = new StringBuilder();
	        outputTemp.append("*****<record information>*****\n");
	        outputTemp.append("<record>\n");
			outputTemp.append("<read>" + logParser.total_read_count + "</read>\n");
			outputTemp.append("<insert>" + logParser.total_insert_count + "</insert>\n");
			outputTemp.append("<update>" + 0 + "</update>\n");
			outputTemp.append("<delete>" + 0 + "</delete>\n");
			outputTemp.append("<error1>" + logParser.total_errtab1_count + "</error1>\n");
			outputTemp.append("<error2>" + logParser.total_errtab2_count + "</error2>\n");
			outputTemp.append("<error3>" + logParser.total_duprow_count + "</error3>\n");
	        outputTemp.append("</record>\n");
	        outputLog += "\n" + outputTemp.toString();
        }
        return 0;
    }

    /**
     * The callback is created before the process starts so it is attached to the monitor before
     * init. A failure is rethrown with only its message, so the original stack trace is not kept.
     */
    protected void invokeExternalCommand() throws Exception {
        try {
        	ILogCallBack logcb = new ILogCallBack() {
				@Override
				public void callBack(String log) {
					logParser.parseLog(log);
				}
        	};
            childProcess = pb.start();
            mprocess = new MonitorProcess("ExternalCommandRunner");
            mstdout = new MonitorStdout(childProcess.getInputStream(),
                    scriptEncoding);
            mstdout.setCallBack(logcb);
            mstdout.setMaskPattern(maskPattern);
            mstdout.init();
            mlock = new MonitorLockFile();
        } catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
    }
    
    /**
     * <p>Description: This method is used to execute command.</p>
     */
    public static void main(String[] args) {
        // Manual run on Windows: executes a PowerShell script whose exit code is its error count,
        // then prints exitValue and the collected log.
        RunnerExternalCommand cmd=new RunnerExternalCommand();
        cmd.setProgram("powershell -executionpolicy bypass -command f:/test/ps.ps1; exit $error.count");
        cmd.setWorkingDirectory("f:/test");
        cmd.setUUID("123456789");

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
