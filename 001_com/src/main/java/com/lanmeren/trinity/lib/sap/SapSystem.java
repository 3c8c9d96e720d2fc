/*
 * Holds the logon data of one SAP system: the name given at construction plus a Properties object
 * filled under the JCo DestinationDataProvider keys for host, system number, client, user,
 * password, language and code page.
 */
package com.lanmeren.trinity.lib.sap;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;

/**
 * The logon data of a SAP system; its name is the JCo destination name.
 */
public class SapSystem {

	private final String name;
	/**
	 * getProperties hands out this object itself, so a caller's changes alter this system's logon
	 * data.
	 */
	private final Properties properties = new Properties();

	public SapSystem(String name, String host, String client, String systemNumber, String language,
			String codePage, String user, String password) {
		this.name = name;
		// Properties rejects null values, so every argument after name must be non-null or the
		// constructor throws NullPointerException.
		properties.setProperty(DestinationDataProvider.JCO_ASHOST, host);
		properties.setProperty(DestinationDataProvider.JCO_SYSNR, systemNumber);
		properties.setProperty(DestinationDataProvider.JCO_CLIENT, client);
		properties.setProperty(DestinationDataProvider.JCO_USER, user);
		properties.setProperty(DestinationDataProvider.JCO_PASSWD, password);
		properties.setProperty(DestinationDataProvider.JCO_LANG, language);
		properties.setProperty(DestinationDataProvider.JCO_CODEPAGE, codePage);
	}

	public String getName() {
		return name;
	}

	public Properties getProperties() {
		return properties;
	}
}
