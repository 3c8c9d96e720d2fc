package com.lanmeren.trinity.db;

import java.sql.Connection;

/**
 * Metadata access through a JDBC connection that the caller sets and closes.
 */
public interface IJDBCMetadata extends IMetaData {
	/**
	 * Return the JDBC connection
	 */
	public Connection getConnection();

	/**
	 * Set the JDBC connection
	 * 
	 * @param con
	 */
	public void setConnection(Connection con);

	/**
	 * Close the JDBC connection
	 */
	public void closeConnection();
}
