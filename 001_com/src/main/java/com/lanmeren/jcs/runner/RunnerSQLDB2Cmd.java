/*
 * Runs a command-line SQL processor as a child process and feeds it the script text through stdin
 * rather than through a file. exec builds the argument list from programPath, takes the lock file
 * and calls invokeDB2Cmd. That method starts the child, attaches the stdout pump and writes the
 * script to stdin. exec then closes stdin so the child sees end of input, waits for exit and joins
 * the pump. On both the start-failure path and the normal path, the lock file is deleted and the
 * child's streams are closed and the child destroyed.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class RunnerSQLDB2Cmd extends AbstractJCSRunner implements StepNameTable {
	/**
	 * The default is a whole command line with flags, which getProgramCmdList turns into the
	 * argument list.
	 */
	public String programPath = "DB2CMD.exe -c -w -i DB2SETCP.BAT DB2.EXE -td; -v";
	/**
	 * Writer over the child's stdin; exec ends the input by closing the underlying stream.
	 */
	private BufferedWriter scriptBIn = null;

	/**
	 * Create the RunnerSQLDB2Cmd object with default DB2CMD.EXE
	 */
	public RunnerSQLDB2Cmd() {
	}

	/**
	 * @param program
	 *            String of DB2.EXE program path
	 */
	public RunnerSQLDB2Cmd(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	@Override
	public void setProgram(String program) {
		// Blank or null input keeps the current value; other input is trimmed.
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	@Override
	public int exec() throws Exception {
		List<String> cmds = getProgramCmdList(programPath);
		pb.command(cmds);
		pb.redirectErrorStream(true);

		try {
			updateLockFile();
			invokeDB2Cmd();
		} catch (Exception e) {
			// The error is appended to the existing log, and a child that did start is torn down
			// before -1 is returned.
			this.outputLog += e.getMessage() + "\n";
			deleteLockFile();
			if (childProcess != null) {
				closeStreams(childProcess);
				childProcess.destroy();
			}
			return -1;
		}

		try {
			// Trigger END-OF-FILE
			childProcess.getOutputStream().close();
			// exitValue keeps the child's code, but exec returns 0 on this path.
			this.exitValue = this.childProcess.waitFor();
			this.mstdout.t.join();
		} catch (InterruptedException e) {
			this.outputLog += e.getMessage() + "\n";
			// Restores the interrupt status; the finally block still releases the lock and the
			// child.
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();

			if(childProcess != null) {   
	            closeStreams(childProcess);
	            childProcess.destroy();
	        }
		}

		return 0;
	}

	protected void invokeDB2Cmd() throws Exception {
		try {
			this.childProcess = pb.start();
			this.mprocess = new MonitorProcess("SQLScriptRunner");

			OutputStream stdin = this.childProcess.getOutputStream();

			// Creating the stdout pump
			this.mstdout = new MonitorStdout(this.childProcess.getInputStream(), scriptEncoding);

			this.mstdout.init();

			// Creating the lock file monitor thread
			this.mlock = new MonitorLockFile();

			OutputStreamWriter osw = null;

			// The script is encoded in scriptEncoding when one is set, otherwise in the platform
			// default charset.
			if (scriptEncoding != null && !scriptEncoding.equals("")) {
				osw = new OutputStreamWriter(stdin, scriptEncoding);
			} else {
				osw = new OutputStreamWriter(stdin);
			}

			// Feed the script to the child process through stdin
			this.scriptBIn = new BufferedWriter(osw);
			this.scriptBIn.write(script);
			// The flush pushes all buffered script text to the child before exec closes stdin.
			this.scriptBIn.flush();
		} catch (Throwable t) {
			// Any Throwable is rewrapped so exec's catch (Exception) runs its cleanup.
			throw new Exception(t);
		}
	}
}
