/*
 * Opens and uses a JCo destination for one SAP system. The constructor first stores the system's
 * logon properties in the shared map and, once per JCo environment, registers a destination data
 * provider that answers JCo's lookups from that map. Only after that does it fetch the destination
 * by system name and ping it, so a failed logon surfaces in the constructor. Function lookup and
 * execution then run against that destination, with every JCoException rethrown as SQLException.
 */
package com.lanmeren.trinity.lib.sap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A logged-on JCo destination of a SAP system. The logon data of every system opened here is
 * handed to JCo by one destination data provider, keyed by system name.
 */
public class Connection {

	/**
	 * Keyed by system name, so a second system with the same name replaces the earlier properties
	 * for later lookups.
	 */
	private static final Map<String, Properties> SYSTEMS = new ConcurrentHashMap<String, Properties>();

	private static synchronized void register(SapSystem system) {
		SYSTEMS.put(system.getName(), system.getProperties());
		// This check runs under the class lock, so this code registers its provider at most once
		// even when systems are opened concurrently.
		if (!Environment.isDestinationDataProviderRegistered()) {
			Environment.registerDestinationDataProvider(new DestinationDataProvider() {
				public Properties getDestinationProperties(String destinationName) {
					return SYSTEMS.get(destinationName);
				}

				public boolean supportsEvents() {
					return false;
				}

				public void setDestinationDataEventListener(DestinationDataEventListener listener) {
				}
			});
		}
	}

	private JCoDestination destination;

	public Connection(SapSystem system) throws SQLException {
		register(system);
		try {
			destination = JCoDestinationManager.getDestination(system.getName());
			destination.ping();
		} catch (JCoException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public JCoFunction getFunction(String name) throws SQLException {
		try {
			JCoFunction function = destination.getRepository().getFunction(name);
			// A null from the repository is reported as an SQLException that names the function.
			if (function == null) {
				throw new SQLException("Function " + name + " not found in SAP");
			}
			return function;
		} catch (JCoException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void execute(JCoFunction function) throws SQLException {
		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Only drops the destination reference; the system's properties stay in the shared map.
	 */
	public void close() {
		destination = null;
	}
}
