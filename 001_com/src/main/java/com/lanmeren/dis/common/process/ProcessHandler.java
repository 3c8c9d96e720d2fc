package com.lanmeren.dis.common.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command line, as CommandBuilder writes it, through the shell.
 */
public class ProcessHandler {

	private ProcessHandler() {
	}

	/**
	 * Starts the command in a thread of its own and returns at once.
	 */
	public static void executeWithThread(String cmd) {
		List<String> list = new ArrayList<String>();
		list.add(cmd);
		new ProcessRunner(list).useShell().useThread().start();
	}
}
