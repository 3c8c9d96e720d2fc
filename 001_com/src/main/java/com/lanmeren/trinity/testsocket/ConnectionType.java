/*
 * Defines the two supported targets, each pairing the code given as -type with the display name
 * that selects the status command and appears in messages.
 */
package com.lanmeren.trinity.testsocket;

public enum ConnectionType {

	JCS_AGENT("jcsagent", "JCS Agent"), JCS_SERVER("jcsserver", "JCS Server");
	private String connectionType;
	private String connectionName;

	private ConnectionType(String connectionType,String connectionName) {
		this.connectionType = connectionType;
		this.connectionName = connectionName;
	}

	public String getConnectionType() {
		return connectionType;
	}
	public String getConnectionName(){
		return connectionName;
	}

}
