/*
 * Runs a SQL script with sqlcmd by passing a script file through "-i". exec checks the server,
 * user id and password, splits server at its first "@" into server name and database, and writes
 * the script text to a temporary .sql file when no script file is set. It logs the masked script
 * and starts sqlcmd through invokeSQLCmd with its output monitor. It then waits for the process
 * and the monitor thread, and removes the lock file, any temporary script and the process.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A step runner to execute SQL script in file
 */
public class RunnerSQLMSSQLSqlcmd1 extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "sqlcmd.exe";
	private String sqlServer = "";
	private String sqlDatabase = "";

	public RunnerSQLMSSQLSqlcmd1() {
	}

	public RunnerSQLMSSQLSqlcmd1(String program) {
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
	 * Splits at the first "@": "db01@sales" gives server "db01" and database "sales". Without "@",
	 * sqlDatabase keeps its earlier value.
	 */
	private void setupConnectionInfo() {
		String part1 = null;
		String part2 = null;
		int idx = server.indexOf("@");
		if (idx != -1) {
			part2 = server.substring(idx + 1);
			sqlDatabase = part2;
			part1 = server.substring(0, idx);
		} else {
			part1 = server;
		}
		sqlServer = part1;
	}

	/**
	 * Returns -1 if the start fails or the wait is interrupted, else 0 regardless of sqlcmd's exit
	 * code, which is left in exitValue. An IOException while writing the temporary script is
	 * thrown to the caller.
	 */
	public int exec() throws Exception {

		boolean bDeleteFlag = false;

		if (server == null || server.equals("")) {
			throw new Exception("No connection server sepcified!");
		}
		setupConnectionInfo();
		if (userid == null || userid.equals("")) {
			throw new Exception("No connection userid sepcified!");
		}
		if (secret == null || secret.equals("")) {
			throw new Exception("No connection password sepcified!");
		}

		// A temporary file gets a random UUID name, placed under the working directory's "tmp"
		// folder when one is set. That folder must already exist for FileOutputStream to open the
		// file.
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
				osw.write(script);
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

		List<String> cmds = new ArrayList<String>(getProgramCmdList(programPath));
		if (!sqlServer.equals("")) {
			cmds.add("-S");
			cmds.add(sqlServer);
		}
		// The checks above reject empty values, so -U and -P are always added.
		if (!userid.equals("")) {
			cmds.add("-U");
			cmds.add(userid);
		}
		if (!secret.equals("")) {
			cmds.add("-P");
			cmds.add(secret);
		}
		if (!sqlDatabase.equals("")) {
			cmds.add("-d");
			cmds.add(sqlDatabase);
		}
		cmds.add("-e");
		cmds.add("-i");
		cmds.add(scriptFile);
		pb.command(cmds);
		pb.redirectErrorStream(true);
		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(script) + "/*=====  End of script file  =====*/\n";
		try {
			updateLockFile();
			invokeSQLCmd();
		} catch (Exception e) {
			// A failed start removes the lock file and temporary script here, because the finally
			// block below is not reached.
			deleteLockFile();
			outputLog = outputLog + e.getMessage() + "\n";
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			return -1;
		}

		try {
			// Closing standard input gives sqlcmd end of input on the pipe. Joining the monitor
			// thread after waitFor ensures all output has been read.
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		} catch (InterruptedException e) {
			outputLog = outputLog + e.getMessage() + "\n";
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();

			if (bDeleteFlag) {
				File f = new File(scriptFile);
				f.delete();
			}
			if (childProcess != null) {
				super.closeStreams(childProcess);
				childProcess.destroy();
			}
		}

		return 0;
	}

	/**
	 * Using monitor thread to read stdout of process, to avoid process is blocked
	 * when output buf is full
	 */
	protected void invokeSQLCmd() throws Exception {

		try {
			childProcess = pb.start();
			mprocess = new AbstractJCSRunner.MonitorProcess("SQLScriptRunner");
			mstdout = new AbstractJCSRunner.MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.init();

			mlock = new AbstractJCSRunner.MonitorLockFile();
		} catch (Throwable t) {
			outputLog = outputLog + t.getMessage() + "\n";
			throw new Exception(t);
		}
	}

}
