/*
 * Command-line entry point that reads -type, -server, -serverport and -ssl flag pairs and runs the
 * inherited connection test.
 */
package com.lanmeren.trinity.testsocket;

public class TestSocket extends TestConnection {

	public static void main(String[] args) {

		String type = "";
		String server = "";
		String serverport = "";
		Boolean ssl = false;

		// Stops one short of the end so every flag has a value; a flag given last is ignored, a
		// repeated flag keeps its last value, and -ssl is true only for "true".
		for (int i = 0; i < args.length - 1; i++) {

			if ("-type".equalsIgnoreCase(args[i]))
				type = args[i + 1];

			if ("-server".equalsIgnoreCase(args[i]))
				server = args[i + 1];

			if ("-serverport".equalsIgnoreCase(args[i]))
				serverport = args[i + 1];

			if ("-ssl".equalsIgnoreCase(args[i]))
				ssl = Boolean.parseBoolean(args[i + 1]);

		}

		TestSocket testSocket = new TestSocket();
		testSocket.testConnection(type, server, serverport, ssl);
	}
}
