/*
 * Starts a file-source job: run loads properties from the path in the first argument, reads all of
 * standard input as XML text, parses it, and hands the result to a new worker thread. run returns
 * once that thread starts. Any exception thrown before then is logged, its stack trace printed,
 * and the process exits with status 1.
 */
package com.lanmeren.jcs.agent.filesource.runner;

import com.lanmeren.jcs.agent.filesource.file.JCSAgentFileThread;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXMLHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class FileSourceRunner {

	protected String workingDirectory = "";
	protected String uuid = "";
	protected File fileLock = null;

	/**
	 * An empty args array throws ArrayIndexOutOfBoundsException at args[0], which the generic
	 * handler catches, ending the process with status 1.
	 */
	public static void run(String[] args) {
		try {
			// Init Property Reader
			PropertyReader.init(args[0]);
			
			JCSLog.log(2, FileSourceRunner.class, "Start FileSourceRunner.");

			// Receiving piped characters (XML Data) and save it into string
			String input = "";

			BufferedReader br = null;
			StringBuffer sb = new StringBuffer();
			try {
				// Reads until end of stream, so run blocks here until the sender closes its side
				// of the pipe.
				br = new BufferedReader(new InputStreamReader(System.in));
				String temp = "";
				// readLine drops line endings, so each line is followed by a newline.
				while ((temp = br.readLine()) != null) {
					sb.append(temp).append('\n');
				}
				input = sb.toString();
			} finally {
				// Closing this reader also closes System.in, so no later code can read standard
				// input.
				if (br != null)
					br.close();
			}

			TrinityJCSXMLHandler hdlr = new TrinityJCSXMLHandler(input);
			TrinityJCSXML dao = null;
			dao = hdlr.parseTrinityXML();

			JCSAgentFileThread ajt = new JCSAgentFileThread(dao);
			Thread th = new Thread(ajt);
			// Exceptions thrown inside the worker thread are not caught by the handlers below.
			th.start();

		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, its superclass; all three
			// handlers behave the same.
			JCSLog.error(FileSourceRunner.class, e);
			printExcp(e);
			System.exit(1);
		} catch (IOException e) {
			JCSLog.error(FileSourceRunner.class, e);
			printExcp(e);
			System.exit(1);
		} catch (Exception e) {
			JCSLog.error(FileSourceRunner.class, e);
			printExcp(e);
			System.exit(1);
		}
	}

	public static void printExcp(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String ret = sw.toString();
		pw.close();

		// The trace goes to standard output, not standard error.
		System.out.println(ret);
	}

	protected boolean writeLockFile() throws Exception {

		return true;
	}

	protected void deleteLockFile() {
	}

	protected boolean isLockFileExisting() {
		// Always true; the lock file is not used.
		return true;
	}
}
