/*
 * Extends ServerCommunication and passes the command-line arguments straight to
 * ServerRunner.start, which launches the server.
 */
package com.lanmeren.jcs.server;

import com.lanmeren.jcs.server.communication.ServerCommunication;

/**
 * Command Server
 *
 */
public class JCSServer extends ServerCommunication {

	public static void main(String[] args) {
			//start
			com.lanmeren.jcs.server.runner.ServerRunner.start(args);
	}
	
}
