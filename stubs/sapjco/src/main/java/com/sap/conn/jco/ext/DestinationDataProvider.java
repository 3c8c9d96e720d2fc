/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no registry serves: only the members that the
 * project calls, written from its callers. A SAP system is not rebuilt: a destination is known by
 * its properties, but every call that would reach the system fails with JCoException.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
	String JCO_ASHOST = "jco.client.ashost";
	String JCO_SYSNR = "jco.client.sysnr";
	String JCO_CLIENT = "jco.client.client";
	String JCO_USER = "jco.client.user";
	String JCO_PASSWD = "jco.client.passwd";
	String JCO_LANG = "jco.client.lang";
	String JCO_CODEPAGE = "jco.client.codepage";

	Properties getDestinationProperties(String destinationName);

	boolean supportsEvents();

	void setDestinationDataEventListener(DestinationDataEventListener listener);
}
