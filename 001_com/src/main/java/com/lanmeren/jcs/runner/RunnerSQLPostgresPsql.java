/*
 * Runs a SQL script through psql by writing it to the child's standard input. exec checks server,
 * user and password, then splits server into host, port and database. It passes these to psql
 * through the libpq environment variables PGUSER, PGPASSWORD, PGDATABASE, PGHOST and PGPORT.
 * invokePSQL starts the process, attaches the monitors and writes the script. exec then closes
 * stdin, waits for the process and its output reader, and removes the lock file and destroys the
 * process on every path after the call.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

public class RunnerSQLPostgresPsql extends AbstractJCSRunner implements
		StepNameTable {
	
	public String programPath = "psql";

	//Connection info.
	private String pgHost = "";
	private String pgPort = "";
	private String pgDatabase = "";
	
	private BufferedWriter scriptBIn=null;

	public RunnerSQLPostgresPsql(){
	}

	public RunnerSQLPostgresPsql(String program){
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
			pgDatabase = part2;
			part1 = server.substring(0,idx);
		}
		else
		    part1 = server;
		
		idx=part1.indexOf(":");
		if (idx!=-1){
			pgHost = part1.substring(0,idx);
			pgPort = part1.substring(idx+1);
		}
		else
			pgHost = part1;
	}

	
	public int exec() throws Exception {
		
		if (server==null || server.equals(""))
			throw new Exception("No connection server sepcified!");

		setupConnectionInfo();
		
		if (userid==null || userid.equals(""))
			throw new Exception("No connection userid sepcified!");
		
		if (secret==null || secret.equals(""))
			throw new Exception("No connection password sepcified!");
		
		Map<String, String> env=pb.environment();
		
		// Environment variables keep the user and password out of the argument list that psql is
		// started with.
		env.put("PGUSER", userid);
		env.put("PGPASSWORD", secret);

		if (pgDatabase!=null && !pgDatabase.equals("")) {
			env.put("PGDATABASE", pgDatabase);
		}

		if (pgHost!=null && !pgHost.equals("")) {
			env.put("PGHOST", pgHost);
		}

		if (pgPort!=null && !pgPort.equals("")) {
			env.put("PGPORT", pgPort);
		}
		
		if (pgDatabase!=null && !pgDatabase.equals("")) {
			programPath=programPath + " -d " + pgDatabase;
		}

		// -e echoes each query into the output, and -f - makes psql read the script from standard
		// input.
		programPath=programPath + " -e -f -";

		List<String> cmds = getProgramCmdList(programPath);
		
		pb.command(cmds);
		pb.redirectErrorStream(true);
		
		// The script is logged through checkMaskLog between fixed markers before the process
		// starts.
		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(script) + "/*=====  End of script file  =====*/\n";
		
		try {
			updateLockFile();
			invokePSQL();			
		} catch (Exception e) {
			outputLog = outputLog+ e.getMessage()+ "\n";
			deleteLockFile();
			// The process may already be running when the failure happens, so it is torn down here
			// as well.
			if (childProcess!=null) {
				closeStreams(childProcess);
				childProcess.destroy();
			}
			return -1;
		}

		
		try {			
			// Closing stdin gives psql end of input, so it can exit after the script.
			childProcess.getOutputStream().close();

			exitValue = childProcess.waitFor();

			// Joining the output monitor's thread lets it finish reading before the streams are
			// closed and the process destroyed.
			mstdout.t.join();		
		} catch (InterruptedException e) {
			outputLog = outputLog+ e.getMessage()+ "\n";
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			deleteLockFile();
			if (childProcess!=null) {
				closeStreams(childProcess);
				childProcess.destroy();				
			}
		}

		// Returned whenever the child finishes; the child's own exit code is in exitValue.
		return 0;
	}

	/**
	 * Starts psql, attaches the monitors and writes the script to stdin in scriptEncoding, or in
	 * the platform default when it is empty; exec closes the stream afterwards.
	 */
	protected void invokePSQL() throws Exception {
		
		try { 			
			childProcess = pb.start();
			
			mprocess = new MonitorProcess("SQLScriptRunner");
			
			OutputStream stdin = childProcess.getOutputStream();

			mstdout = new MonitorStdout(childProcess.getInputStream(),scriptEncoding);
			mstdout.init();
			
			mlock = new MonitorLockFile();
			
			OutputStreamWriter osw = null;
			if (scriptEncoding!=null && !scriptEncoding.equals(""))
				osw=new OutputStreamWriter(stdin,scriptEncoding);
			else
				osw=new OutputStreamWriter(stdin);
			
			scriptBIn = new BufferedWriter(osw);
			scriptBIn.write(script);
			scriptBIn.flush();
						
	   } catch(Throwable t) {      	
	      throw new Exception(t);
	   }
	   
	}
	
}
