/*
 * Runs a SQL script through SQL*Plus by writing it to the child's standard input. exec logs a copy
 * of the script in which the password of the first connect command is replaced. It also sets
 * NLS_LANG from scriptEncoding and then calls invokeSQLPlus. That method starts the process,
 * attaches the monitors and writes the whole script. exec then closes stdin, waits for the process
 * and its output reader, and removes the lock file and destroys the process on every path after
 * the call.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

public class RunnerSQLOracleSqlplus extends AbstractJCSRunner implements
		StepNameTable {
	
	/**
	 * /nolog starts SQL*Plus without connecting, so the conn command inside the script makes the
	 * connection.
	 */
	public String programPath = "sqlplus /nolog";
	
	private BufferedWriter scriptBIn=null;
	
	public RunnerSQLOracleSqlplus(){
	}

	public RunnerSQLOracleSqlplus(String program){
		if (program!=null && !program.trim().equals(""))
			programPath=program.trim();	
	}
	
	public void setProgram(String program) {

		if (program!=null && !program.trim().equals(""))
			programPath=program.trim();
		
	}	
	
	public int exec() throws Exception {
				
		// Only this masked copy is logged; when no "conn" followed by a semicolon is found, it
		// stays empty and the log shows no script body.
		scriptContent = "";

		// The search runs on a lower-cased copy so that CONN and conn both match; the indexes it
		// finds are then applied to the original script.
		String tmpscript = script.toLowerCase();
		
		//Hide password in conn command;
		int idx1 = tmpscript.indexOf("conn");
		if (idx1!=-1) {
			int idx2 = tmpscript.indexOf(";",idx1);
			if (idx2!=-1) {
				String line = script.substring(idx1,idx2);
				int idx3 = line.indexOf("/");
				if (idx3!=-1) {
					int idx4 = line.indexOf("@",idx3);
					if (idx4!=-1) {						
						// Replaces the text between the first "/" and the following "@", so "conn
						// u/pw@db;" becomes "conn u/xxx@db;"; without an "@" the line is logged
						// unchanged.
						line = line.substring(0,idx3+1) + "xxx" + line.substring(idx4,line.length());						
					}
				}

				scriptContent = script.substring(0,idx1) + line + script.substring(idx2,script.length());
			}

		}

		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(scriptContent) + "/*=====  End of script file  =====*/\n";

		List<String> cmds = getProgramCmdList(programPath);

		Map<String, String> env=pb.environment();
		
		// NLS_LANG gives the client the character set matching the encoding the script is written
		// in; any other encoding leaves the inherited value.
		if (scriptEncoding.equalsIgnoreCase("big5"))
			env.put("NLS_LANG", "Traditional Chinese_TAIWAN.ZHT16BIG5");
		else if (scriptEncoding.equalsIgnoreCase("gbk"))
			env.put("NLS_LANG", "Simplified Chinese_China.ZHS16GBK");
		else if (scriptEncoding.equalsIgnoreCase("utf8") || scriptEncoding.equalsIgnoreCase("utf-8"))
			env.put("NLS_LANG", "American_America.AL32UTF8");
		
		pb.command(cmds);
		pb.redirectErrorStream(true);
		
		try {
			updateLockFile();
			invokeSQLPlus();			
		} catch (Exception e) {
			outputLog = outputLog+ e.getMessage()+ "\n";
			// The process may already be running when the failure happens, so it is torn down here
			// as well.
			if (childProcess!=null) {
				closeStreams(childProcess);
				childProcess.destroy();
			}
			deleteLockFile();
			return -1;
		}

		
		try {			
			// Closing stdin gives SQL*Plus end of input, so it can exit once the script is
			// consumed.
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();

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

		return 0;
	}

	/**
	 * Wraps the child's stdin in a writer using scriptEncoding, or the platform default when it is
	 * empty, then writes and flushes the script; exec later closes the underlying stream.
	 */
	protected void invokeSQLPlus() throws Exception {
		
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
