/*
 * Starts a command line under the account given by setUser, setPwd and setDomain (the domain
 * defaults to "."), with that user's profile loaded and no console window, and blocks until it
 * ends. Callers fill the settings through the setters, call exec, then read getExitStatus (-1
 * until exec finishes) and getInputStream, which opens the temporary file that received both
 * output streams.
 */
package com.lanmeren.jcs.runner.runas.windows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.IntByReference;

/**
 * Runs a command line on Windows as another account (CreateProcessWithLogonW), waits for it, and
 * hands back its exit status and its output (standard output and error, kept in a temporary file).
 */
public class CreateProcessByJNA {

	private static final int LOGON_WITH_PROFILE = 0x00000001;
	private static final int CREATE_NO_WINDOW = 0x08000000;

	private String domain = ".";
	private String user;
	private String pwd;
	private String cmd;
	private String workDir;
	private int exitStatus = -1;
	private File output;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}

	public int getExitStatus() {
		return exitStatus;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(output);
	}

	public void exec() throws IOException {
		output = File.createTempFile("runas", ".out");
		output.setWritable(true, false);
		// The /s switch strips the outer quotes, so for cmd dir cmd.exe runs: dir >
		// "C:\T\runas1.out" 2>&1, and the quoted path may contain spaces.
		String line = "cmd.exe /s /c \"" + cmd + " > \"" + output.getAbsolutePath() + "\" 2>&1\"";
		WinBase.STARTUPINFO si = new WinBase.STARTUPINFO();
		WinBase.PROCESS_INFORMATION pi = new WinBase.PROCESS_INFORMATION();
		if (!Advapi32.INSTANCE.CreateProcessWithLogonW(user, domain, pwd, LOGON_WITH_PROFILE, null, line,
				CREATE_NO_WINDOW, null, workDir, si, pi)) {
			throw new IOException("CreateProcessWithLogonW failed, error " + Kernel32.INSTANCE.GetLastError());
		}
		try {
			// There is no time limit, so exec blocks until the child ends; the finally closes both
			// handles even if waiting fails.
			Kernel32.INSTANCE.WaitForSingleObject(pi.hProcess, WinBase.INFINITE);
			IntByReference code = new IntByReference();
			Kernel32.INSTANCE.GetExitCodeProcess(pi.hProcess, code);
			exitStatus = code.getValue();
		} finally {
			Kernel32.INSTANCE.CloseHandle(pi.hThread);
			Kernel32.INSTANCE.CloseHandle(pi.hProcess);
		}
	}
}
