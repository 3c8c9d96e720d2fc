/*
 * Runs a minimal SMTP server on a loopback port from a daemon thread, taking one connection at a
 * time and answering 250 to every command. After DATA it collects lines until a lone "." and then
 * adds the collected text to mails. QUIT gets 221, but the loop keeps reading until the client
 * closes. close shuts the server socket, so the blocked accept throws and the loop ends.
 */
package com.lanmeren.jcs.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An SMTP server on a port of this machine that accepts every mail and keeps the text of each. */
final class SmtpSink implements AutoCloseable {

	/**
	 * Copy-on-write because the sink thread adds mails while the test thread reads them.
	 */
	final List<String> mails = new CopyOnWriteArrayList<String>();
	private final ServerSocket server;

	SmtpSink(int port) throws IOException {
		// Backlog of 5, bound to loopback only, so only this machine can connect.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "smtp-sink");
		// Daemon, so a sink that is never closed does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				out.write("220 sink\r\n");
				out.flush();
				StringBuilder data = null;
				for (String line; (line = in.readLine()) != null;) {
					String reply = "250 OK";
					if (data != null) {
						if (!line.equals(".")) {
							// Lines are stored with '\n' in place of CRLF, so "Subject: a" then
							// "hi" is stored as "Subject: a\nhi\n".
							data.append(line).append('\n');
							continue;
						}
						mails.add(data.toString());
						data = null;
					} else if (line.toUpperCase().startsWith("DATA")) {
						data = new StringBuilder();
						reply = "354 end with .";
					} else if (line.toUpperCase().startsWith("QUIT")) {
						reply = "221 bye";
					}
					out.write(reply + "\r\n");
					out.flush();
				}
			} catch (IOException e) {
				// closed, or the client left
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
