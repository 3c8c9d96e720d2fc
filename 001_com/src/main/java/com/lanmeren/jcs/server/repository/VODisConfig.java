package com.lanmeren.jcs.server.repository;

/**
 * A DisConfig row of the repository as the JCS server's data store holds it.
 */
public class VODisConfig {

	private String configName;
	private String module;
	private String value;

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
