/*
 * Adds a JDBC connection to the metadata contract; it is set after creation and released through
 * closeConnection.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import com.lanmeren.trinity.lib.metaman.IMetaData;

import java.sql.Connection;

public interface IJDBCMetadata extends IMetaData {

	public Connection getConnection();

	public void setConnection(Connection con);
	
	public void closeConnection();
}
