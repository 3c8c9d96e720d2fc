/*
 * Runs a SQL script through the mysql command-line client in a child process. exec splits the
 * inherited server string into host, port and database. When no scriptFile is given, it first
 * writes the script text to a temporary .sql file. It then builds the argument list and feeds the
 * file to the client as standard input. invokeMySQL starts the process and its monitors, and exec
 * waits for both. After a successful start, exec's finally block removes the lock file, any
 * generated script and the process.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RunnerSQLMysql1 extends AbstractJCSRunner implements
		StepNameTable {
	
	/**
	 * Default client executable; the constructor or setProgram replaces it only with a non-blank
	 * value, trimmed.
	 */
	public String programPath = "mysql.exe";

	//Connection info.
	private String host = "";
	private String port = "";
	private String database = "";
	
	public RunnerSQLMysql1(){
	}

	public RunnerSQLMysql1(String program){
		if (program!=null && !program.trim().equals(""))
			programPath=program.trim();	
	}
	
	public void setProgram(String program) {

		if (program!=null && !program.trim().equals(""))
			programPath=program.trim();
		
	}

	
	private void setupConnectionInfo(){
		String part1=null;
		String part2=null;
		int idx=server.indexOf("@");
		if (idx!=-1){
			part2 = server.substring(idx+1);
			database = part2;
			part1 = server.substring(0,idx);
		}
		else
		    part1 = server;
		
		idx=part1.indexOf(":");
		if (idx!=-1){
			host = part1.substring(0,idx);
			port = part1.substring(idx+1);
		}
		else
			host = part1;
	}

	
	public int exec() throws Exception {
		
		boolean bDeleteFlag = false; 

		setupConnectionInfo();
		
		if (userid==null || userid.equals(""))
			throw new Exception("No connection userid sepcified!");
		
		if (secret==null || secret.equals(""))
			throw new Exception("No connection password sepcified!");
		
		// With no script file supplied, the script text is saved to a UUID-named file under
		// workingDirectory/tmp, or under the current directory; bDeleteFlag marks the file as
		// generated, so only such a file is deleted afterwards.
		if (scriptFile.equals("")) {
			bDeleteFlag = true; 
			if (workingDirectory.equals(""))
				scriptFile = UUID.randomUUID().toString() + ".sql";
			else
				scriptFile = (workingDirectory + File.separator + "tmp" + File.separator + UUID.randomUUID().toString() + ".sql");
			
			OutputStreamWriter osw = null;
			FileOutputStream fos=null;

			try {
			    File f = new File(scriptFile);
			    fos = new FileOutputStream(f);			
			    if (scriptEncoding != null && !scriptEncoding.equals("")) {
			        osw = new OutputStreamWriter(fos,scriptEncoding);
			    } else {
			        osw = new OutputStreamWriter(fos);
			    }			
			    osw.write(script);
			    osw.flush();
			} catch (IOException e) {
				throw e;
			} finally {
		        try { if (osw!=null) osw.close(); } catch (IOException ex) {}
		        try { if (fos!=null) fos.close(); } catch (IOException ex) {}    
		    }
		}
		
		// Copied into a new ArrayList so the options below can be appended whatever kind of list
		// getProgramCmdList returns.
		List<String> cmds = new ArrayList<String>(getProgramCmdList(programPath));

		cmds.add("-u");
		cmds.add(userid);
		// The password is joined directly to -p with no space between them.
		cmds.add("-p" + secret);

		if (host!=null && !host.equals("")) {
			cmds.add("-h");
			cmds.add(host);
		}

		if (port!=null && !port.equals("")) {
			cmds.add("-P");
			cmds.add(port);
		}
		
		if (database!=null && !database.equals("")) {
			cmds.add("-D");
			cmds.add(database);
		}

		cmds.add("-B");

		pb.command(cmds);
		// The script reaches mysql as redirected standard input rather than as a file argument.
		pb.redirectInput(new File(scriptFile));
		pb.redirectErrorStream(true);
		
		try {
			// The lock file is written before the start and removed on both the failure and the
			// success path.
			updateLockFile();
			invokeMySQL();			
		} catch (Exception e) {
			deleteLockFile();
			outputLog = outputLog+ e.getMessage()+ "\n";
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			return -1;
		}

		
		try {			
			childProcess.getOutputStream().close();
			
			// exec returns 0 whenever the child finishes, whatever its exit code; that code is
			// left in exitValue for the caller.
			exitValue = childProcess.waitFor();

			// Waiting for the output monitor's thread after the process ends lets it finish
			// reading before the streams are closed and the process destroyed.
			mstdout.t.join();		
		} catch (InterruptedException e) {
			outputLog = outputLog+ e.getMessage()+ "\n";
			// Restores the interrupt flag before returning -1; the finally block still cleans up.
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();
			if (bDeleteFlag) {
				File f=new File(scriptFile);
				f.delete();
			}
			if (childProcess!=null) {
				closeStreams(childProcess);
				childProcess.destroy();				
			}
		}

		return 0;
	}

	/**
	 * Starts the configured process and attaches the process, output and lock-file monitors; any
	 * failure is added to outputLog and rethrown as an Exception, which exec turns into -1.
	 */
	protected void invokeMySQL() throws Exception {
		
		try { 			
			childProcess = pb.start();
			
			mprocess = new MonitorProcess("SQLScriptRunner");

			mstdout = new MonitorStdout(childProcess.getInputStream(),scriptEncoding);
			mstdout.init();
			
			mlock = new MonitorLockFile();

					
	   } catch(Throwable t) {      	
	      outputLog = outputLog+ t.getMessage()+ "\n";
	      throw new Exception(t);
	   }
	   
	}
}
