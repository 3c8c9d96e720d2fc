/*
 * Runs an SQL script through the vsql client as a child process and records the command, the
 * script and the outcome in outputLog. exec first splits the server string into host, port and
 * database, then requires server, userid and secret to be non-empty. It makes sure the script ends
 * with a \q quit command and has only LF line endings, and writes it to a UUID-named .sql file
 * when scriptFile is empty. Next it builds the argument list, updates the lock file, starts the
 * process through invokeVSQL and waits for it. Once the lock file has been updated, each path
 * removes it along with any script file exec created; the child's exit code goes to exitValue,
 * while exec itself returns only 0 or -1.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RunnerSQLVerticaVsql1 extends AbstractJCSRunner implements StepNameTable {
	
	/**
	 * Executable name or path placed at the head of the command; the constructor and setProgram
	 * replace it only with a non-blank value, trimmed.
	 */
	public String programPath = "vsql";
	/**
	 * Host, port and database are filled by setupConnectionInfo; port and database stay "" when
	 * the server string has no ':' or no '@'.
	 */
	private String vsqlHost = "";
	private String vsqlPort = "";
	private String vsqlDatabase = "";
	
	public RunnerSQLVerticaVsql1() {
	}
	
	public RunnerSQLVerticaVsql1(String program) {
		if (program != null && !program.trim().equals("")) programPath = program.trim();
	}
	
	public void setProgram(String program) {
		if (program != null && !program.trim().equals("")) programPath = program.trim();
	}
	
	// server is "host[:port][@database]"
	private void setupConnectionInfo() {
		// Example: "db1:5433@sales" gives database "sales", part1 "db1:5433", host "db1" and port
		// "5433"; plain "db1" sets only the host.
		String part1=null, part2=null;
		// The split is at the first '@', and ':' is searched for only in the text before it, so a
		// colon in the database part is never read as a port; "h:1:2" gives port "1:2".
		int idx = server.indexOf("@");
		if (idx != -1) {
			part2 = server.substring(idx+1);
			vsqlDatabase = part2;
			part1 = server.substring(0, idx);
		}
		else{
			part1 = server;
		}
		idx = part1.indexOf(":");
		if (idx != -1) {
			vsqlHost = part1.substring(0, idx);
			vsqlPort = part1.substring(idx+1);
		}
		else{
			vsqlHost = part1;
		}
	}

	@Override
	public int exec() throws Exception {
		boolean bDeleteFlag = false;
		// The server must be parsed here, before vsqlHost and vsqlDatabase are put into the
		// argument list further down.
		if (server == null || server.equals("")) {
			throw new Exception("No connection server sepcified!");
		}
		else{
			setupConnectionInfo();
		}
		if (userid == null || userid.equals("")) {
			throw new Exception("No connection userid sepcified!");
		}
		if (secret == null || secret.equals("")) {
			throw new Exception("No connection password sepcified!");
		}
		// The check runs on a trimmed, lower-cased copy, so "\Q" or trailing whitespace after the
		// quit command still counts as present; otherwise "\q" plus a newline is appended to the
		// original text.
		String temps = script.trim().toLowerCase(Locale.getDefault());
		if (!(temps.endsWith("\\q") || temps.endsWith("\\q\n"))) {
			script = script + "\\q\n";
		}
		// Carriage returns are removed after \q is appended, so both the written file and the
		// logged script contain only LF.
		script = convertNewLine(script);
		// An empty scriptFile means exec owns a new UUID-named file, and bDeleteFlag makes sure it
		// is deleted later; with a working directory the file goes into its tmp subdirectory,
		// which FileOutputStream needs to exist already.
		if (scriptFile.equals("")) {
			bDeleteFlag = true;
			if (workingDirectory.equals("")) {
				scriptFile = UUID.randomUUID().toString() + ".sql";
			}
			else{
				scriptFile = workingDirectory + File.separator + "tmp" + File.separator + UUID.randomUUID().toString() + ".sql";
			}
			OutputStreamWriter osw = null;
			FileOutputStream fos = null;
			try{
				File f = new File(scriptFile);
				fos = new FileOutputStream(f);
				// A null or empty scriptEncoding writes in the platform default charset.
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
		Map<String, String> env = pb.environment();
		// The password travels in the child's environment and not as an argument, so it is absent
		// from the command text logged below.
		env.put("VSQL_PASSWORD", secret);
		env.put("LANG", "en_US.UTF-8");
		List<String> cmds = getProgramCmdList(programPath);
		cmds.add("-d");
		cmds.add(vsqlDatabase);
		cmds.add("-h");
		cmds.add(vsqlHost);
		if (!vsqlPort.equals("")) {
			cmds.add("-p");
			cmds.add(vsqlPort);
		}
		cmds.add("-U");
		cmds.add(userid);
		// "-e" is added only when the list from getProgramCmdList already holds neither
		// "--echo-all" nor "-a", because none of the arguments added above is either of these.
		if (!(cmds.contains("--echo-all") || cmds.contains("-a"))) {
			cmds.add("-e");
		}
		cmds.add("-f");
		cmds.add(scriptFile);
	
		// Arguments are joined with single spaces for the log only; an argument that contains
		// spaces is not quoted.
		StringBuffer sbuf = new StringBuffer();
		for (int i=0; i<cmds.size(); i++) {
			if (i > 0) sbuf.append(" ");
			sbuf.append(cmds.get(i));
		}
		outputLog = outputLog + "Invoke vsql command: " + sbuf.toString() + "\n";
		
		pb.command(cmds);
		pb.redirectErrorStream(true);
		
		outputLog = outputLog + "/*===== Begin of script file =====*/\n"+checkMaskLog(script)+"/*=====  End of script file  =====*/\n";
		
		try{
			// The lock file is updated before the process starts. If either step fails, the
			// message is logged, the lock and any owned script are removed, scriptFile is reset to
			// "" so a later exec writes a new file, and -1 is returned.
			updateLockFile();
			invokeVSQL();
		}
		catch (Exception e){
			outputLog = outputLog + e.getMessage() + "\n";
			
			deleteLockFile();
			if (bDeleteFlag) {
				new File(scriptFile).delete();
				scriptFile = "";
			}
			return -1;
		}
		try{
			// The child's stdin is closed before the wait; the exit code is kept in exitValue, and
			// exec returns 0 even when that code is non-zero.
			childProcess.getOutputStream().close();
			exitValue = childProcess.waitFor();
			mstdout.t.join();
			
		}
		catch (InterruptedException e){
			outputLog = outputLog + e.getMessage() + "\n";
			// The interrupt flag is restored for the caller, and the finally block below still
			// cleans up before -1 is returned.
			Thread.currentThread().interrupt();
			return -1;
		}
		finally{
			deleteLockFile();
			if (bDeleteFlag)	{
				File f = new File(scriptFile);
				f.delete();
				scriptFile = "";
			}
			// Streams are closed and the child is destroyed even after a normal exit, following
			// the lock-file and script cleanup.
			if (childProcess != null){
				closeStreams(childProcess);
				childProcess.destroy();
			}
		}
		return 0;
	}

	@SuppressWarnings("unused")
	protected void invokeVSQL() throws Exception{
		try{
			childProcess = pb.start();
			mprocess = new MonitorProcess("SQLScriptRunner");
			mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.init();
			
			mlock = new MonitorLockFile();
		}
		catch (Throwable t){
			throw new Exception(t);
		}
	}

	/**
	 * The captured output is wrapped in STDOUT tags; an empty tag pair is returned when mstdout
	 * was never created.
	 */
	public String getCommandStdout() {
		if (mstdout != null) {
			return "<STDOUT>\n"+mstdout.sbuf.toString()+"</STDOUT>\n";
		}
		return "<STDOUT>\n</STDOUT>\n";
	}
	
	// strips carriage returns so the script uses Unix line endings
	private String convertNewLine(String str) {
		// Lone carriage returns are dropped as well, so "a\r\nb\r" becomes "a\nb".
		StringBuilder sb = new StringBuilder();
		char[] chs = str.toCharArray();
		for (char ch : chs) {
			if (ch != '\r') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
