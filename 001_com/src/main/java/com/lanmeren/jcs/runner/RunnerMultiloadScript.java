/*
 * Runs the external program named by programPath once per entry of dataFileList, or once with an
 * empty name when the list is empty, feeding it the script through its standard input. For each
 * run, exec gets the text from prepareMultiloadScript. invokeMultiload then starts the child,
 * attaches the output monitor and writes the text, after which exec closes stdin and waits. Each
 * run overwrites the inherited process, monitor and exitValue fields, so the runs are strictly
 * sequential.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunnerMultiloadScript extends AbstractJCSRunner implements StepNameTable {

	public String programPath = "mload.exe";
	/**
	 * Matches any line that holds "logon" in any case with a comma somewhere after it, such as the
	 * .LOGON line in main; it is handed to every output monitor.
	 */
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");
	private BufferedWriter scriptBIn = null;

	public RunnerMultiloadScript() {

	}

	public RunnerMultiloadScript(String program) {
		programPath = program;

	}

	public void setProgram(String program) {
		programPath = program;

	}
	
	public int exec() throws Exception {
		List<String> cmds = getProgramCmdList(programPath);
		pb.command(cmds);
		pb.redirectErrorStream(true);
		StringBuffer outputTemp = new StringBuffer();
		int fileCount = dataFileList.size();
		// The loop ends after the last data file or at the first nonzero exitValue, so with three
		// files and the second exiting 8, the third never runs.
		int file = 0;
		while (true) {
			String mloadScript = null;
			if(fileCount == 0) {
				mloadScript = prepareMultiloadScript("");
			} else {
				String dfile = dataFileList.get(file);
				mloadScript = prepareMultiloadScript(dfile);
			}
			try {
				invokeMultiload(mloadScript);
			} catch (Exception e) {
				outputTemp.append(e.toString()).append("\n");
				outputLog = outputTemp.toString();
				return - 1;
			}
			try {
				// Closing stdin marks the end of the script text, letting the child finish reading
				// before waitFor is reached.
				childProcess.getOutputStream().close();
				exitValue = childProcess.waitFor();
				mstdout.t.join();
			} catch (InterruptedException e) {
				childProcess.destroy();
				Thread.currentThread().interrupt();
				outputTemp.append(e.toString()).append("\n");
				outputLog = outputTemp.toString();
				return - 1;
			}
			if(fileCount == 0) break;
			if(file == fileCount - 1) break;
			if(exitValue != 0) break;
			file ++;
		}
		
		// Returns 0 once every run has been waited for, whatever exitValue is; outputLog here
		// holds only exception text gathered in outputTemp.
		outputLog = outputTemp.toString();
		return 0;
	}

	/**
	 * Replaces ${DATAFILE} in the script with the given data file.
	 */
	private String prepareMultiloadScript(String dfile) {
		StringBuffer mloadscript = new StringBuffer();
		int scriptLength = script.length();
		for (int i = 0; i < scriptLength; i++) {
			char ch = script.charAt(i);
			// A '$' in the last three positions, or one not followed by '{', is copied unchanged.
			if (ch != '$' || i >= scriptLength - 3) {
				mloadscript.append(ch);
				continue;
			}
			if (script.charAt(i + 1) != '{') {
				mloadscript.append(ch);
				continue;
			}
			int start = i;
			StringBuffer varName = new StringBuffer();
			for (int j = i + 2; j < scriptLength; j++) {
				char vch = script.charAt(j);
				if (vch != '}') {
					varName.append(vch);
					continue;
				}
				String var = varName.toString();
				// Only DATAFILE, in any case, is replaced, and i moves onto the '}' so scanning
				// resumes after it; for example, "FILE=${DATAFILE};" with "a.dat" gives
				// "FILE=a.dat;".
				if (var.equalsIgnoreCase("DATAFILE")) {
					mloadscript.append(dfile);
					i = j;
				}
				break;
			}
			// For another name such as ${ENDLOADING}, or a missing '}', only the '$' is written
			// here and later iterations copy the rest, so the placeholder stays literal.
			if (i == start) {
				mloadscript.append(ch);
			}

		}
		return mloadscript.toString();
	}

	/**
	 * Starts the loader and feeds the script through its standard input.
	 */
	private void invokeMultiload(String mloadScript) throws Exception {
		try {
			childProcess = pb.start();
			mprocess = new MonitorProcess("TeradataScriptRunner");
			OutputStream stdin = childProcess.getOutputStream();
			mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.setMaskPattern(maskPattern);
			mstdout.init();

			OutputStreamWriter osw = null;
			if (scriptEncoding == null || scriptEncoding.equals("")) {
				osw = new OutputStreamWriter(stdin);
			} else {
				osw = new OutputStreamWriter(stdin, scriptEncoding);
			}
			scriptBIn = new BufferedWriter(osw);
			scriptBIn.write(mloadScript);
			// The writer is never closed in this class, so this flush is what moves the buffered
			// script into the child before exec closes the raw stream.
			scriptBIn.flush();
		} catch (Throwable t) {
			if (childProcess != null) {
				childProcess.destroy();
			}
			throw new Exception(t);
		}

	}

	public static void main(String[] args) {
		RunnerMultiloadScript mload = new RunnerMultiloadScript();
		String s = ".LOGON dbhost.example/trinity,PASSWORD\n" + "DATABASE trinity;\n" + "BEGIN LOADING trinity.FLOAD_TEMP\n"
				+ "ERRORFILES trinity.FLOAD_TEMP_E1,\n" + "trinity.FLOAD_TEMP_E2;\n"
				+ "SET RECORD VARTEXT \"|\" DISPLAY_ERRORS NOSTOP;\n" + "DEFINE\n" + "C1       (VARCHAR(3),NULLIF=' ')\n"
				+ ",C2       (VARCHAR(3),NULLIF=' ')\n" + ",C3       (VARCHAR(3),NULLIF=' ')\n" + "FILE=${DATAFILE};\n"
				+ "RECORD 1;\n" + "INSERT INTO trinity.FLOAD_TEMP(C1,C2,C3) VALUES (:C1,:C2,:C3);\n"
				+ "${ENDLOADING}\n" + "LOGOFF;\n";
		mload.setScript(s);
		Vector<String> dfilelist = new Vector<String>();
		dfilelist.add("D:\\temp\\fload_data1.dat");
		mload.setDataFile(dfilelist);
		try {
			mload.exec();
			System.out.println("Exit Value=" + mload.exitValue);
			System.out.println(mload.outputLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
