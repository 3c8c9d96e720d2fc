/*
 * Runs a shell interpreter (sh by default) on a script, first writing the in-memory script to a
 * uniquely named .sh file when no script file is set. exec builds the command, updates the lock
 * file and calls invokeShell, which starts the process and attaches the process, stdout and
 * lock-file monitors. exec then closes the child's input and waits for both the exit code and the
 * output thread. Once a launch has been attempted, the lock file and any temporary script are
 * deleted whether the run succeeds or fails.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerShellTpumpScript extends AbstractJCSRunner implements StepNameTable{

	public String programPath="sh";
	/**
	 * Matches any line containing "logon" in any letter case followed later by a comma, such as
	 * ".LOGON host/user,pass"; it is handed to the stdout monitor.
	 */
	private Pattern maskPattern=Pattern.compile(".*(?i)logon.*,.*");
	
public RunnerShellTpumpScript(){
		
	}
 public  RunnerShellTpumpScript(String program){
		if(program==null||program.trim().equals(""))
			return;
		programPath=program.trim();
	}

@Override
public void setProgram(String program) {
	if(program==null||program.trim().equals(""))
		return;
	this.programPath=program.trim();
}

@Override
public int exec() throws Exception {
	boolean bDeleteFlag=false;
	// An empty scriptFile means the script exists only as text, so it is written to a random-UUID
	// file in workingDirectory when one is set, and bDeleteFlag marks that file for removal.
	if (this.scriptFile.equals("")) {
		bDeleteFlag=true;
		if (workingDirectory.equals(""))
			this.scriptFile = UUID.randomUUID().toString()+".sh";
		else
			this.scriptFile = this.workingDirectory+File.separator+UUID.randomUUID().toString()+".sh";
		
		OutputStreamWriter osw = null;
		FileOutputStream fos = null;
		try {
			File f = new File(this.scriptFile);
			fos = new FileOutputStream(f);
			if (this.scriptEncoding != null && !this.scriptEncoding.equals(""))
				osw = new OutputStreamWriter(fos, this.scriptEncoding);
			else
				osw = new OutputStreamWriter(fos);

			osw.write(this.script);
			osw.flush();
		} catch (IOException e) {
			
			throw e;
		} finally {
			try {
				if (osw != null)
					osw.close();
			} catch (java.io.IOException e) {
			}
			try {
				if (fos != null)
					fos.close();
			} catch (java.io.IOException e) {
			}
		}
	}
	
	List<String> cmds = getScriptCmdList(this.programPath, this.scriptFile, this.arguments);
	// The command was already built into cmds, so this longer programPath only feeds the log text
	// below.
	this.programPath=this.programPath+" "+this.scriptFile;
	if (!this.arguments.equals(""))
		this.programPath = this.programPath+" "+this.arguments;
	pb.command(cmds);
	pb.redirectErrorStream(true);
	try {
		updateLockFile();
		invokeShell();
	} catch (Exception e) {
		deleteLockFile();
		if (bDeleteFlag) {
			new File(this.scriptFile).delete();
		}
		this.outputLog="ProgramPath=" + this.programPath + "\n";
		this.outputLog+=e.getMessage();
		return -1;
	}
		


	try {
		// Closing stdin tells the child that no input will follow, and joining the stdout thread
		// ensures all output was read before returning.
		childProcess.getOutputStream().close();
		this.exitValue = childProcess.waitFor();
		mstdout.t.join();
	}
	catch (InterruptedException e) {
		this.outputLog+= e.getMessage() + "\n";
		childProcess.destroy();
		Thread.currentThread().interrupt();
		return -1;
	}
	finally {
		deleteLockFile();
		if(bDeleteFlag) {
			File f=new File(this.scriptFile);
			f.delete();
		}
	}
	
	// 0 only means the process ran to completion; its own result is in exitValue.
	return 0;
		
}

protected void invokeShell() throws Exception {
	try {
		childProcess = pb.start();
		mprocess = new MonitorProcess(TeradataScriptRunner);
		mstdout = new MonitorStdout(childProcess.getInputStream(),
				scriptEncoding);
		mstdout.setMaskPattern(maskPattern);
		mstdout.init();
		mlock = new MonitorLockFile();
	} catch (Throwable t) {
		throw new Exception(t);
	}
}
}
