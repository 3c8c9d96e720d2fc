/*
 * Checks whether a host and port answers as a JCS Agent or JCS Server by sending a one-line status
 * command over a plain or TLS socket and reading a single reply line. testConnection validates the
 * arguments, turns the type code into a display name, packs server, port and name into a map, and
 * hands it to testConnectionResult; it then exits the JVM according to the boolean result.
 * testConnectionResult rejects known error replies and otherwise parses the reply as XML through
 * parseXMLDataToHashMap and parseXML. It appends each prop to the caller's StringBuilder as "key =
 * value", rendering startuptime as an uptime and servertime as a date.
 */
package com.lanmeren.trinity.testsocket;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public abstract class TestConnection {

	/**
	 * Each empty argument prints a message and exits with status 1; exit status 0 means the check
	 * succeeded and 1 that it failed.
	 */
	public void testConnection(String type, String server, String serverport, Boolean ssl) {

		if (type.isEmpty()) {
			System.out.println("Type is empty");
			System.exit(1);
		}
		if (server.isEmpty()) {
			System.out.println("Server is empty");
			System.exit(1);
		}
		if (serverport.isEmpty()) {
			System.out.println("Serverport is empty");
			System.exit(1);
		}
		Map<Object, String> serverMap = new HashMap<Object, String>();
		String targetName = "";

		// A type matching neither code leaves targetName empty, which testConnectionResult reports
		// as an unknown connection type and answers with false, so the process exits with 1.
		if (type.equals(ConnectionType.JCS_AGENT.getConnectionType())) {
			targetName = ConnectionType.JCS_AGENT.getConnectionName();
		} else if (type.equals(ConnectionType.JCS_SERVER.getConnectionType())) {
			targetName = ConnectionType.JCS_SERVER.getConnectionName();
		}
		serverMap.put("server", server);
		serverMap.put("serverport", serverport);
		serverMap.put("targetName", targetName);
		StringBuilder sbOut = new StringBuilder();
		try {
			// sbOut is filled only when the result is true, and its lines are then printed as the
			// report.
			boolean testResult = testConnectionResult(serverMap, sbOut, ssl);
			if (testResult) {
				System.out.println(sbOut.toString());
				System.exit(0);
			} else {
				System.out.println("Fail to test " + targetName);
				System.exit(1);
			}
		} catch (SAXParseException e) {
			System.out.println("Wrong Port");
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the host answered with XML holding at least one prop element;
	 * connection, TLS and I/O errors, and every rejected reply, give false, mostly with a printed
	 * reason.
	 */
	public boolean testConnectionResult(Map<Object, String> serverMap, StringBuilder sbOut, Boolean ssl)
			throws SAXParseException {
		String server = "";
		Integer serverport = null;
		String targetName = "";

		Socket soc = null;
		InputStreamReader din = null;
		OutputStreamWriter dout = null;

		if (!serverMap.get("serverport").equals(null) && !serverMap.get("server").equals(null)) {
			try {
				server = serverMap.get("server");
				// A non-numeric port makes Integer.valueOf throw NumberFormatException, which none
				// of the catch clauses below handle, so it reaches the caller.
				serverport = Integer.valueOf(serverMap.get("serverport"));
				targetName = serverMap.get("targetName");

				if (ssl)
					soc = getSSLSocket(server, serverport);
				else
					soc = new Socket(server, serverport);

				din = new InputStreamReader(soc.getInputStream());
				dout = new OutputStreamWriter(soc.getOutputStream());

				if (targetName.equals(ConnectionType.JCS_AGENT.getConnectionName()))
					dout.write("STATUS\n");
				else if (targetName.equals(ConnectionType.JCS_SERVER.getConnectionName()))
					dout.write("serverstatus\n");
				else {
					System.out.println("Unknown Connection Type: " + targetName);
					soc.close();
					din.close();
					dout.close();
					return false;
				}
				// Without the flush the command could stay in the writer's buffer while the read
				// below waits for a reply.
				dout.flush();

				// read a single response line
				StringBuilder logout = new StringBuilder();
				// Characters up to the first newline or end of stream are collected, without the
				// newline; no read timeout is set, so a peer that sends neither keeps this loop
				// blocked.
				while (true) {
					int ch = din.read();
					if (ch == -1 || (char) ch == '\n') {
						break;
					} else {
						logout.append((char) ch);
					}
				}
				// Replies matching one of these after trimming come from a service that answered
				// but is not taken to be the target, for example an HTTP server answering 400 to
				// the command line.
				String testfor = "HTTP/1.1 400 Bad Request";
				String unknow = "-ERROR(UNKNOWN MESSAGE)";
				String unknnwCommand = "-Error Unknown command";

				if (testfor.trim().equals(logout.toString().trim())) {
					System.out.println("Not " + targetName);
					soc.close();
					din.close();
					dout.close();
					return false;
				} else if (logout.toString().trim().equals(null) || logout.toString().trim().equals("")) {
					System.out.println("Not " + targetName);
					soc.close();
					din.close();
					dout.close();
					return false;
				} else if (unknow.trim().equals(logout.toString().trim())) {
					System.out.println("Unknown command it maynot be " + targetName);
					soc.close();
					din.close();
					dout.close();
					return false;
				} else if (unknnwCommand.trim().equals(logout.toString().trim())) {
					System.out.println("Not " + targetName);
					soc.close();
					din.close();
					dout.close();
					return false;
				} else {
					// Any reply not matched above is treated as XML; null means it did not parse
					// or held no prop elements.
					HashMap<String, String> props = parseXMLDataToHashMap(logout.toString());
					if (props == null) {
						System.out.println("Not " + targetName);
						soc.close();
						din.close();
						dout.close();
						return false;
					}
					// HashMap order is unspecified, so report lines can come in any order;
					// startuptime and servertime must hold millisecond counts, or Long.parseLong
					// throws.
					for (String key : props.keySet()) {
						if ("startuptime".equals(key.trim())) {
							String tvalue = props.get(key);
							sbOut.append(key + " = " + timeFormat(tvalue) + "\n");
						} else if ("servertime".equals(key.trim())) {
							String tvalue = props.get(key);
							sbOut.append(key + " = " + dateFormat(tvalue) + "\n");
						} else {
							sbOut.append(key + " = " + props.get(key)
									+ "\n");
						}
					}
					soc.close();
					din.close();
					dout.close();
					return true;
				}

			} catch (UnknownHostException e) {
				return false;
			} catch (ConnectException e) {
				System.out.println("Fail Connection");
				return false;
			} catch (IOException e) {
				return false;
			} catch (NoSuchAlgorithmException e) {
				return false;
			} catch (KeyManagementException e) {
				return false;
			} finally {
				// Runs on every path, including the returns above that already closed the socket;
				// closing a closed socket has no effect.
				if (soc != null) {
					try {
						soc.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for null or empty input, for text that does not parse, or for a document
	 * without prop elements; otherwise maps each prop's name attribute to its value attribute, a
	 * later duplicate name overwriting an earlier one.
	 */
	public HashMap<String, String> parseXMLDataToHashMap(String xmlData) {
		HashMap<String, String> hm = new HashMap<String, String>();

		if (xmlData == null || xmlData.length() < 1) {
			return null;
		}

		Document doc = parseXML(xmlData);
		if (doc == null) {
			return null;
		}

		NodeList node = doc.getElementsByTagName("prop");

		if (node == null || node.getLength() == 0) {
			return null;
		}

		int length = node.getLength();

		for (int i = 0; i < length; i++) {
			Node nodeItem = node.item(i);
			NamedNodeMap map = nodeItem.getAttributes();

			// Each prop element must carry both attributes, since getNamedItem returns null for a
			// missing one.
			hm.put(map.getNamedItem("name").getNodeValue(), map.getNamedItem("value").getNodeValue());
		}

		return hm;
	}

	/**
	 * Every exception is swallowed and null returned, so callers test for null instead of
	 * catching.
	 */
	public Document parseXML(String xmlString) {

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		DocumentBuilder b = null;
		Document doc = null;

		try {
			// do not resolve external entities or DTDs from the remote response
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			b = f.newDocumentBuilder();
			doc = b.parse(new InputSource(new StringReader(xmlString)));
		} catch (Exception ex) {
		}

		return doc;
	}

	/**
	 * Reads the text as milliseconds since the epoch and formats it in the JVM's default time
	 * zone; for example "0" under UTC gives "1970-01-01 00:00:00 UTC".
	 */
	public String dateFormat(String lntime) {
		Long longtime = Long.parseLong(lntime);
		Date date = new Date(longtime);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		return format.format(date);
	}

	/**
	 * For a start time 90061000 ms before now the result is 1 day 1 hour 1 minute 1 second, since
	 * 90061000 = 86400000 + 3600000 + 60000 + 1000.
	 */
	public String timeFormat(String lntime) {
		Long starttime = Long.parseLong(lntime);
		Long longtime = System.currentTimeMillis() - starttime;

		// Each unit takes the remainder left by the next larger unit, so hours stay within 0-23
		// and minutes and seconds within 0-59.
		long days = longtime / (24 * 60 * 60 * 1000);
		long hours = (longtime % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
		long minutes = (longtime % (60 * 60 * 1000)) / (60 * 1000);
		long seconds = (longtime % (60 * 1000)) / 1000;
		StringBuilder sb = new StringBuilder();

		sb.append(days).append(" day(s) ").append(hours).append(" hour(s) ").append(minutes).append(" minute(s) ")
				.append(seconds).append(" second(s)");
		return sb.toString();
	}

	/**
	 * Null arguments to init select the default key and trust managers, so the peer certificate
	 * must chain to the JVM's default trust store.
	 */
	public Socket getSSLSocket(String server, Integer serverport)
			throws NoSuchAlgorithmException, KeyManagementException, IOException {

		SSLContext ssc = SSLContext.getInstance("TLS");
		ssc.init(null, null, null);

		SSLSocketFactory ssf = ssc.getSocketFactory();
		SSLSocket sslSocket = (SSLSocket) ssf.createSocket(server, serverport);
		SSLParameters params = sslSocket.getSSLParameters();
		// "HTTPS" identification makes the handshake check that the certificate matches the host
		// name passed as server.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(params);
		return sslSocket;
	}

}
