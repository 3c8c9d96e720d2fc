/*
 * Static entry point that opens a Connection for a SAP system, always with the fixed LANGUAGE, and
 * closes one.
 */
package com.lanmeren.trinity.lib.sap;

import java.sql.SQLException;

public class SapDriver {

	/**
	 * Logon language of the metadata reads.
	 */
	public static final String LANGUAGE = "ZF";

	private SapDriver() {
	}

	public static Connection connect(String systemName, String hostIP, String client, String systemNumber,
			String codePage, String user, String pwd) throws SQLException {
		// The Connection constructor logs on and pings, so an unreachable system fails here with
		// SQLException.
		return new Connection(new SapSystem(systemName, hostIP, client, systemNumber, LANGUAGE, codePage, user, pwd));
	}

	/**
	 * Null-safe.
	 */
	public static void close(Connection connection) {
		if (connection != null) {
			connection.close();
		}
	}
}
