/*
 * Executes a script with the interpreter in programPath and watches its output, creating and later
 * deleting a temporary .pl file when scriptFile is empty. exec builds the command, surrounds the
 * run with updateLockFile and deleteLockFile, and waits for the child. invokePerlFastexport starts
 * the process, attaches an output monitor using maskPattern and creates a lock-file monitor.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerPerlFastexportScript extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "perl.exe";
	/**
	 * Matches lines containing "logon" in any case followed later by a comma, and is passed to the
	 * output monitor.
	 */
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");

	public RunnerPerlFastexportScript() {

	}

	public RunnerPerlFastexportScript(String program) {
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
		// An empty scriptFile means the script text must be written out first; bDeleteFlag then
		// makes every exit path remove that generated file.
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
		// A missing file, supplied or generated, stops the run with -1 before anything is started.
		if (!sf.exists()) {
			outputLog = "ERROR - Script file '" + scriptFile + "' is not exitsing.\n";
			return -1;
		}
		// Used only in the failure message below, as "ProgramPath=" plus this line.
		String cmdLine = programPath + " " + scriptFile;
		if (!arguments.equals("")) {
			cmdLine += " " + arguments;
		}

		List<String> cmds = getScriptCmdList(programPath, scriptFile, arguments);
		pb.command(cmds);
		pb.redirectErrorStream(true);

		try {
			updateLockFile();
			invokePerlFastexport();
		} catch (Exception e) {
			// Start failures still undo the lock file and the generated script before returning
			// -1.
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
			// Runs after a normal wait and after an interrupt alike, so cleanup never depends on
			// how the wait ended.
			deleteLockFile();
			if (bDeleteFlag) {
				File f = new File(scriptFile);
				f.delete();
			}
		}

		// The child's own result is left in exitValue; 0 here only means the run completed its
		// wait.
		return 0;
	}

	protected void invokePerlFastexport() throws Exception {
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
