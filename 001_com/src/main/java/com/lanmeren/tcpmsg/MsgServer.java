/*
 * Subclasses supply getService. bind() must come before start(), because run() uses serverSocket
 * and only bind() creates it. stopServer() closes the socket, which unblocks accept() and ends the
 * loop.
 */
package com.lanmeren.tcpmsg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP message server: bind, then start the thread that accepts; each connection is served by the
 * MsgService that getService makes for it.
 */
public abstract class MsgServer extends Thread {

	private static final Logger log = LoggerFactory.getLogger(MsgServer.class);

	private ServerSocket serverSocket;

	public abstract MsgService getService(Socket sckt, MsgServer server) throws IOException;

	public void bind(String host, int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		// A null, empty or "*" host binds to every local address.
		if (host == null || host.isEmpty() || "*".equals(host)) {
			serverSocket.bind(new InetSocketAddress(port));
		} else {
			serverSocket.bind(new InetSocketAddress(host, port));
		}
		setName("MsgServer-" + port);
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket sckt = serverSocket.accept();
				MsgService service = getService(sckt, this);
				// As daemon threads, the service threads do not keep the JVM alive once the server
				// stops.
				service.setDaemon(true);
				service.start();
			} catch (IOException e) {
				// After stopServer() the IOException is the expected end of accept(), so it is not
				// logged.
				if (!serverSocket.isClosed())
					log.error("Message server accept error", e);
			}
		}
	}

	public void stopServer() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.warn("Message server close error", e);
		}
	}
}
