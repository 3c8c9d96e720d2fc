/*
 * Runs a data-loading shell script as a child process and, from its output, builds a record-count
 * summary. exec writes the script to a UUID-named .sh file when scriptFile is empty, starts it
 * through invokeShell, waits, and removes the lock and the owned file. In invokeShell a callback
 * passes output to logParser and a logon mask pattern is set on mstdout. After a completed wait,
 * exec appends a record block to outputLog if the parser reports that loading ended, then returns
 * 0. A start failure or an interrupt returns -1 with no summary.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerShellFastloadScript extends AbstractJCSRunner implements StepNameTable {
	
	public String programPath = "sh";
	/**
	 * The parser is filled while output is read during the run and read by exec only after the
	 * wait, so its counts are complete when the summary is built.
	 */
	private LogParserFastload logParser = new LogParserFastload();
	/**
	 * Matches any line with "logon" in any case followed later by a comma.
	 */
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");
	
	public RunnerShellFastloadScript() {
	}
	
	public RunnerShellFastloadScript(String program) {
		if (program != null && !program.trim().equals("")) programPath = program.trim();
	}
	
	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) programPath = program.trim();
	}

	@Override
	public int exec() throws Exception {
		boolean bDeleteFlag = false;
		// An empty scriptFile makes exec write and later delete its own file, placed in
		// workingDirectory or in the current directory.
		if (scriptFile.equals("")) {
			bDeleteFlag = true;
			if (workingDirectory.equals(""))	{
				scriptFile = UUID.randomUUID().toString() + ".sh";
			}
			else {
				scriptFile = workingDirectory + File.separator + UUID.randomUUID().toString() + ".sh";
			}			OutputStreamWriter osw = null;
			FileOutputStream fos = null;
			try{
				File f = new File(scriptFile);
				fos = new FileOutputStream(f);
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
		// The command list is built first; programPath then becomes a display string used only in
		// the start-failure log.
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
			// On a start failure, outputLog is overwritten with the program path and the error
			// message.
			outputLog = "ProgramPath="+programPath+"\n";
			outputLog = outputLog + e.getMessage();
			return -1;
		}
		try{
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		}
		catch (InterruptedException e){
			// The interrupt path returns -1 before the summary code, so no record block is
			// written; the finally block still removes the lock and the owned file.
			outputLog = outputLog + e.getMessage() + "\n";
			childProcess.destroy();
			Thread.currentThread().interrupt();
			return -1;
		}
		finally{
			deleteLockFile();
			if (bDeleteFlag){
				File f = new File(scriptFile);
				f.delete();
			}
		}
		// The summary is added only when the parser reports that loading ended; exitValue is not
		// checked here.
		if (logParser.isEndLoadingComplete()) {
			StringBuilder outputTemp = new StringBuilder();
			outputTemp.append("*****<record information>*****\n");
			outputTemp.append("<record>\n");
			outputTemp.append("<read>"+logParser.total_read_count+"</read>\n");
			outputTemp.append("<insert>"+logParser.total_insert_count+"</insert>\n");
			// Update and delete are always 0. error1 and error2 come from the two error-table
			// counts, and error3 from the duplicate-row count.
			outputTemp.append("<update>0</update>\n");
			outputTemp.append("<delete>0</delete>\n");
			outputTemp.append("<error1>"+logParser.total_errtab1_count+"</error1>\n");
			outputTemp.append("<error2>"+logParser.total_errtab2_count+"</error2>\n");
			outputTemp.append("<error3>"+logParser.total_duprow_count+"</error3>\n");
			outputTemp.append("</record>\n");
			outputLog = outputLog + "\n" + outputTemp.toString();
		}
		return 0;
	}
	
	@SuppressWarnings({ "unused", "serial" })
	protected void invokeShell() throws Exception{
		try{
			// feeds each output line to the FastLoad log parser
			ILogCallBack logcb = new ILogCallBack() {
				public void callBack(String log) {
					logParser.parseLog(log);
				}
			};
			
			childProcess = pb.start();
			mprocess = new MonitorProcess("TeradataScriptRunner");
			mstdout = new MonitorStdout(childProcess.getInputStream(),scriptEncoding);
			
			// The callback and the mask pattern are both attached before init.
			mstdout.setCallBack(logcb);
			mstdout.setMaskPattern(maskPattern);
			mstdout.init();
			
			mlock = new MonitorLockFile();
		}
		catch (Throwable t){
			throw new Exception(t);
		}
	}
}
