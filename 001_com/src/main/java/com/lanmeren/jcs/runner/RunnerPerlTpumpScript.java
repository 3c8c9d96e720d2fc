/*
 * Runs a Perl script in a child process and passes its output through a stdout pump that carries a
 * logon-masking pattern. When no script path is given, exec writes the inline script text to a
 * UUID-named .pl file and deletes it afterwards. exec then takes the lock file and calls
 * invokePerlTpump to start the process. It closes the child's stdin, waits for exit and joins the
 * pump thread. The lock file is released on both the start-failure path and the normal path.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Special RunnerPerlTpumpScript for TPUMP
 *
 */
public class RunnerPerlTpumpScript extends AbstractJCSRunner implements StepNameTable {
	public String programPath = "perl.exe";
	
	// Special for Tpump: masks logon lines in the output
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");
	
	/**
	 * Create the RunnerPerlTpumpScript object with default perl.exe
	 */
	public RunnerPerlTpumpScript() {
	}
	
	/**
	 * @param program  String of perl.exe program path
	 */
	public RunnerPerlTpumpScript(String program) {
		// Null or blank input keeps the default; otherwise the trimmed value replaces it.
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}

	}

	@Override
	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	@Override
	public int exec() throws Exception {
		boolean bDeleteFlag = false;

		// no file need to run
		if (scriptFile.equals("")) {
			// The temporary script belongs to this call and is deleted on both the failure path
			// and the normal path below.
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

				if (scriptEncoding != null && !scriptEncoding.equals("")) {
					osw = new OutputStreamWriter(fos, scriptEncoding);
				} else {
					// No encoding configured means the platform default charset is used for the
					// script file.
					osw = new OutputStreamWriter(fos);
				}

				osw.write(script);
				osw.flush();
			} catch (IOException e) {
				// Rethrows write errors to the caller; close errors in the finally block are
				// ignored so the original error is kept.
				throw e;
			} finally {
				try {
					if (osw != null) osw.close();
				} catch (IOException e) {
				}
				
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
				}				
			}
		}

		// Used only in the start-failure message; the actual argv comes from getScriptCmdList.
		String cmdLine = programPath + " " + scriptFile;
		if (!arguments.equals("")) {
			cmdLine += " " + arguments;
		}

		List<String> cmds = getScriptCmdList(programPath, scriptFile, arguments);
		pb.command(cmds);
		pb.redirectErrorStream(true);
		
		try {
			updateLockFile();
			invokePerlTpump();
		} catch (Exception e) {
			deleteLockFile();
			if (bDeleteFlag) {
				// The start failed, so the generated script is removed here, because the wait
				// block below is skipped by the return.
				new File(scriptFile).delete();
			}
			outputLog = "ProgramPath=" + cmdLine + "\n";
			outputLog += e.getMessage();
			return -1;
		}
		
		try {
			// Trigger END-OF-FILE
			childProcess.getOutputStream().close();
			// exitValue holds the child's code for callers; exec returns 0 on this path
			// regardless.
			this.exitValue = this.childProcess.waitFor();
			// Waiting for the pump thread ensures all merged stdout and stderr has been read
			// before returning.
			this.mstdout.t.join();			
		} catch (InterruptedException e) {
			this.outputLog += e.getMessage() + "\n";
			// Kills the child and re-sets the interrupt flag; the finally block still removes the
			// lock file and the temporary script.
			childProcess.destroy();
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();
			if (bDeleteFlag) {
				File f = new File(scriptFile);
				f.delete();
			}
		}

		return 0;
	}

	
	protected void invokePerlTpump() throws Exception {
		try {
			this.childProcess = pb.start();
			this.mprocess = new MonitorProcess("TeradataScriptRunner");
			
			// Creating the stdout pump
			this.mstdout = new MonitorStdout(this.childProcess.getInputStream(),
					scriptEncoding);

			// Set before init so the pattern is in place when the pump is initialised.
			this.mstdout.setMaskPattern(maskPattern);
			
			this.mstdout.init();
			
			// Creating the lock file monitor thread
			this.mlock = new MonitorLockFile();			
		} catch (Throwable t) {
			// Rewrapping any Throwable lets exec's catch (Exception) treat even Errors as a start
			// failure.
			throw new Exception(t);
		}		
	}

}
