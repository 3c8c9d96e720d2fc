/*
 * Runs a script under the interpreter in programPath and feeds its output to a LogParserFastload,
 * so a count summary can be appended once the run ends. When scriptFile is empty, exec writes the
 * script to a temporary .pl file and deletes it afterwards. It builds the command and brackets the
 * run with updateLockFile and deleteLockFile. invokePerlFastload registers a callback on the
 * output monitor that passes output text to logParser, and exec reads the parser's totals after
 * waiting.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class RunnerPerlFastloadScript extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "perl.exe";
	/**
	 * Created once with the runner and filled through the callback set in invokePerlFastload.
	 */
	private LogParserFastload logParser = new LogParserFastload();
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");

	public RunnerPerlFastloadScript() {

	}

	public RunnerPerlFastloadScript(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) {
			programPath = program.trim();
		}
	}

	public int exec() throws Exception {
		boolean bDeleteFlag = false;
		// Only a script written here is deleted later; a scriptFile given by the caller is never
		// removed.
		if (scriptFile.equals("")) {
			bDeleteFlag = true;
			if (workingDirectory.equals("")) {
				scriptFile = UUID.randomUUID().toString() + ".pl";
			} else {
				scriptFile = workingDirectory + File.separator + UUID.randomUUID().toString() + ".pl";
			}

			OutputStreamWriter osw = null;
			FileOutputStream fos = null;
			try {
				File f = new File(scriptFile);
				fos = new FileOutputStream(f);

				if (scriptEncoding == null || scriptEncoding.equals("")) {
					osw = new OutputStreamWriter(fos);
				} else {
					osw = new OutputStreamWriter(fos, scriptEncoding);
				}
				osw.write(script);
				osw.flush();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					if (osw != null) {
						osw.close();
					}
				} catch (IOException e1) {
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
				}
			}
		}
		File sf = new File(scriptFile);
		if (!sf.exists()) {
			outputLog = "ERROR - Script file '" + scriptFile + "' is not exitsing.\n";
			return -1;
		}

		String cmdLine = programPath + " " + scriptFile;
		if (!arguments.equals("")) {
			cmdLine += " " + arguments;
		}

		// cmdLine above is for the error text only; getScriptCmdList supplies the real command.
		List<String> cmds = getScriptCmdList(programPath, scriptFile, arguments);
		pb.command(cmds);
		pb.redirectErrorStream(true);

		try {
			updateLockFile();
			invokePerlFastload();
		} catch (Exception e) {
			deleteLockFile();
			if (bDeleteFlag) {
				new File(scriptFile).delete();
			}
			outputLog = "ProgramPath=" + cmdLine + "\n";
			outputLog += e.getMessage();
			return -1;
		}

		try {
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
		} catch (InterruptedException e) {
			outputLog += e.getMessage() + "\n";
			childProcess.destroy();
			Thread.currentThread().interrupt();
			return -1;
		} finally {
			// Lock file and generated script are cleaned up on both normal and interrupted waits.
			deleteLockFile();
			if (bDeleteFlag) {
				File f = new File(scriptFile);
				f.delete();
			}
		}

		// Read only after waitFor and the join on mstdout.t have returned; the block is added only
		// when the parser reports the end of loading complete.
		if (logParser.isEndLoadingComplete()) {
			StringBuilder outputTemp = new StringBuilder();
			outputTemp.append("*****<record information>*****\n");
			outputTemp.append("<record>\n");
			outputTemp.append("<read>" + logParser.total_read_count + "</read>\n");
			outputTemp.append("<insert>" + logParser.total_insert_count + "</insert>\n");
			// update and delete are always written as 0, while error3 carries the duplicate-row
			// total; for example, read 100, insert 97 and error1 2 give lines "<read>100</read>",
			// "<insert>97</insert>" and "<error1>2</error1>".
			outputTemp.append("<update>" + 0 + "</update>\n");
			outputTemp.append("<delete>" + 0 + "</delete>\n");
			outputTemp.append("<error1>" + logParser.total_errtab1_count + "</error1>\n");
			outputTemp.append("<error2>" + logParser.total_errtab2_count + "</error2>\n");
			outputTemp.append("<error3>" + logParser.total_duprow_count + "</error3>\n");
			outputTemp.append("</record>\n");

			outputLog += "\n" + outputTemp.toString();
		}

		return 0;
	}

	protected void invokePerlFastload() throws Exception {
		try {
			// Every piece of text the output monitor passes to callBack is forwarded to
			// logParser.parseLog on the runner's single parser instance.
			ILogCallBack logcb = new ILogCallBack() {
				public void callBack(String log) {
					RunnerPerlFastloadScript.this.logParser.parseLog(log);
				}
			};
			childProcess = pb.start();
			mprocess = new MonitorProcess("TeradataScriptRunner");

			mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.setCallBack(logcb);
			mstdout.setMaskPattern(maskPattern);
			mstdout.init();

			mlock = new MonitorLockFile();
		} catch (Throwable t) {
			throw new Exception(t);
		}

	}

}
