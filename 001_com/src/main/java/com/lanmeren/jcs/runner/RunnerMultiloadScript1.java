/*
 * Runs the program in programPath once per entry of dataFileList, or once with an empty name when
 * the list is empty, passing each script through a temporary file rather than a pipe. exec
 * substitutes ${DATAFILE} via prepareMultiloadScript. invokeMultiload writes the result to a
 * uniquely named .mld file and starts the program with that file redirected to its input. exec
 * then waits and deletes the file. The inherited scriptFile, pb, childProcess and mstdout fields
 * are rewritten on every run.
 */
package com.lanmeren.jcs.runner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunnerMultiloadScript1 extends AbstractJCSRunner implements StepNameTable {

	/**
	 * Starts with cmd /c because the command built in invokeMultiload uses '<' redirection, which
	 * ProcessBuilder does not interpret and a shell has to handle.
	 */
	public String programPath = "cmd /c mload.exe";
	private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");


	public RunnerMultiloadScript1() {

	}

	public RunnerMultiloadScript1(String program) {
		programPath = program;

	}

	public void setProgram(String program) {
		programPath = program;

	}

	public int exec() throws Exception {
		
		// This command is replaced by invokeMultiload before every start, so only the form with
		// the redirected script file is ever run.
		List<String> cmds = getProgramCmdList(programPath);
		pb.command(cmds);
		pb.redirectErrorStream(true);
		StringBuffer outputTemp = new StringBuffer();
		int fileCount = dataFileList.size();
		int file = 0;
		while (true) {
			String mloadScript = null;
			if (fileCount == 0) {
				mloadScript = prepareMultiloadScript("");
			} else {
				String dfile = dataFileList.get(file);
				mloadScript = prepareMultiloadScript(dfile);
			}
			try {
				invokeMultiload(mloadScript);
			} catch (Exception e) {
				if (mstdout != null) {
					mstdout.t.join();
				}
				// Reached when writing the file or starting the child fails; the possibly partial
				// script file is deleted and the exception message heads outputLog.
				new File(scriptFile).delete();
				outputLog = "Exception occured when calling invokeMultiload()\n" + e.getMessage() + "\n"
						+ outputTemp.toString();

				return -1;
			}
			try {
				childProcess.getOutputStream().close();
				exitValue = childProcess.waitFor();
				mstdout.t.join();
			} catch (InterruptedException e) {
				childProcess.destroy();
				Thread.currentThread().interrupt();
				outputTemp.append(e.getMessage() + "\n");
				outputLog = outputTemp.toString();
				return -1;
			} finally {
				// Each run's .mld file is deleted after waiting, also when the wait is
				// interrupted.
				File f = new File(scriptFile);
				f.delete();
			}
			// Stops after the last data file or the first nonzero exitValue; for example, with
			// files A, B, C and B exiting 4, C is skipped.
			if (fileCount == 0)
				break;
			if (file == fileCount - 1)
				break;
			if (exitValue != 0)
				break;
			file++;
		}

		// 0 only means every run was waited for; the program's status is in exitValue, and
		// outputTemp collects interrupt text only.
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
				// Only ${DATAFILE}, in any case, is replaced; other placeholders such as
				// ${ENDLOADING} pass through literally.
				if (var.equalsIgnoreCase("DATAFILE")) {
					mloadscript.append(dfile);
					i = j;
				}
				break;
			}
			if (i == start) {
				mloadscript.append(ch);
			}

		}
		return mloadscript.toString();
	}

	/**
	 * Writes the script to a temporary file and starts the loader with that file as input.
	 */
	private void invokeMultiload(String mloadScript) throws Exception {
		// With no working directory the file is created in the process's current directory;
		// otherwise it goes into the tmp subdirectory, which must already exist because
		// FileOutputStream creates no directories.
		if (workingDirectory.equals("")) {
			scriptFile = UUID.randomUUID().toString() + ".mld";
		} else {
			scriptFile = workingDirectory + File.separator + "tmp" + File.separator
					+ UUID.randomUUID().toString() + ".mld";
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
			osw.write(mloadScript);
			osw.flush();
		} catch (IOException e) {
			// Write errors propagate to exec, while close errors in finally are ignored so they do
			// not replace the first failure.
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
		
		// For example, programPath "cmd /c mload.exe" and file "x.mld" give "cmd /c mload.exe <
		// x.mld", and on Linux changeToLinuxCommand rewrites this string.
		String cmd = programPath + " < " + scriptFile;
		if(isLinux()) {
			cmd = changeToLinuxCommand("mload", cmd);
		}
		List<String> cmds = getProgramCmdList(cmd);
		pb.command(cmds);
		pb.redirectErrorStream(true);
		
		try {
			childProcess = pb.start();
			mprocess = new MonitorProcess("TeradataScriptRunner");
			
			mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
			mstdout.setMaskPattern(maskPattern);
			mstdout.init();
		} catch (Throwable t) {
			throw new Exception(t);
		}

	}

	public static void main(String[] args) {
		RunnerMultiloadScript1 mload = new RunnerMultiloadScript1();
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
