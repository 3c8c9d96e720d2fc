/*
 * Runs a SQL script through SQL*Plus by passing it as an @file argument. Like the stdin runner, it
 * logs a copy with the connect password masked and sets NLS_LANG from scriptEncoding. When no
 * scriptFile is given, it writes the script to a temporary .sql file and deletes that file
 * afterwards. invokeSQLPlus only starts the process and its monitors. exec closes stdin, waits for
 * the process and the output reader, then removes the lock file, any generated script and the
 * process.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RunnerSQLOracleSqlplus1 extends AbstractJCSRunner implements
		StepNameTable {
	
	/**
	 * /nolog starts SQL*Plus unconnected, so the script's conn command makes the connection.
	 */
	public String programPath = "sqlplus /nolog";
	
	public RunnerSQLOracleSqlplus1(){}

	public RunnerSQLOracleSqlplus1(String program){
		if (program!=null && !program.trim().equals(""))
			programPath=program.trim();	
	}
	
	public void setProgram(String program) {

		if (program!=null && !program.trim().equals(""))
			programPath=program.trim();
		
	}	
	
	public int exec() throws Exception {
		
		// Stays empty, and the log shows no script body, unless a "conn" followed by a semicolon
		// is found.
		scriptContent = "";

		// The search runs on a lower-cased copy so that any case of "conn" matches; its indexes
		// are then used on the original text.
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
						// Masks between "/" and "@": "conn u/pw@db;" is logged as "conn
						// u/xxx@db;".
						line = line.substring(0,idx3+1) + "xxx" + line.substring(idx4,line.length());						
					}
				}

				// The tail starts at the semicolon, so the semicolon is kept in the logged copy.
				scriptContent = script.substring(0,idx1) + line + script.substring(idx2,script.length());
			}

		}
		
		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(scriptContent) + "/*=====  End of script file  =====*/\n";			

		boolean bDeleteFlag = false; 
		// A generated UUID-named file goes under workingDirectory/tmp, or under the current
		// directory; bDeleteFlag limits deletion to that file, so a caller-supplied scriptFile is
		// kept.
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
			    osw.write(script, 0, script.length());
			    osw.flush();
			} catch (IOException e) {
				throw e;
			} finally {
		        try { if (osw!=null) osw.close(); } catch (IOException ex) {}
		        try { if (fos!=null) fos.close(); } catch (IOException ex) {}    
		    }
		}
		
		List<String> cmds = getProgramCmdList(programPath);
		// SQL*Plus runs the file named after @; the prefix and the path form a single argument.
		cmds.add("@" + scriptFile);
		
		Map<String, String> env=pb.environment();
		
		// NLS_LANG is matched to the script's encoding for big5, gbk and utf8; other encodings
		// leave the inherited value.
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
			deleteLockFile();
			outputLog = outputLog+ e.getMessage()+ "\n";
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			return -1;
		}

		
		try {			
			// Closing stdin gives SQL*Plus end of input, so it exits after the file's commands.
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();

			// Joining the output monitor's thread lets it finish reading before cleanup; exec
			// returns 0 and leaves the child's code in exitValue.
			mstdout.t.join();		
		} catch (InterruptedException e) {
			outputLog = outputLog+ e.getMessage()+ "\n";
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
	 * Starts the process and creates the process, output and lock-file monitors; failures are
	 * logged and rethrown for exec to turn into -1.
	 */
	protected void invokeSQLPlus() throws Exception {
		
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
