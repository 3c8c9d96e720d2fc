package com.lanmeren.jcs.server.primary;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * The primary's end of a standby's heartbeat connection (the "heartbeat" command, opened by the
 * standby's standby.HeartbeatClient): writes "+OK &lt;server time in ms&gt;" every
 * JCSSERVER_HEARTBEAT_PRIMARY_PULSE seconds (5 when unset) until the standby goes away.
 */
public class PrimaryHeartbeatSession implements Runnable {

	private final Socket socket;
	private final OutputStreamWriter writer;

	public PrimaryHeartbeatSession(Socket socket, InputStreamReader reader, OutputStreamWriter writer) {
		this.socket = socket;
		this.writer = writer;
	}

	public void run() {
		long pulse = 5000;
		try {
			pulse = (long) (Double.parseDouble(PropertyReader.getProperty("JCSSERVER_HEARTBEAT_PRIMARY_PULSE")) * 1000);
		} catch (RuntimeException e) {
		}
		String peer = socket.getInetAddress().getHostAddress();
		JCSLog.info(PrimaryHeartbeatSession.class, "Heartbeat session with " + peer + " started.");
		try {
			while (!socket.isClosed()) {
				writer.write("+OK " + System.currentTimeMillis() + "\n");
				writer.flush();
				Thread.sleep(Math.max(pulse, 100));
			}
		} catch (IOException | InterruptedException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		JCSLog.info(PrimaryHeartbeatSession.class, "Heartbeat session with " + peer + " ended.");
	}
}
