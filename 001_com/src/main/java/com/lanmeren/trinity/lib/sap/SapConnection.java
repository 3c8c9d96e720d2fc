package com.lanmeren.trinity.lib.sap;

import java.sql.SQLException;

/**
 * A connection opened from a SapSystem, as the connection tests use it.
 */
public class SapConnection extends Connection {

	public SapConnection(SapSystem system) throws SQLException {
		super(system);
	}
}
