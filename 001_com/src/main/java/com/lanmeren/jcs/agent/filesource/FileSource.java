package com.lanmeren.jcs.agent.filesource;

import com.lanmeren.jcs.agent.filesource.runner.FileSourceRunner;

/**
 * File Source Service Main Entry Point
 * 
 */
public class FileSource {
	/**
	 * Entry Point
	 * 
	 * @param args
	 *            Startup Parameters
	 */
	public static void main(String[] args) {
		// Startup arguments are passed through unchanged; this class holds no other logic.
		FileSourceRunner.run(args);
	}
}
