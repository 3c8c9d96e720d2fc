/*
 * Checked exception for failed agent communication; the address-aware constructors put the agent
 * IP, port and stage into the message and also keep them in public fields.
 */
package com.lanmeren.jcs.server.worker;

/**
 * Agent 통신 예외
 */
public class AgentCommException extends Exception {

	private static final long serialVersionUID = -5612529460544358516L;

	/** Agent IP 주소 */
	public String agentIp = "";
	
	/** Agent Port */
	public int agentPort = 0;
	
	/** 통신 단계 */
	public String stage = "";
	
	/** 상세 메시지 */
	public String detail = "";
	
	public AgentCommException(String message) {
		super(message);
	}
	
	public AgentCommException(Throwable cause) {
		super(cause);
	}
	
	public AgentCommException(String agentIp, int agentPort, String stage, String message) {
		// The message is fixed here, so later setAgentAddress or setStage calls change the fields
		// but not getMessage(); e.g. "h", 7, "send", "timeout" gives "AgentIP=h:7, stage=send:
		// timeout".
		super("AgentIP=" + agentIp + ":" + agentPort + ", stage=" + stage + ": " + message);
		this.agentIp = agentIp;
		this.agentPort = agentPort;
		this.stage = stage;
	}
	
	public AgentCommException(String agentIp, int agentPort, String stage, Throwable cause) {
		super("AgentIP=" + agentIp + ":" + agentPort + ", stage=" + stage, cause);
		this.agentIp = agentIp;
		this.agentPort = agentPort;
		this.stage = stage;
	}
	
	public void setAgentAddress(String ip, int port) {
		this.agentIp = ip;
		this.agentPort = port;
	}
	
	public void setStage(String stage) {
		this.stage = stage;
	}
}
