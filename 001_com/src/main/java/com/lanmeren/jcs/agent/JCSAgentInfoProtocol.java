package com.lanmeren.jcs.agent;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.JsonUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * JCSAgentInfoProtocol provides the protocol to get JCS Agent information like
 * agentuid, server ip, and server udp port over txt protocol.
 * </p>
 * <p>
 * The message body is the JSON object between the first '{' and the last '}'
 * of the input.
 * </p>
 * <p>
 * <b>request</b>:
 * 
 * <pre>
 *    Client                             Server
 *    | --------- {"agentuid":"agent_uid","server_ip":"server_ip","server_udp_port":server_udp_port} --------&gt; |
 *    |                        +OK or -ERROR                               |
 *    | &lt;--------------------------------------------------- |
 * </pre>
 * 
 * </p>
 * 
 */
public class JCSAgentInfoProtocol {

	/**
	 * These are static, so every instance shares the last accepted values. "" and -1 mean nothing
	 * has been accepted yet.
	 */
	private static AtomicReference<String> agentUid = new AtomicReference<String>("");
	private static AtomicReference<String> serverIp = new AtomicReference<String>("");
	private static AtomicInteger serverUdpPort = new AtomicInteger(-1);

	/**
	 * Get agent uid.
	 */
	public static String getAgentUid() {
		return agentUid.get();
	}

	/**
	 * Get server ip.
	 */
	public static String getServerIp() {
		return serverIp.get();
	}

	/**
	 * Get server udp port.
	 */
	public static int getServerUdpPort() {
		return serverUdpPort.get();
	}

	/**
	 * Parses the input and stores agent uid, server ip and server udp port in memory for later use.
	 * 
	 * @param input
	 *            Contains agent uid, server ip and server udp port.
	 * @return "+OK" on success, "-ERROR" otherwise.
	 */
	public String process(String input) {
		// Fields are stored one by one in the order uid, ip, port. If a later field fails, the
		// earlier ones stay updated and are not rolled back.
		try {
			String body = getBody(input);
			String temp;
			try {
				temp = getAgentUid(body);
				agentUid.set(temp);
				JCSLog.log(3, JCSAgentInfoProtocol.class, "process set agentuid [" + temp + "]");
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				temp = getServerIp(body);
				serverIp.set(temp);
				JCSLog.log(3, JCSAgentInfoProtocol.class, "process set server ip [" + temp + "]");
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				int tempInt = getServerUdpPort(body);
				serverUdpPort.set(tempInt);
				JCSLog.log(3, JCSAgentInfoProtocol.class, "process set server udp port [" + tempInt + "]");
			} catch (IllegalArgumentException e) {
				throw e;
			}
			return "+OK";
		} catch (Exception ignore) {
			// Any exception, including one from a null input, becomes "-ERROR", so the caller
			// never sees an exception.
			String message = ignore != null && ignore.getMessage() != null ? ignore.getMessage() : "unknown";
			JCSLog.log(3, JCSAgentInfoProtocol.class, "process error: " + message);
			return "-ERROR";
		}
	}

	/**
	 * Takes the text from the first '{' through the last '}', so any trailing text before that
	 * brace is kept. For example, x{"k":1}y}z gives {"k":1}y}.
	 */
	String getBody(String input) throws IllegalArgumentException {
		int messageBegin = input.indexOf('{');
		if (messageBegin < 0) {
			throw new IllegalArgumentException("Invalid message body begin: missing begin bracket '{'");
		}
		int messageEnd = input.lastIndexOf('}');
		if (messageEnd < 0) {
			throw new IllegalArgumentException("Invalid message body end: missing end bracket '}'");
		}
		if (messageEnd < messageBegin) {
			throw new IllegalArgumentException("Invalid message body: end bracket '}' is before begin bracket '{'");
		}
		// The +1 keeps the closing brace in the body.
		return input.substring(messageBegin, messageEnd + 1);
	}

	String getAgentUid(String body) throws IllegalArgumentException {
		return JsonUtil.parseString("agentuid", body);
	}

	String getServerIp(String body) throws IllegalArgumentException {
		return JsonUtil.parseString("server_ip", body);
	}

	int getServerUdpPort(String body) throws IllegalArgumentException {
		return JsonUtil.parseInteger("server_udp_port", body);
	}
}
