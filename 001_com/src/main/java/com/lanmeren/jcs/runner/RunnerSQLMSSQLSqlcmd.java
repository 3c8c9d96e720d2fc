/*
 * Runs a SQL script with sqlcmd by writing the script text to the child process's standard input
 * instead of a file. exec rejects a missing server, user id or password, splits server at its
 * first "@" into server name and database, and builds the argument list. invokeSQLCmd starts the
 * process and its output monitor and writes the script. exec then closes standard input so sqlcmd
 * sees end of input, waits for the process and its monitor thread, and cleans up the lock file and
 * process.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A step runner to execute SQL script through the standard input of sqlcmd
 */
public class RunnerSQLMSSQLSqlcmd extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "sqlcmd.exe";
	private String sqlServer = "";
	private String sqlDatabase = "";
	private BufferedWriter scriptBIn = null;

	public RunnerSQLMSSQLSqlcmd() {
	}

	public RunnerSQLMSSQLSqlcmd(String program) {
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
	 * Example: "db01@sales" gives server "db01" and database "sales", and "a@b@c" gives "a" and
	 * "b@c". Without "@", sqlDatabase keeps its earlier value. A server starting with "@" leaves
	 * sqlServer empty, so -S is omitted.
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
	 * Returns -1 if the start or the wait fails, else 0 whatever sqlcmd's exit code, which stays
	 * in exitValue.
	 */
	public int exec() throws Exception {
		// Checked before setupConnectionInfo, which calls indexOf on server.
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
		List<String> cmds = new ArrayList<String>(getProgramCmdList(programPath));
		if (!sqlServer.equals("")) {
			cmds.add("-S");
			cmds.add(sqlServer);
		}
		cmds.add("-U");
		cmds.add(userid);
		cmds.add("-P");
		cmds.add(secret);
		if (!sqlDatabase.equals("")) {
			cmds.add("-d");
			cmds.add(sqlDatabase);
		}
		cmds.add("-e");
		pb.command(cmds);
		pb.redirectErrorStream(true);
		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(script) + "/*=====  End of script file  =====*/\n";
		try {
			updateLockFile();
			invokeSQLCmd();
		} catch (Exception e) {
			outputLog = outputLog + e.getMessage() + "\n";
			deleteLockFile();
			if (childProcess != null) {
				super.closeStreams(childProcess);
				childProcess.destroy();
			}
			return -1;
		}

		try {
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		} catch (InterruptedException e) {
			outputLog = outputLog + e.getMessage() + "\n";
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();
			if (childProcess != null) {
				super.closeStreams(childProcess);
				childProcess.destroy();
			}
		}

		return 0;
	}

	protected void invokeSQLCmd() throws Exception {

		OutputStreamWriter osw = null;
		try {
			childProcess = pb.start();
			mprocess = new AbstractJCSRunner.MonitorProcess("SQLScriptRunner");
			OutputStream stdin = childProcess.getOutputStream();
			mstdout = new AbstractJCSRunner.MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.init();

			mlock = new AbstractJCSRunner.MonitorLockFile();

			// Write the script to the standard input of the process
			if (scriptEncoding != null && !scriptEncoding.equals("")) {
				osw = new OutputStreamWriter(stdin, scriptEncoding);
			} else {
				osw = new OutputStreamWriter(stdin);
			}
			scriptBIn = new BufferedWriter(osw);
			scriptBIn.write(script);
			scriptBIn.flush();
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}
}
