/*
 * start spawns a daemon thread that runs run, which checks SystemContext.serverMode on each pass.
 * Only in primary mode does it contact the standby: fetchStandbyStatus sends serverstatus2, reads
 * the whole reply, and run parses it as XML into a map. Each pass ends by publishing suspend,
 * running or takeover in SystemContext.serverVersionText, then sleeping 5 seconds. The connected
 * field turns true after the first running reply and changes how later fetch failures are
 * reported. stop interrupts and joins the thread and clears it so that start can run again.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

/**
 * Polls the standby server's status and stops this server once the standby
 * reports that it has taken over.
 */
public class JCSServerStandbyStatus implements Runnable {

	private Thread thread = null;
	private boolean stopRequested = false;
	/**
	 * Never reset once true; after that, fetch errors are logged and return an empty string
	 * instead of "false".
	 */
	private boolean connected = false; // connected to the Standby

	@Override
	public void run() {
		String sStatus = "unknown";
		while (!stopRequested) {
			// Cluster and standby modes report suspend without contacting anyone; any other mode
			// keeps the previous pass's status.
			if (SystemContext.serverMode == SystemContext.MODE_CLUSTER) {
				sStatus = "suspend";
			} else if (SystemContext.serverMode == SystemContext.MODE_STANDBY) {
				sStatus = "suspend";
			} else if (SystemContext.serverMode == SystemContext.MODE_PRIMARY) {
				String sValue = fetchStandbyStatus();
				// The continue skips the serverVersionText update and the 5 second sleep, so the
				// old status stays shown while the standby is out of reach.
				if ("false".equals(sValue)) {
					// Standby unreachable: keep polling until it shows up.
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException ie) {
					}
					continue;
				}

				try {
					// A failure while parsing or casting the reply lands in the catch below and
					// reports suspend.
					HashMap statusMap = new XMLDataUtility()
							.parseToMap(sValue);
					boolean isRunning = "running".equalsIgnoreCase((String) statusMap
							.get("serverstatus"));
					// The takeover flag counts only when its value is exactly "1".
					boolean isTakeOver = "1".equalsIgnoreCase((String) statusMap
							.get("standbytakeover"));

					if (isRunning) {
						sStatus = "running";
						// While suspendAll is set, a takeover report only shows as running and the
						// server keeps going.
						if (isTakeOver && !SystemContext.suspendAll) {
							sStatus = "takeover";
							JCSLog.info(JCSServerStandbyStatus.class,
									"Primary ready to stop, because Standby is takeover!");
							// Does not return, because exitForTakeover ends the JVM.
							exitForTakeover();
						}
						this.connected = true;
					} else {
						sStatus = "suspend";
					}
				} catch (Exception ex) {
					sStatus = "suspend";
				}
			}

			SystemContext.serverVersionText = sStatus;

			try {
				Thread.sleep(5000); // 5 seconds
			} catch (InterruptedException ie) {
			}
		}
	}

	private String fetchStandbyStatus() {

		String HostName = PropertyReader.getProperty("JCS_SERVER_STANDBY_IP");
		// A missing or non-numeric port leaves 0, since parseInt throws NumberFormatException on
		// both.
		int portNumber = 0;
		try {
			portNumber = Integer.parseInt(PropertyReader
					.getProperty("JCS_SERVER_STANDBY_PORT_TCP"));
		} catch (NumberFormatException ne) {
		}

		Socket socket = null;
		OutputStreamWriter osw = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();

		try {
			// A blank host returns an empty string, not "false", so run goes on to parse it.
			if (HostName == null || HostName.length() <= 0) {
				return "";
			}

			InetSocketAddress endPt = new InetSocketAddress(HostName,
					portNumber);

			if (SystemContext.sslEnabled) {
				SSLSocketWrapper sslWrapper = new SSLSocketWrapper();
				// The socket binds to the configured local address only when one is set and is not
				// loopback.
				if (SystemContext.bindAddress != null
						&& !SystemContext.bindAddress.isLoopbackAddress()) {
					socket = sslWrapper.createBoundClientSocket(
							HostName, portNumber,
							SystemContext.bindAddress,
							SystemContext.sslVerifyPeer);
				} else {
					socket = sslWrapper.createClientSocket(
							HostName, portNumber,
							SystemContext.sslVerifyPeer);
				}
			} else {
				if (SystemContext.bindAddress != null
						&& !SystemContext.bindAddress.isLoopbackAddress()) {
					socket = new Socket(HostName, portNumber,
							SystemContext.bindAddress, 0);
				} else {
					socket = new Socket(HostName, portNumber);
				}
			}

			// Linger 0 makes close reset the connection at once; reads give up after 60 seconds.
			socket.setSoLinger(true, 0);
			socket.setSoTimeout(60000);

			// connect with its 10 second timeout runs only when the socket came back unbound.
			if (!socket.isBound()) {
				socket.connect(endPt, 10000);
			}

			br = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "UTF-8"));
			osw = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");

			osw.write("serverstatus2\n");
			osw.flush();

			String line;
			// The reply is read until the standby closes the stream or the read times out.
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}

			return sb.toString();
		} catch (Exception e) {
			// Before the first running reply, any failure returns "false" so run waits 10 seconds
			// and retries.
			if (!connected) {
				return "false"; // not connected to the Standby yet
			}
			JCSLog.logException(this.getClass(), e);
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException ignored) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		return "";
	}

	/**
	 * Stops the service, then exits the process with status 99.
	 */
	private void exitForTakeover() {

		SystemContext.service.stop();

		System.exit(99);
	}

	/**
	 * A second call is ignored while a thread exists.
	 */
	public void start() {

		if (thread != null) {
			return;
		}

		this.stopRequested = false;
		this.thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Clearing thread after the join lets start create a new one later.
	 */
	public void stop() {

		if (thread == null) {
			return;
		}

		if (stopRequested) {
			return;
		}

		stopRequested = true;

		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException ie) {
		}

		thread = null;
	}
}
