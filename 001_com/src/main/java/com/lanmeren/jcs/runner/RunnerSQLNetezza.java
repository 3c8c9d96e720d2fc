/*
 * Runs a SQL script through nzsql in a child process, passing the script as a file argument. exec
 * checks the inherited server, user and password, then splits server into host, port and database.
 * It grows programPath as one string of options, and getProgramCmdList turns that string into the
 * argument list. The password goes through the NZ_PASSWORD environment variable, so the command
 * line that exec logs to outputLog does not contain it. After invokeNZSQL starts the process, exec
 * waits for it and for its output reader, then removes the lock file, any generated script and the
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

public class RunnerSQLNetezza extends AbstractJCSRunner implements
		StepNameTable {
	
	/**
	 * The default command already carries options; exec appends the user, host, port, database and
	 * -e -f to it.
	 */
	public String programPath = "nzsql -time -a";

	//Connection info.
	private String pgHost = "";
	private String pgPort = "";
	private String pgDatabase = "";

	public RunnerSQLNetezza(){
	}

	public RunnerSQLNetezza(String program){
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
		
		boolean bDeleteFlag = false; 
		
		if (server==null || server.equals(""))
			throw new Exception("No connection server sepcified!");

		setupConnectionInfo();
		
		if (userid==null || userid.equals(""))
			throw new Exception("No connection userid sepcified!");
		
		if (secret==null || secret.equals(""))
			throw new Exception("No connection password sepcified!");
		
		Map<String, String> env=pb.environment();
		
		// nzsql reads the password from NZ_PASSWORD, keeping it out of the argument list and out
		// of the logged command.
		env.put("NZ_PASSWORD", secret);
		
		programPath= programPath + " -u " + userid;

		if (pgDatabase!=null && !pgDatabase.equals("")) {
		}

		if (pgHost!=null && !pgHost.equals("")) {
			programPath=programPath + " -h " + pgHost;
		}

		if (pgPort!=null && !pgPort.equals("")) {
			programPath=programPath + " -p " + pgPort;
		}
		
		// With no script file supplied, the script is written to a UUID-named .sql file under
		// workingDirectory/tmp, or under the current directory; bDeleteFlag ensures only this
		// generated file is deleted later.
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
		
		if (pgDatabase!=null && !pgDatabase.equals("")) {
			programPath=programPath + " -d " + pgDatabase;
		}

		// -f must come last, because the script file name is added as the next argument.
		programPath=programPath + " -e -f";

		
		List<String> cmds = getProgramCmdList(programPath);
		// The path is added as its own list element, so a path containing spaces stays one
		// argument.
		cmds.add(scriptFile);
		programPath=programPath + " " + scriptFile;
		
		// Joins the arguments with single spaces to record the exact command in outputLog.
		StringBuffer slog=new StringBuffer();
		for (int i=0; i<cmds.size(); i++) {
			if (i>0) slog.append(" ");
			slog.append(cmds.get(i));
		}
		
		outputLog="Invoke nzsql:"+slog.toString()+"\n";		
		
		pb.command(cmds);
		pb.redirectErrorStream(true);
		
		// The script body is logged through checkMaskLog between fixed markers before the run
		// starts.
		outputLog = outputLog + "/*===== Begin of script file =====*/\n" + checkMaskLog(script) + "/*=====  End of script file  =====*/\n";

		try {
			updateLockFile();
			invokeNZSQL();			
		} catch (Exception e) {
			deleteLockFile();
			outputLog = outputLog+ e.getMessage()+ "\n";
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			return -1;
		}

		
		try {			
			// exec returns 0 whenever the child finishes; the child's exit code is kept in
			// exitValue.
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
	 * Starts the process and attaches the process, output and lock-file monitors; any failure is
	 * added to outputLog and rethrown, and exec turns it into -1.
	 */
	protected void invokeNZSQL() throws Exception {
		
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
