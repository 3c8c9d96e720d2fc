/*
 * Runs a plain shell script as a child process without masking its output. If no script file is
 * given, exec writes the script text to a UUID-named .sh file. It passes that file with the
 * arguments to getScriptCmdList, updates the lock file and starts the process in invokeShell, then
 * waits and removes the lock and the owned file. The result is 0 after a completed wait, or -1
 * when starting fails or the wait is interrupted; the exit code is stored in exitValue.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

public class RunnerShellScript extends AbstractJCSRunner implements StepNameTable {
	
	public String programPath = "sh";
	
	public RunnerShellScript() {
	}
	
	public RunnerShellScript(String program) {
		if (program != null && !program.trim().equals("")) programPath = program.trim();
	}
	
	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) programPath = program.trim();
	}

	@Override
	public int exec() throws Exception {
		boolean bDeleteFlag = false;
		// An empty scriptFile means exec creates the file and deletes it afterwards; a file it did
		// not create is never deleted.
		if (scriptFile.equals("")) {
			bDeleteFlag = true;
			if (workingDirectory.equals(""))	{
				scriptFile = UUID.randomUUID().toString() + ".sh";
			}
			else {
				scriptFile = workingDirectory + File.separator + UUID.randomUUID().toString() + ".sh";
			}
			OutputStreamWriter osw = null;
			FileOutputStream fos = null;
			try{
				File f = new File(scriptFile);
				fos = new FileOutputStream(f);
				// A null or empty scriptEncoding falls back to the platform default charset.
				if (scriptEncoding != null && !scriptEncoding.equals("")) {
					osw = new OutputStreamWriter(fos, scriptEncoding);
				}
				else{
					osw = new OutputStreamWriter(fos);
				}
				osw.write(script);
				osw.flush();
			}
			catch (IOException e){
				throw e;
			}
			finally{
				try{
					if (osw != null) osw.close();
				}catch (IOException e){}
				try{
					if (fos != null) fos.close();
				}catch (IOException e){}
			}
		}
		// The list is built from the original programPath, which is then rewritten as "program
		// file args" for the error log.
		List<String> cmds = getScriptCmdList(programPath, scriptFile, arguments);
		programPath = programPath + " " + scriptFile;
		if (!arguments.equals("")) programPath = programPath + " " + arguments;
		pb.command(cmds);
		pb.redirectErrorStream(true);
		try{
			updateLockFile();
			invokeShell();
		}
		catch (Exception e){
			deleteLockFile();
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			// A start failure replaces outputLog with the program path and the message.
			outputLog = "ProgramPath="+programPath+"\n";
			outputLog = outputLog + e.getMessage();
			return -1;
		}
		try{
			// Closing the child's stdin before waiting leaves a script that reads input with
			// nothing further to read.
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		}
		catch (InterruptedException e){
			// An interrupt is logged, the child process is stopped and -1 is returned. The lock file
			// and generated script are still removed.
			childProcess.destroy();
			Thread.currentThread().interrupt();
			outputLog = outputLog + e.getMessage() + "\n";
			return -1;
		}
		finally{
			deleteLockFile();
			if (bDeleteFlag){
				File f = new File(scriptFile);
				f.delete();
			}
		}
		return 0;
	}
	
	@SuppressWarnings("unused")
	protected void invokeShell() throws Exception{
		try{
			childProcess = pb.start();
			mprocess = new MonitorProcess("TeradataScriptRunner");
			mstdout = new MonitorStdout(childProcess.getInputStream(),scriptEncoding);
			mstdout.init();
			
			mlock = new MonitorLockFile();
		}
		catch (Throwable t){
			throw new Exception(t);
		}
	}
}
