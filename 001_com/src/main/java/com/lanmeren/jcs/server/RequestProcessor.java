package com.lanmeren.jcs.server;

import java.net.Socket;

/**
 * Answers one connection to the server's port: the request is read and handled by the service.
 */
public class RequestProcessor implements Runnable {

	private final JCSServerService service;
	private final Socket socket;

	public RequestProcessor(JCSServerService service, Socket socket) {
		this.service = service;
		this.socket = socket;
	}

	public void run() {
		service.handleRequest(socket);
	}
}
