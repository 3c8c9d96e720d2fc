package com.lanmeren.dis.dto;

/**
 * A row of disconfig: a setting of a module, or a module's licence key (configname license).
 */
public class DisConfig {

	private String module;
	private String configname;
	private String value;
	private String instance;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getConfigname() {
		return configname;
	}

	public void setConfigname(String configname) {
		this.configname = configname;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

}
