/*
 * Runs a SQL script through the DB2 command-line program and rewrites the captured log so each
 * statement reads in full. exec writes the script text to a temporary .sql file when no script
 * file is set, logs the masked script, and calls buildScriptMap to index every statement by a
 * one-line key. On Windows the program is started directly with "-f" and the file. Elsewhere a
 * second JVM runs this class's main, which calls runDB2CmdProcess. After the child ends, refineLog
 * uses the map to swap matching log lines for the full statement text, so buildScriptMap must run
 * before it.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A step runner to execute SQL script in file
 */
public class RunnerSQLDB2Cmd1 extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "DB2CMD.exe -c -w -i DB2SETCP.BAT DB2.EXE -t -v -m -s";
	/**
	 * Maps each statement's one-line key to its full text. buildScriptMap fills it and refineLog
	 * reads it, and it is never cleared, so a repeated key keeps only the last statement.
	 */
	private Map<String, String> scriptMap = new HashMap<String, String>();
	private String DB2ProcessCmd = "";

	public RunnerSQLDB2Cmd1() {
	}

	public RunnerSQLDB2Cmd1(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	/**
	 * Walks the script one character at a time. linebuf holds the current line, fullBuf the
	 * statement's text with comments and line breaks, and keyBuf its key, built from trimmed
	 * non-comment lines joined by single spaces. Example: "SELECT 1\nFROM T;" stores key "SELECT 1
	 * FROM T" for full text "SELECT 1\nFROM T;". Text after the last ";" is never stored.
	 */
	private void buildScriptMap() {
		char[] s = script.toCharArray();
		StringBuffer linebuf = new StringBuffer();
		StringBuffer fullBuf = new StringBuffer();
		StringBuffer keyBuf = new StringBuffer();

		boolean inSignleQuote = false;
		char ch;
		char lastch = '\0';
		for (int i = 0; i < s.length; i++) {
			if (i > 0) {
				lastch = s[i - 1];
			}
			ch = s[i];
			if (!inSignleQuote && ch == ';') {
				fullBuf.append(linebuf.toString()).append(";");
				// A ";" outside single quotes ends one SQL
				// Build the key and full SQL
				if (keyBuf.length() > 0 && lastch != '\n') {
					keyBuf.append(" ");
				}
				keyBuf.append(linebuf.toString().trim());
				String fullText = fullBuf.toString();
				String keyText = keyBuf.toString();
				scriptMap.put(keyText, fullText);

				// reset the buffer for next SQL
				fullBuf = new StringBuffer();
				keyBuf = new StringBuffer();
				linebuf = new StringBuffer();
			} else if (ch == '\n') {
				// This is the end of one line
				// Just append the content and go ahead
				if (linebuf.toString().trim().startsWith("--")) {
					fullBuf.append(linebuf.toString()).append("\n");
					// Comment line is kept out of the key
					linebuf = new StringBuffer();
				} else {
					fullBuf.append(linebuf.toString()).append("\n");
					// Blank lines add nothing and no space: "a\n\nb;" gives key "a b".
					if (keyBuf.length() > 0 && linebuf.toString().trim().length() > 0) {
						keyBuf.append(" ");
					}
					keyBuf.append(linebuf.toString().trim());
					linebuf = new StringBuffer();
				}
			} else {
				// This is a normal character,
				// Check if this character is in single quote or not
				// Then append it to current line buffer
				if (inSignleQuote) {
					// A doubled quote, as in 'it''s', closes and reopens the string, so the state
					// stays quoted.
					if (ch == '\'') {
						inSignleQuote = false;
					}
				} else {
					if (ch == '\'') {
						inSignleQuote = true;
					}
				}

				linebuf.append(ch);
			}
		}
	}

	/**
	 * Splits outputLog at each line break and replaces any line that equals a key exactly, with no
	 * trimming, by that statement's full text. Other lines are copied unchanged, and the whole log
	 * is scanned, including the script banner added by exec.
	 */
	private void refineLog() {
		char[] s = outputLog.toCharArray();
		StringBuffer sbuf = new StringBuffer();
		StringBuffer linebuf = new StringBuffer();
		char ch;
		for (int i = 0; i < s.length; i++) {
			ch = s[i];
			if (ch == '\n') {
				// Try to lookup the full text in map for build log
				String ln = scriptMap.get(linebuf.toString());
				if (ln == null) {
					// Just append the current line, if full text is null
					sbuf.append(linebuf.toString()).append("\n");
				} else {
					// Append the full text
					sbuf.append(ln).append("\n");
				}
				// reset the line buffer
				linebuf = new StringBuffer();
			} else {
				// Not the end, append the character in the line buffer
				linebuf.append(ch);
			}
		}
		// Keep the last line when the log does not end with a line break
		if (linebuf.length() > 0) {
			sbuf.append(linebuf.toString());
		}
		outputLog = sbuf.toString();
	}

	/**
	 * Returns -1 when the child cannot be started or the wait is interrupted. Otherwise it returns
	 * 0 whatever the program's exit code, which is left in exitValue. An IOException while writing
	 * a temporary script is thrown to the caller.
	 */
	public int exec() throws Exception {

		boolean bDeleteFlag = false;

		// An empty scriptFile means the script exists only as text, so it is written to a file
		// named by a random UUID and deleted at the end. With a working directory the file goes
		// under its "tmp" folder, which must already exist for FileOutputStream to open it.
		if (scriptFile.equals("")) {
			bDeleteFlag = true;
			if (workingDirectory.equals("")) {
				scriptFile = UUID.randomUUID().toString() + ".sql";
			} else {
				scriptFile = workingDirectory + File.separator + "tmp" + File.separator
						+ UUID.randomUUID().toString() + ".sql";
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
				osw.write(script, 0, script.length());
				osw.flush();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					if (osw != null) {
						osw.close();
					}
				} catch (IOException e) {
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}
		}
		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(script) + "/*=====  End of script file  =====*/\n";
		buildScriptMap();

		if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {

			String newcmd = programPath + " -f";
			List<String> cmds = getProgramCmdList(newcmd);
			cmds.add(scriptFile);
			pb.command(cmds);
			pb.redirectErrorStream(true);
			try {
				updateLockFile();
				invokeDB2Cmd();
			} catch (Exception e) {
				// A failed start removes the lock file and any temporary script here, because the
				// finally block below is never reached.
				deleteLockFile();
				outputLog = outputLog + e.getMessage() + "\n";
				if (bDeleteFlag) {
					new File(scriptFile).delete();
				}
				return -1;
			}

			try {
				// Closing the child's standard input gives the program end of input. Joining the
				// monitor thread after waitFor lets all output be read before refineLog runs.
				childProcess.getOutputStream().close();
				exitValue = childProcess.waitFor();
				mstdout.t.join();
			} catch (InterruptedException e) {
				outputLog = outputLog + e.getMessage() + "\n";
				Thread.currentThread().interrupt();
				return -1;
			} finally {
				deleteLockFile();
				refineLog();
				if (bDeleteFlag) {
					File f = new File(scriptFile);
					f.delete();
				}
				if (childProcess != null) {
					super.closeStreams(childProcess);
					childProcess.destroy();
				}
			}
		} else {
			try {
				updateLockFile();
				invokeDB2CmdProcess();
			} catch (Exception e) {
				deleteLockFile();
				outputLog = outputLog + e.getMessage() + "\n";
				if (bDeleteFlag) {
					new File(scriptFile).delete();
				}
				return -1;
			}

			try {
				exitValue = childProcess.waitFor();
				mstdout.t.join();
			} catch (InterruptedException e) {
				outputLog = outputLog + e.getMessage() + "\n";
				Thread.currentThread().interrupt();
				return -1;
			} finally {
				deleteLockFile();
				// The Java command and the monitor's collected output are appended before
				// refineLog, so lines from the inner run are also matched against the map.
				outputLog = outputLog + "\n" + DB2ProcessCmd + "\n" + mstdout.sbuf.toString();
				refineLog();
				if (bDeleteFlag) {
					File f = new File(scriptFile);
					f.delete();
				}
				if (childProcess != null) {
					super.closeStreams(childProcess);
					childProcess.destroy();
				}
			}
		}

		return 0;
	}

	protected void invokeDB2Cmd() throws Exception {

		try {
			childProcess = pb.start();
			mprocess = new AbstractJCSRunner.MonitorProcess("SQLScriptRunner");
			mstdout = new AbstractJCSRunner.MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.init();

			mlock = new AbstractJCSRunner.MonitorLockFile();
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	/**
	 * Builds a command that starts a new JVM from jobrunner.jar in the user.dir directory, whose
	 * main runs the DB2 program on the script file. The program path and file are wrapped in
	 * double quotes, and the encoding is appended when set. The command is printed to standard
	 * output and put into the message of any start failure.
	 */
	protected void invokeDB2CmdProcess() throws Exception {
		String agent_home = System.getProperty("user.dir");
		DB2ProcessCmd = "java -Duser.dir=" + agent_home + " -cp " + agent_home + File.separatorChar
				+ "jobrunner.jar com.lanmeren.jcs.runner.RunnerSQLDB2Cmd1 \"" + programPath + "\" \"" + scriptFile
				+ "\"";
		if (scriptEncoding != null && !scriptEncoding.equals("")) {
			DB2ProcessCmd = DB2ProcessCmd + " " + scriptEncoding;
		}
		System.out.println(DB2ProcessCmd);
		List<String> cmds = getProgramCmdList(new FortifyUtil().doSkipFortifyCheck(DB2ProcessCmd));
		pb.command(cmds);
		pb.redirectErrorStream(true);
		try {
			childProcess = pb.start();
			mprocess = new AbstractJCSRunner.MonitorProcess("SQLDB2CmdRunner");
			mstdout = new AbstractJCSRunner.MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.init();
			mlock = new AbstractJCSRunner.MonitorLockFile();
		} catch (Throwable t) {
			String msg = DB2ProcessCmd + "\n" + t.getMessage();
			throw new Exception(msg, t);
		}
	}

	/**
	 * Runs cmd with "-f" and sqlfile and returns the program's exit code, or 100 when it cannot
	 * start or the wait is interrupted. outputLog is replaced by the monitor's output alone, with
	 * no lock file and no log refining.
	 */
	public int runDB2CmdProcess(String cmd, String sqlfile) {
		String newcmd = cmd + " -f";
		List<String> cmds = getProgramCmdList(newcmd);
		cmds.add(sqlfile);
		pb.command(cmds);
		pb.redirectErrorStream(true);
		try {
			invokeDB2Cmd();
		} catch (Exception e) {
			return 100;
		}

		try {
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		} catch (InterruptedException e) {
			outputLog = outputLog + e.getMessage() + "\n";
			exitValue = 100;
		} finally {
			outputLog = mstdout.sbuf.toString();
		}
		return exitValue;
	}

	/**
	 * The command line that invokeDB2CmdProcess starts on systems other than Windows: PROGRAM FILE
	 * [ENCODING]. Runs PROGRAM with "-f" FILE through runDB2CmdProcess, whose monitor prints the
	 * program's output, and ends with its exit code.
	 */
	public static void main(String[] args) {
		RunnerSQLDB2Cmd1 runner = new RunnerSQLDB2Cmd1(args[0]);
		if (args.length > 2) {
			runner.setEncoding(args[2]);
		}
		System.exit(runner.runDB2CmdProcess(args[0], args[1]));
	}
}
