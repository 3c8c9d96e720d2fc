/*
 * Opens short-lived client connections from the server to agents and exchanges UTF-8 text lines
 * over them. sendCommandToAgent2 delivers a job in three steps, sending each step only after the
 * agent answers +OK, and returns whatever the agent writes afterwards. isZipServiceAvailable sends
 * one probe line and checks whether the first reply is +OK. Both tag their log lines with an
 * identity made from generateRequestId plus host and port. They pass those lines through
 * logMessage, which prints only when a property enables it.
 */
package com.lanmeren.jcs.server.communication;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class DispatcherCommunication {
	
	/**
	* Sends a job command and its XML data to an agent and returns the agent's reply.
	*
	* @param hm
	* @param xmlData
	* @return
	* @throws IOException
	*/
	protected String sendCommandToAgent2(HashMap hm, String xmlData) throws IOException {
		String msg = "IDENTITY: " + (String) hm.get("JCS_AGENT_IDENTITY") + " \n";
		// Only the exact lowercase string "true" selects SSL; any other value uses plain TCP.
		Boolean isSsl = ((String) hm.get("JCS_AGENT_ISSSL")).equals("true");
		String line1 = "";
		String line = "";
		// The random prefix only helps tell exchanges apart in the log; with just 100 possible
		// values it can repeat.
		String agentMessageIdentity = this.generateRequestId() + "x"
				+ (String) hm.get("JCS_AGENT_IP") + "x"
				+ (String) hm.get("JCS_AGENT_PORT");
		StringBuffer sb = new StringBuffer();
		
		java.net.Socket clientSocket = null;
		
		try {
			java.net.InetSocketAddress agentIP = new java.net.InetSocketAddress((String) hm.get("JCS_AGENT_IP"),	Integer.parseInt((String) hm.get("JCS_AGENT_PORT")));
			
			if (isSsl) {
				SSLSocketWrapper sslWrapper = new SSLSocketWrapper();

				JCSLog.log(3, getClass(), "ready to sendCommandToAgent()  , agent conn type is SSL");
				
				// A configured non-loopback bind address pins the outgoing connection to that
				// local interface; otherwise the system chooses the source address.
				if(SystemContext.bindAddress != null && ! SystemContext.bindAddress.isLoopbackAddress()) {
					clientSocket = sslWrapper.createBoundClientSocket((String) hm.get("JCS_AGENT_IP"),	Integer.parseInt((String) hm.get("JCS_AGENT_PORT")), SystemContext.bindAddress, SystemContext.sslVerifyPeer);
				} else {
					clientSocket = sslWrapper.createClientSocket((String) hm.get("JCS_AGENT_IP"),	Integer.parseInt((String) hm.get("JCS_AGENT_PORT")), SystemContext.sslVerifyPeer);
				}
			} else {
				JCSLog.log(2, getClass(), "ready to sendCommandToAgent()  , agent conn type is TCP");
				
				if(SystemContext.bindAddress != null && ! SystemContext.bindAddress.isLoopbackAddress()) {
					clientSocket = new java.net.Socket();
					// Port 0 lets the operating system pick a free ephemeral port.
					clientSocket.bind(new java.net.InetSocketAddress(SystemContext.bindAddress, 0)); //Assign a random unused local port
				} else {
					clientSocket = new java.net.Socket();
				}
			}
			
			// With linger enabled and a zero timeout, close resets the connection at once and
			// drops any unsent data.
			clientSocket.setSoLinger(true, 0); //Do not linger on close.
			
			// Each read waits at most 60 seconds. A silent agent then raises a
			// SocketTimeoutException, which is an IOException and is logged and rethrown below.
			clientSocket.setSoTimeout(60000);
			//Connect with a 5 second timeout only if the socket is not connected yet
			if (!clientSocket.isConnected()) {
				clientSocket.connect(agentIP, 5000);
			}
			
			BufferedReader sbr = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
			
			OutputStreamWriter sbw = new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8");
			
			// The identity line goes out first, so i points at the header (1) and then the XML
			// (2). Each of them is sent after one +OK.
			int i = 1;
			String[] toAgent = { msg,
					"COMMAND:JOB\t XML LENGTH:"
							+ (String) hm.get("JCS_AGENT_XMLLENGTH") + "\t XML DIGEST:"
							+ (String) hm.get("JCS_AGENT_XMLDIGEST") + "\n", xmlData + "\n" };
			sbw.write(toAgent[0]);
			logMessage(agentMessageIdentity + " SENT [" + toAgent[0] + "]");
			sbw.flush();
			// The loop ends only when the agent closes its side. For example, the first +OK sends
			// the header and makes i 2. The second +OK sends the XML and makes i 3. From then on
			// every line, including another +OK, is collected into the reply.
			while ((line1 = sbr.readLine()) != null) {
				if (i > 2) {
					sb.append(line1).append("\n");
				} else if (line1.equalsIgnoreCase("+OK")) {
					logMessage(agentMessageIdentity + " RECEIVED [" + line1 + "]");
					
					line = toAgent[i++];
					sbw.write(line);
					logMessage(agentMessageIdentity + " SENT [" + line + "]");
					sbw.flush();
				} else {
					// A line other than +OK that arrives before the XML is sent is reported only
					// on stdout, and the loop keeps reading, so the next step waits for a later
					// +OK.
					System.out.println(">>ERROR");
				}
			}
			
			sbw.close();
			sbr.close();
		} catch (java.net.UnknownHostException uhe) {
			JCSLog.error(getClass(), uhe);
			throw uhe;
		} catch (java.net.ConnectException ce) {
			JCSLog.error(getClass(), ce);
			throw ce;
		} catch (IOException ioe) {
			JCSLog.error(getClass(), ioe);
			throw ioe;
		} finally {
			// Closing here releases the socket on every path, including the rethrown exceptions.
			if (clientSocket != null) {
				try {clientSocket.close();}catch(IOException ioe) {}
			}
		}
		
		// Each collected line ends with a newline. The reply is empty if the agent closed before
		// the XML was sent or sent nothing after it.
		String result = sb.toString();
		logMessage(agentMessageIdentity + " RECEIVED [" + result + "]");
		
		return result;
	}
	
	/**
	* Checks whether the ZIP service at the given host and port answers with +OK.
	*
	* @param host
	* @param port
	* @return
	*/
	protected boolean isZipServiceAvailable(String host, Integer port) {
		// Because the result starts as false, any connect, write or read failure yields false
		// instead of an exception.
		boolean result = false;
		java.net.Socket clientSocket = null;
		String line = "";
		String identity = generateRequestId() + "x" + host + "x" + port;
		String message = "ZIP";
		try {
			clientSocket = new java.net.Socket();
			clientSocket.setSoLinger(true, 0); //Do not linger on close.
			clientSocket.setSoTimeout(60000);
			clientSocket.connect(new java.net.InetSocketAddress(host, port.intValue()), 5000);
			
			BufferedReader sbr = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
			
			JCSLog.log(2, getClass(), "InputStream uses encoding UTF-8.");
			OutputStreamWriter sbw = new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8");
			
			sbw.write(message + "\n");
			logMessage(identity + " SENT [" + message + "]");
			
			sbw.flush();
			try {
				// Only the first line counts, compared ignoring case. End of stream leaves the
				// result false.
				if ((line = sbr.readLine()) != null) {
					if (line.equalsIgnoreCase("+OK")) {
						result = true;
					}
				}
				
				logMessage(identity + " RECEIVED [" + line + "]");
			} catch (IOException ioe) {
				JCSLog.warn(getClass(), ioe.getMessage());
			}
			
			sbw.close();
			sbr.close();
		} catch (java.net.UnknownHostException uhe) {
			JCSLog.error(getClass(), uhe);
		} catch (IOException ioe) {
			JCSLog.error(getClass(), ioe);
		} finally {
			if (clientSocket != null) {
				try {clientSocket.close();}catch(IOException ioe) {}
			}
		}
		return result;
	}
	
	/**
	* Generate the request identity for logging purpose.
	*
	* @return a {@link String} object. return value is between 0 and 99. [0,99]
	*/
	private String generateRequestId() {
		// A new generator is created on every call and draws a value from 0 to 99.
		Random random = new SecureRandom();
		random.setSeed((new Date()).getTime());
		int value = random.nextInt(100);
		
		return value + "";
	}
	
	/**
	* Logs the msg when LOGPRINT_DISPATCHERCOMMUNICATON is set to true.
	*/
	public void logMessage(String msg) {
		// The protocol lines end in a newline and use tab separators. Removing the newlines and
		// turning tabs into spaces keeps each message on one log line.
		msg = msg.replaceAll("\\n", "");
		msg = msg.replaceAll("\\t", " ");
		
		// Messages are printed only when this property equals "true" in any letter case.
		if (PropertyReader.getProperty("LOGPRINT_DISPATCHERCOMMUNICATON").equalsIgnoreCase("true")) {
			JCSLog.log(2, this.getClass(), "Dptc Msg.: " + msg);
		}
	}
}
