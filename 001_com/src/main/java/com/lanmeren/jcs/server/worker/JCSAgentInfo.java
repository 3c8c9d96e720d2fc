package com.lanmeren.jcs.server.worker;

/**
 * A snapshot of an agent's address and version (JCSAgentManager.getAgentInfo), that a task talks to.
 */
public class JCSAgentInfo {

	private final String agentUid;
	private final String agentName;
	private final String host;
	private final int port;
	private final String agentGroup;
	private final String serverVersion;
	public final boolean useSsl;

	public JCSAgentInfo(String agentUid, String agentName, String host, int port, String agentGroup, String serverVersion,
			boolean useSsl) {
		this.agentUid = agentUid;
		this.agentName = agentName;
		this.host = host;
		this.port = port;
		this.agentGroup = agentGroup;
		this.serverVersion = serverVersion;
		this.useSsl = useSsl;
	}

	public String getAgentUid() {
		return agentUid;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getName() {
		return agentName;
	}

	public String getHost() {
		return host;
	}

	public String getIp() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAgentGroup() {
		return agentGroup;
	}

	/** Agents from version 3 on take the clear and status ids with the job uid in them. */
	public boolean isVersion3() {
		int major = 0;
		String v = serverVersion == null ? "" : serverVersion.trim();
		for (int i = 0; i < v.length() && Character.isDigit(v.charAt(i)); i++) {
			major = major * 10 + (v.charAt(i) - '0');
		}
		return major >= 3;
	}

	public boolean supportsLongTaskUid() {
		return isVersion3();
	}

	// The names the job worker uses.
	public String getAgentId() {
		return agentUid;
	}

	public String getCode() {
		return agentUid;
	}

	public String getAgentIp() {
		return host;
	}

	public int getAgentPort() {
		return port;
	}

	public boolean isSsl() {
		return useSsl;
	}

	/** Whether the agent takes the job code with its output requests (version 3 on). */
	public boolean getFlag() {
		return isVersion3();
	}

	/** The agent's XMLData (its location and encoding settings), when it was read with the agent. */
	private String infoXml = null;

	public String getInfoXml() {
		return infoXml;
	}

	public void setInfoXml(String infoXml) {
		this.infoXml = infoXml;
	}
}
