package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

/**
 * Runs a script file through isql. The user goes on the command line with -U, and the password is
 * written to isql's stdin.
 */
public class RunnerSQLSybaseIQ extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "isql";  //Just a prefix of the program

	private String iqHost = "";
	private String iqPort = "";
	private String iqDatabase = "";

	public RunnerSQLSybaseIQ() {		
	}

	public RunnerSQLSybaseIQ(String program) {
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
	 * Setup all the IQ connection information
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

		int idx = server.indexOf("@");
		if (idx != -1) {
			part2 = server.substring(idx + 1);
			this.iqDatabase = part2;
			part1 = server.substring(0, idx);
		}
		else
			part1 = server;

		idx = part1.indexOf(":");
		if (idx != -1 ) {
			this.iqHost = part1.substring(0, idx);
			this.iqPort = part1.substring(idx + 1);
		} else {
			this.iqHost = part1;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanmeren.jcs.runner.IJCSRunner#exec()
	 * Invokes the Sybase IQ isql command line utility.
	 * The user id is passed through the -U option and the password through the stdin of isql.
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

		pb.environment();
		// The password is not put on the command line; invokeISQL sends it to stdin.
		this.programPath += " -U " + this.userid;
		
		// Only the host is passed, with -S.
		if (this.iqHost != null && !this.iqHost.equals("")) 
			this.programPath += " -S " + this.iqHost;

		//setup the script file
		if (this.scriptFile.equals("")) {
			// Only a generated script file is deleted after the run.
			bDeleteFlag = true;
			// When a working directory is set, the file goes to <workingDirectory>/tmp, which has
			// to exist already.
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

		this.programPath += " --retserverror -p -n -e";
		// The same encoding is used for the script file, for the stdin password and for reading
		// output.
		if (!this.scriptEncoding.equals(""))
			this.programPath += " -J" + this.scriptEncoding;
		this.programPath += " -i" ;

		// Mask sensitive info
		List<String> cmds = getProgramCmdList(this.programPath);
		cmds.add(scriptFile);
		
		// Builds the log copy of the command with the token after "-P" replaced by XXX. For
		// example, "isql -U u -P pw" is logged as "isql -U u -P XXX". The match ignores case, so
		// the "-p" appended above also masks the following "-n".
		StringBuffer slog = new StringBuffer();
		boolean bflag = false;
		for (int i = 0; i < cmds.size(); i++) {
			if (i > 0)
				slog.append(" ");
			if (bflag) {
				slog.append("XXX");
				bflag = false;
			} else 
				slog.append(cmds.get(i));
		
			if (cmds.get(i).equalsIgnoreCase("-P"))
				bflag = true;
		}
		// Assignment rather than append, so anything already in outputLog is discarded.
		this.outputLog = "Invoke isql:" + slog.toString() + "\n";
		pb.command(cmds);
		pb.redirectErrorStream(true);
		this.outputLog += "/*===== Begin of script file =====*/\n" + this.checkMaskLog(this.script) + "/*=====  End of script file  =====*/\n" ; 
		try {
			// If launch or the password write fails, the lock is released and -1 is returned.
			updateLockFile();
			invokeISQL();
		} catch (Exception e) {
			deleteLockFile();
			this.outputLog += e.getMessage() + "\n";
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			if (childProcess != null) {
			     closeStreams(childProcess);
			     childProcess.destroy();
			}
			return -1;
		}
		 
		try {
			// The password has already been written; closing stdin gives isql end-of-input.
			childProcess.getOutputStream().close();
			this.exitValue = childProcess.waitFor();
			// Joining the reader thread makes sure all output is captured. exec returns 0
			// once isql has finished, and isql's code is in exitValue.
			mstdout.t.join();
		} catch (InterruptedException e) {
			this.outputLog += e.getMessage() + "\n";
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			// Cleanup runs even after an interrupt.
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
     * Pass in the sql script pathname through the -i option
	 * 
	 * @throws Exception
	 */
	protected void invokeISQL() throws Exception {
		try {
			childProcess = pb.start();			
			mprocess = new MonitorProcess("SQLScriptRunner");

			mstdout = new MonitorStdout(childProcess.getInputStream(), this.scriptEncoding);
			mstdout.init();
			mlock = new MonitorLockFile();		

			// isql reads the password from its stdin when -P is not given
			OutputStream stdin = childProcess.getOutputStream();
			OutputStreamWriter osw = null;
			if (scriptEncoding != null && !scriptEncoding.equals(""))
				osw = new OutputStreamWriter(stdin, scriptEncoding);
			else
				osw = new OutputStreamWriter(stdin);
			// The password is terminated by a newline and flushed before invokeISQL returns, so it
			// reaches isql before exec closes stdin.
			osw.write(this.secret + "\n");
			osw.flush();
		} catch (Throwable t) {
			outputLog += t.getMessage() + "\n";
			throw new Exception(t);
		}
	}
}
