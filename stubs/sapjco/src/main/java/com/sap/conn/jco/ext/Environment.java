/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no registry serves: only the members that the
 * project calls, written from its callers. A SAP system is not rebuilt: a destination is known by
 * its properties, but every call that would reach the system fails with JCoException.
 */
package com.sap.conn.jco.ext;

public class Environment {

	private static DestinationDataProvider provider;

	private Environment() {
	}

	public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
		if (provider != null) {
			throw new IllegalStateException("DestinationDataProvider already registered");
		}
		provider = p;
	}

	public static synchronized boolean isDestinationDataProviderRegistered() {
		return provider != null;
	}

	/**
	 * Stand-in only: how JCoDestinationManager finds the registered provider.
	 */
	public static synchronized DestinationDataProvider getProvider() {
		return provider;
	}
}
