package com.lanmeren.jcs.server.standby;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * The standby's watch on the primary: keeps a "heartbeat" connection open to the primary's TCP
 * port (answered by primary.PrimaryHeartbeatSession) and notes the time of each beat, reconnecting
 * every 10 seconds while the primary can't be reached. The dead period is in seconds.
 */
public class HeartbeatClient implements Runnable {

	private final String host;
	private final int port;
	private volatile int deadPeriod = 180;
	private volatile boolean monitoring = false;
	private volatile boolean connected = false;
	private volatile long lastBeat;
	private Socket socket;
	private Thread thread;

	public HeartbeatClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setDeadPeriod(int deadPeriod) {
		this.deadPeriod = deadPeriod;
	}

	public synchronized void start() {
		lastBeat = System.currentTimeMillis();
		monitoring = true;
		thread = new Thread(this, "HeartbeatClient");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		monitoring = false;
		closeSocket();
		if (thread != null) {
			thread.interrupt();
		}
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	/** True while the connection to the primary is open and its last beat is within the dead period. */
	public boolean isPrimaryAlive() {
		return connected && !isDeadPeriodExceeded();
	}

	public boolean isDeadPeriodExceeded() {
		return System.currentTimeMillis() - lastBeat > deadPeriod * 1000L;
	}

	public void run() {
		while (monitoring) {
			try {
				Socket s = SystemContext.sslEnabled
						? new SSLSocketWrapper().createClientSocket(host, port, SystemContext.sslVerifyPeer)
						: new Socket(host, port);
				synchronized (this) {
					socket = s;
				}
				s.setSoTimeout(Math.max(deadPeriod, 1) * 1000);
				OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				out.write("heartbeat\n");
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String line;
				while (monitoring && (line = in.readLine()) != null) {
					if (line.startsWith("+OK")) {
						lastBeat = System.currentTimeMillis();
						connected = true;
					}
				}
			} catch (IOException e) {
				JCSLog.debug(2, getClass(), "Heartbeat to primary " + host + ":" + port + " lost: " + e.getMessage());
			} finally {
				connected = false;
				closeSocket();
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}
}
