/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no registry serves: only the members that the
 * project calls, written from its callers. A SAP system is not rebuilt: a destination is known by
 * its properties, but every call that would reach the system fails with JCoException.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

public class JCoDestinationManager {

	private JCoDestinationManager() {
	}

	/**
	 * The destination of that name, from the registered destination data provider.
	 */
	public static JCoDestination getDestination(String name) throws JCoException {
		Properties props = Environment.getProvider() == null ? null
				: Environment.getProvider().getDestinationProperties(name);
		if (props == null) {
			throw new JCoException("Destination " + name + " does not exist");
		}
		return new JCoDestination() {
			public String getDestinationName() {
				return name;
			}

			public void ping() throws JCoException {
				throw unreachable();
			}

			public JCoRepository getRepository() throws JCoException {
				throw unreachable();
			}

			private JCoException unreachable() {
				return new JCoException("SAP JCo stand-in: no SAP system can be reached at "
						+ props.getProperty("jco.client.ashost") + " (system number "
						+ props.getProperty("jco.client.sysnr") + ")");
			}
		};
	}
}
