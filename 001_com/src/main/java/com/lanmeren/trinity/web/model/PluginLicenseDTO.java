package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The licence key of a plugin or of a licence group: a row of PluginLicense.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "PluginLicense")
public class PluginLicenseDTO {
	private String pluginid;
	private String licensekey;

	public String getPluginid() {
		return pluginid;
	}

	public void setPluginid(String pluginid) {
		this.pluginid = pluginid;
	}

	public String getLicensekey() {
		return licensekey;
	}

	public void setLicensekey(String licensekey) {
		this.licensekey = licensekey;
	}
}
