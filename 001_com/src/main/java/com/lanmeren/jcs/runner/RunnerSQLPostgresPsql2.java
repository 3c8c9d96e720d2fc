package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Same as the plain psql runner, except that the script encoding is forced to utf8 before the
 * script file is written.
 */
public class RunnerSQLPostgresPsql2 extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "psql";  //Just a prefix of the program, it could be <installpath>/postgres/bin/psql for example

	private String pgHost = "";
	private String pgPort = "";
	private String pgDatabase = "";

	public RunnerSQLPostgresPsql2() {		
	}

	public RunnerSQLPostgresPsql2(String program) {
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
	 * Setup all the Postgres connection information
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

		// Splits at the first '@' and then the first ':'. For example, "pg1:5433@hr" gives host
		// "pg1", port "5433" and database "hr". A trailing "@" gives an empty database, which is
		// then skipped.
		int idx = server.indexOf("@");
		if (idx != -1) {
			part2 = server.substring(idx + 1);
			this.pgDatabase = part2;
			part1 = server.substring(0, idx);
		}
		else
			part1 = server;

		idx = part1.indexOf(":");
		if (idx != -1 ) {
			this.pgHost = part1.substring(0, idx);
			this.pgPort = part1.substring(idx + 1);
		} else {
			this.pgHost = part1;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanmeren.jcs.runner.IJCSRunner#exec()
	 * Invokes the PostgreSQL psql command line utility with utf8 script encoding.
	 * The credentials are passed through the PGUSER and PGPASSWORD environment variables.
	 * If no script file is given, the sql file is generated from the 'script' variable.
	 */
	@Override
	public int exec() throws Exception {
		boolean bDeleteFlag = false;

		if (server == null || server.equals("") )
			throw new Exception("No connection server sepcified!");
		setupConnectionInfo();	

		if (userid == null || userid.equals(""))
			throw new Exception("No connection userid sepcified!");
		if (secret == null || secret.equals(""))
			throw new Exception("No connection password sepcified!");
		
		// Force utf8 script encoding
		this.setEncoding("utf8");
		Map <String, String> env = pb.environment();
		//Pass down password through PGUSER & PGPASSWORD environment variable
		env.put("PGUSER", this.userid);
		env.put("PGPASSWORD", this.secret);
		// These flags are appended to programPath, so repeated exec calls on one instance
		// accumulate them.
		programPath += " -U " + this.userid;

		if (this.pgDatabase != null && !this.pgDatabase.equals(""))
			env.put("PGDATABASE", this.pgDatabase);
		if (this.pgHost != null && !this.pgHost.equals("")) {
			env.put("PGHOST", this.pgHost);
			programPath += " -h " + this.pgHost;
		}
		if (this.pgPort != null && !this.pgPort.equals("")) {
			env.put("PGPORT", this.pgPort);
			programPath += " -p " + this.pgPort;
		}

		//setup the script file
		if (this.scriptFile.equals("")) {
			// Only a file generated here is deleted in the finally block.
			bDeleteFlag = true;
			// <workingDirectory>/tmp must already exist, because the stream does not create it.
			if (this.workingDirectory.equals(""))
				this.scriptFile = UUID.randomUUID().toString() + ".sql";
			else
				this.scriptFile = this.workingDirectory + File.separator + "tmp" + File.separator
						+ UUID.randomUUID().toString() + ".sql";

			OutputStreamWriter osw = null; 
			FileOutputStream fos = null;
			try {
				File f = new File(this.scriptFile);
				fos = new FileOutputStream(f);
				if (this.scriptEncoding == null || this.scriptEncoding.equals(""))
					osw = new OutputStreamWriter(fos);
				else
					osw = new OutputStreamWriter(fos, this.scriptEncoding);
				osw.write(this.script);
				osw.flush();
			} catch (IOException e) {
				throw e;
			} finally {
				// Closing osw closes fos too. Failures are ignored here so they do not mask an
				// exception from the write.
				try {
					if (osw != null)
						osw.close();
				} catch (IOException io) {
				}
				try {
					if (fos != null)
						fos.close();
				} catch (IOException io2) {

				}
			}
		}

		if (this.pgDatabase != null && !this.pgDatabase.equals(""))
			programPath += " -d " + this.pgDatabase ;

		// -e echoes each command into the output, and -f makes psql read the file rather than
		// stdin.
		programPath += " -e -f" ;

			List<String> cmds = getProgramCmdList(this.programPath);
			cmds.add(scriptFile);
			pb.command(cmds);
			// stderr is merged so that a single monitor thread reads everything.
			pb.redirectErrorStream(true);
			this.outputLog += "/*===== Begin of script file =====*/\n" + this.checkMaskLog(this.script) + "/*=====  End of script file  =====*/\n" ; 
			try {
				// The lock is taken before launch and released on both the failure path and the
				// normal path.
				updateLockFile();
				invokePSQL();
			} catch (Exception e) {
				deleteLockFile();
				this.outputLog += e.getMessage() + "\n";
				if (bDeleteFlag) {
					new File(scriptFile).delete();
				}
				return -1;
			}
			 
			try {
				// stdin is unused because the script comes from -f; closing it gives psql
				// end-of-input.
				childProcess.getOutputStream().close();
				this.exitValue = childProcess.waitFor();
				// After the process ends, the output thread is joined so the log is complete. The
				// return value stays 0, and the result is in exitValue.
				mstdout.t.join();
			} catch (InterruptedException e) {
				// An interrupt is recorded in the log, the interrupt status is kept, and exec returns -1.
				Thread.currentThread().interrupt();
				this.outputLog += e.getMessage() + "\n";
				return -1;
			} finally {
				deleteLockFile();
				if (bDeleteFlag) {
					File f = new File(scriptFile);
					f.delete();
				}
				if (childProcess != null) {
				     closeStreams(childProcess);
				     childProcess.destroy();
				}
			}

		return 0;
	}

	
	/**
	 * Do not write sql script to the stdin 
     * Pass in the sql script pathname through the -f option
	 * 
	 * @throws Exception
	 */
	protected void invokePSQL() throws Exception {
		try {
			// Any failure, including Errors, is logged and rethrown as Exception, which makes exec
			// return -1.
			childProcess = pb.start();			
			mprocess = new MonitorProcess("SQLScriptRunner");

			mstdout = new MonitorStdout(childProcess.getInputStream(), this.scriptEncoding);
			mstdout.init();
			mlock = new MonitorLockFile();		
		} catch (Throwable t) {
			outputLog += t.getMessage() + "\n";
			throw new Exception(t);
		}
	}
}
