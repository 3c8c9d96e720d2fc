/*
 * Runs a SQL script through the vsql command-line tool as a child process, feeding the script on
 * stdin rather than from a file. exec parses the server string into host, port and database, puts
 * the password and locale into the process environment, builds and logs the argument list, and
 * appends a quit command if the script lacks one. invokeVSQL starts the process, attaches the
 * output monitor and writes the script. exec then closes stdin, waits for the exit code, joins the
 * reader thread and cleans up.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RunnerSQLVerticaVsql extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "vsql";  //Just a prefix of the program

	private String vsqlHost = "";
	private String vsqlPort = "";
	private String vsqlDatabase = "";

	private BufferedWriter scriptBIn = null;

	public RunnerSQLVerticaVsql() {		
	}

	public RunnerSQLVerticaVsql(String program) {
		if (program != null && !program.trim().equals("")) {
			this.programPath = program.trim();
		}
	}

	@Override
	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) {
			this.programPath = program.trim();
		}
	}

	/**
	 * Setup all the Vertica connection information
	 * 
	 * Allowed server formats:
	 * <host name >
	 * <host name >:<port number>
	 * <host name>:<port number>@<database name>
	 * <host name>@<databas name>
	 */
	private void setupConnectionInfo() {
		String part1 = null;
		String part2 = null;

		// Splits on the first '@': "db1:5433@sales" gives database "sales", then the ':' split
		// gives host "db1" and port "5433". Without '@' the database keeps its previous value,
		// empty by default.
		int idx = server.indexOf("@");
		if (idx != -1) {
			part2 = server.substring(idx + 1);
			this.vsqlDatabase = part2;
			part1 = server.substring(0, idx);
		}
		else
			part1 = server;

		idx = part1.indexOf(":");
		if (idx != -1 ) {
			this.vsqlHost = part1.substring(0, idx);
			this.vsqlPort = part1.substring(idx + 1);
		} else {
			this.vsqlHost = part1;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanmeren.jcs.runner.IJCSRunner#exec()
	 * Invokes the vertica vsql command line utility.
	 * The password is passed through the VSQL_PASSWORD environment variable.
	 * The sql script is written to the stdin of vsql.
	 */
	@Override
	public int exec() throws Exception {

		if (server == null || server.equals("") )
			throw new Exception("No connection server sepcified!");
		setupConnectionInfo();	

		if (userid == null || userid.equals(""))
			throw new Exception("No connection userid sepcified!");
		if (secret == null || secret.equals(""))
			throw new Exception("No connection password sepcified!");

		// The password goes into the environment, not the argument list, so it never shows in the
		// command line logged below.
		Map <String, String> env = pb.environment();
		//Pass down password through VSQL_PASSWORD environment variable
		env.put("VSQL_PASSWORD", this.secret);
		env.put("LANG", "en_US.UTF-8");

		List<String> cmds = getProgramCmdList(this.programPath);

		// -d and -h are always added, even with an empty value, as when the server is ":5433" with
		// no '@'.
		cmds.add("-d");
		cmds.add(this.vsqlDatabase);

		cmds.add("-h");
		cmds.add(this.vsqlHost);
		if (!this.vsqlPort.equals("")) {
			cmds.add("-p");
			cmds.add(this.vsqlPort);
		}

		cmds.add("-U");
		cmds.add(this.userid);

		// -e is added only when the program prefix does not already ask for echo through
		// --echo-all or -a.
		if (!cmds.contains("--echo-all") && !cmds.contains("-a")) {
			cmds.add("-e");
		}

		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < cmds.size(); i++) {
			if (i > 0)
				sbuf.append(" ");
			sbuf.append(cmds.get(i));
		}
		this.outputLog += "Invoke vsql command: " + sbuf.toString() + "\n";

		pb.command(cmds);
		pb.redirectErrorStream(true);

		// The check ignores case and surrounding whitespace, so a script ending in "\Q" is left as
		// is; otherwise "\q" and a newline are appended so the session ends with an explicit quit.
		String temps = this.script.trim().toLowerCase(Locale.getDefault());
		if (!temps.endsWith("\\q") && !temps.endsWith("\\q\n"))
			this.script += "\\q\n";
		this.outputLog += "/*===== Begin of script file =====*/\n" + this.checkMaskLog(this.script) + "/*=====  End of script file  =====*/\n" ; 
		try {
			updateLockFile();
			invokeVSQL();
		} catch (Exception e) {
			this.outputLog += e.getMessage() + "\n";
			deleteLockFile();
			if (childProcess != null) {
			     closeStreams(childProcess);
			     childProcess.destroy();
			}
			return -1;
		}
		try {
			// Closing stdin ends vsql's input, and joining the reader thread ensures all output is
			// captured; vsql's own code is kept in exitValue while exec returns 0.
			childProcess.getOutputStream().close();
			this.exitValue = childProcess.waitFor();
			mstdout.t.join();
		} catch (InterruptedException e) {
			this.outputLog += e.getMessage() + "\n";
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();
			if (childProcess != null) {
			     closeStreams(childProcess);
			     childProcess.destroy();
			}
		}

		return 0;
	}

	
	/**
	 * Write sql script to the stdin of 'vsql'.
	 * @throws Exception
	 */
	protected void invokeVSQL() throws Exception {
		try {
			childProcess = pb.start();			
			mprocess = new MonitorProcess("SQLScriptRunner");

			// The output monitor starts before the script is written, so the child's merged output
			// is read while its input is being fed.
			OutputStream stdin = childProcess.getOutputStream();
			mstdout = new MonitorStdout(childProcess.getInputStream(), this.scriptEncoding);
			mstdout.init();
			mlock = new MonitorLockFile();		
			OutputStreamWriter osw = null;
			if (scriptEncoding != null && !scriptEncoding.equals(""))
				osw = new OutputStreamWriter(stdin, scriptEncoding);
			else
				osw = new OutputStreamWriter(stdin);
			
			scriptBIn = new BufferedWriter(osw);
			scriptBIn.write(this.script);
			scriptBIn.flush();
		} catch (Throwable t) {
			// Any failure, including from pb.start, is wrapped so exec can log it and return -1.
			throw new Exception(t);
		}
	}
	
	/**
	 * Empty tags are returned when no process has been monitored yet.
	 */
	public String getCommandStdout() {
		if (this.mstdout != null)
			return "<STDOUT>\n" + this.mstdout.sbuf.toString() + "</STDOUT>\n";
		return "<STDOUT>\n</STDOUT>\n";
	}
	
	
}
