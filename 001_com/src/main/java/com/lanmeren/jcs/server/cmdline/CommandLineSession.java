package com.lanmeren.jcs.server.cmdline;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.communication.ServerCommunication;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * An interactive session on the server's TCP port (the "console" command): each line that the
 * client types is run as one server command, the way a single connection would send it, and the
 * reply is written back followed by an empty line. "exit" or "quit" ends the session.
 */
public class CommandLineSession implements Runnable {

	private final Socket socket;
	private final BufferedReader reader;
	private final OutputStreamWriter writer;

	public CommandLineSession(Socket socket, InputStreamReader reader, OutputStreamWriter writer) {
		this.socket = socket;
		this.reader = new BufferedReader(reader);
		this.writer = writer;
	}

	public void run() {
		try {
			writer.write("+OK JCSServer console\n");
			writer.flush();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equalsIgnoreCase("exit") || line.equalsIgnoreCase("quit")) {
					break;
				}
				if (line.isEmpty() || line.startsWith("console") || line.startsWith("heartbeat")) {
					continue;
				}
				JCSLog.logCommand(CommandLineSession.class, "Console " + socket.getInetAddress().getHostAddress() + ": " + line);
				writer.write(execute(line) + "\n\n");
				writer.flush();
			}
		} catch (IOException e) {
			JCSLog.debug(2, getClass(), "Console session ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private String execute(String command) {
		String ip = PropertyReader.getProperty("{SERVER.IP}");
		int port = Integer.parseInt(PropertyReader.getProperty("{SERVER.TCP}"));
		try (Socket s = SystemContext.sslEnabled
				? new SSLSocketWrapper().createClientSocket(ip, port, SystemContext.sslVerifyPeer)
				: new Socket(ip, port)) {
			return ServerCommunication.exchange(s, command);
		} catch (IOException e) {
			return "-Error " + e.getMessage();
		}
	}
}
