package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs a SQL script through the psql client. Host, port and database come from the server string,
 * and the credentials are passed as PGUSER and PGPASSWORD.
 */
public class RunnerSQLPostgresPsql1 extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "psql";  //Just a prefix of the program, it could be <installpath>/postgres/bin/psql for example

	private String pgHost = "";
	private String pgPort = "";
	private String pgDatabase = "";

	public RunnerSQLPostgresPsql1() {		
	}

	public RunnerSQLPostgresPsql1(String program) {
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

		// Splits at the first '@' and then the first ':'. For example, "db1:5432@sales" gives host
		// "db1", port "5432" and database "sales". Fields that are not found keep their previous
		// values.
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
	 * Invokes the PostgreSQL psql command line utility.
	 * The credentials are passed through the PGUSER and PGPASSWORD environment variables.
	 * If no script file is given, the script is written to a temporary SQL file that is passed to psql with -f.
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

		Map <String, String> env = pb.environment();
		//Pass down password through PGUSER & PGPASSWORD environment variable
		env.put("PGUSER", userid);
		env.put("PGPASSWORD", secret);
		// Flags are appended to programPath itself, so a second exec on the same instance appends
		// them again.
		programPath += " -U " + this.userid ;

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
			// Marks the script file as generated here. Only a generated file is deleted
			// afterwards, never a caller-supplied one.
			bDeleteFlag = true;
			// With no working directory the file goes to the process's current directory.
			// Otherwise it goes to <workingDirectory>/tmp, which must already exist because
			// FileOutputStream does not create directories.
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
				// Closing the writer also closes fos, so the second close has nothing left to do.
				// Close failures are ignored so that a write exception is the one reported.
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

		// Appended after the script file is set up, in addition to PGDATABASE.
		if (this.pgDatabase != null && !this.pgDatabase.equals(""))
			programPath += " -d " + this.pgDatabase ;

		programPath += " -e -f" ;

			List<String> cmds = getProgramCmdList(this.programPath);
			cmds.add(scriptFile);
			pb.command(cmds);
			// Merges stderr into stdout so the single stdout monitor captures psql's errors as
			// well.
			pb.redirectErrorStream(true);
			outputLog += "/*===== Begin of script file =====*/\n" + this.checkMaskLog(script) + "/*=====  End of script file  =====*/\n" ; 
			try {
				// If launch fails, the lock file is removed and -1 is returned without setting
				// exitValue.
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
				// psql reads the script from -f, so stdin is closed at once to give it
				// end-of-input.
				childProcess.getOutputStream().close();
				this.exitValue = childProcess.waitFor();
				// Waits for the reader thread so that all output is captured before returning.
				// exec returns 0 whatever psql's result; the exit code is in exitValue.
				mstdout.t.join();
			} catch (InterruptedException e) {
				this.outputLog += e.getMessage() + "\n";
				Thread.currentThread().interrupt();
				return -1;
			} finally {
				// Runs even after an interrupt, so the lock and any generated script file are
				// always cleaned up.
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
			childProcess = pb.start();			
			mprocess = new MonitorProcess("SQLScriptRunner");

			// Output is decoded with the script encoding.
			mstdout = new MonitorStdout(childProcess.getInputStream(), this.scriptEncoding);
			mstdout.init();
			mlock = new MonitorLockFile();		
		} catch (Throwable t) {
			outputLog += t.getMessage() + "\n";
			throw new Exception(t);
		}
	}
}
