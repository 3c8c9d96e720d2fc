/*
 * Runs a script under the interpreter named by programPath, first writing the script text to a
 * temporary .pl file when no scriptFile was supplied. exec prepares the file and the command and
 * brackets the run with updateLockFile and deleteLockFile. invokePerlBteq starts the child with
 * stderr merged into stdout, attaches the masked output monitor and creates a lock-file monitor.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerPerlBteqScript extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "perl.exe";
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");

	public RunnerPerlBteqScript() {

	}

	public RunnerPerlBteqScript(String program) {
		// Null or blank values keep the default, and others are stored trimmed, so " perl "
		// becomes "perl".
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	public int exec() throws Exception {
		boolean bDeleteFlag = false;
		// Only a file generated here is flagged for deletion; a caller-supplied scriptFile is used
		// as is and kept afterwards.
		if (scriptFile.equals("")) {
			bDeleteFlag = true;
			if (workingDirectory.equals("")) {
				scriptFile = UUID.randomUUID().toString() + ".pl";
			} else {
				scriptFile = workingDirectory + File.separator + UUID.randomUUID().toString() + ".pl";
			}

			OutputStreamWriter osw = null;
			FileOutputStream fos = null;
			try {
				File f = new File(scriptFile);
				fos = new FileOutputStream(f);

				if (scriptEncoding == null || scriptEncoding.equals("")) {
					osw = new OutputStreamWriter(fos);
				} else {
					osw = new OutputStreamWriter(fos, scriptEncoding);
				}
				osw.write(script);
				osw.flush();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					if (osw != null) {
						osw.close();
					}
				} catch (IOException e1) {
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
				}
			}
		}
		File sf = new File(scriptFile);
		// Catches a supplied path that does not exist; nothing is started and -1 is returned.
		if (!sf.exists()) {
			outputLog = "ERROR - Script file '" + scriptFile + "' is not exitsing.\n";
			return -1;
		}

		// cmdLine only feeds the error message, while the command actually run comes from
		// getScriptCmdList.
		String cmdLine = programPath + " " + scriptFile;
		if (!arguments.equals("")) {
			cmdLine += " " + arguments;
		}

		List<String> cmds = getScriptCmdList(programPath, scriptFile, arguments);
		pb.command(cmds);
		pb.redirectErrorStream(true);

		try {
			updateLockFile();
			invokePerlBteq();
		} catch (Exception e) {
			deleteLockFile();
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			outputLog = "ProgramPath=" + cmdLine + "\n";
			outputLog += e.getMessage();
			return -1;
		}

		try {
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		} catch (InterruptedException e) {
			outputLog += e.getMessage() + "\n";
			childProcess.destroy();
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			// The lock file and any generated script are removed on every path after
			// updateLockFile, including interruption.
			deleteLockFile();
			if (bDeleteFlag) {
				File f = new File(scriptFile);
				f.delete();
			}
		}

		// 0 is returned whatever exitValue the script ended with.
		return 0;

	}

	protected void invokePerlBteq() throws Exception {
		try {
			childProcess = pb.start();
			mprocess = new MonitorProcess("TeradataScriptRunner");

			mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.setMaskPattern(maskPattern);
			mstdout.init();

			mlock = new MonitorLockFile();
		} catch (Throwable t) {
			throw new Exception(t);
		}

	}
}
