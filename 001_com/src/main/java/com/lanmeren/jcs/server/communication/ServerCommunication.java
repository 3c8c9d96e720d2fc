package com.lanmeren.jcs.server.communication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Sends one text command to a JCS server over TCP (a line, as JCSServerService reads it) and returns
 * everything the server writes until it closes the connection. Failures come back as the texts
 * "Unknown Host" and "I/O Error".
 */
public class ServerCommunication {

	public String sendCommand(String host, Integer port, String command) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 10000);
			return exchange(socket, command);
		} catch (UnknownHostException e) {
			return "Unknown Host";
		} catch (IOException e) {
			return "I/O Error";
		}
	}

	/**
	 * Writes the line and a line feed to the connected socket in UTF-8, then reads the reply in
	 * UTF-8 until the other side closes the connection. The socket is left open; its owner closes it.
	 */
	public static String exchange(Socket socket, String line) throws IOException {
		Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		writer.write(line + "\n");
		writer.flush();
		Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}
}
