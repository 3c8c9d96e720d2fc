/*
 * Runs a SQL script with the mysql client in batch mode, writing the script text to the child's
 * standard input. exec parses server into host, optional port and optional database, rejects a
 * missing user id or password, and builds the argument list. invokeMySQl starts the process and
 * output monitor and writes the script. exec then closes standard input so the client sees end of
 * input, waits for the process and the monitor thread, and removes the lock file and process.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A step runner to execute SQL script through the standard input of the mysql client
 */
public class RunnerSQLMysql extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "mysql.exe";
	private String host = "";
	private String port = "";
	private String database = "";
	private BufferedWriter scriptBIn = null;

	public RunnerSQLMysql() {
	}

	public RunnerSQLMysql(String program) {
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
	 * Splits at the first "@", then the host part at its first ":": "db1:3307@sales" gives host
	 * "db1", port "3307" and database "sales". server must not be null. Without "@" or ":",
	 * database and port keep their earlier values.
	 */
	private void setupConnectionInfo() {
		String part1 = null;
		String part2 = null;
		int idx = server.indexOf("@");
		if (idx != -1) {
			part2 = server.substring(idx + 1);
			database = part2;
			part1 = server.substring(0, idx);
		} else {
			part1 = server;
		}
		idx = part1.indexOf(":");
		if (idx != -1) {
			host = part1.substring(0, idx);
			port = part1.substring(idx + 1);
		} else {
			host = part1;
		}
	}

	/**
	 * Returns -1 if the start or the wait fails, else 0 whatever the client's exit code, which
	 * stays in exitValue.
	 */
	public int exec() throws Exception {

		setupConnectionInfo();

		if (userid == null || userid.equals("")) {
			throw new Exception("No connection userid sepcified!");
		}
		if (secret == null || secret.equals("")) {
			throw new Exception("No connection password sepcified!");
		}
		List<String> cmds = new ArrayList<String>(getProgramCmdList(programPath));
		cmds.add("-u");
		cmds.add(userid);
		// The password is attached to -p with no space, the only form in which the mysql client
		// reads it from the command line.
		cmds.add("-p" + secret);
		if (host != null && !host.equals("")) {
			cmds.add("-h");
			cmds.add(host);
		}
		if (port != null && !port.equals("")) {
			cmds.add("-P");
			cmds.add(port);
		}
		if (database != null && !database.equals("")) {
			cmds.add("-D");
			cmds.add(database);
		}
		cmds.add("-B");
		pb.command(cmds);
		pb.redirectErrorStream(true);
		try {
			updateLockFile();
			invokeMySQl();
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

	/**
	 * Using monitor thread to read stdout of process, to avoid process is blocked
	 * when output buf is full
	 */
	protected void invokeMySQl() throws Exception {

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
