package com.lanmeren.jcs.server.repository;

/**
 * A PluginLicense row of the repository as the JCS server's data store holds it.
 */
public class VOPluginLicense {

	private String pluginId;
	private String licenseKey;

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
}
