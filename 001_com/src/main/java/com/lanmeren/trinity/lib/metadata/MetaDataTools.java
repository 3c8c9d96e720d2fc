/*
 * Connects to a database through a DatabaseHandler held as a MetaDataHandler, lists its tables and
 * their columns, and disconnects. The constructor passes the connection settings to
 * initialization, and the list and disconnect calls delegate directly to the handler.
 */
package com.lanmeren.trinity.lib.metadata;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class MetaDataTools {
	
	private MetaDataHandler metaDataHandler;
	private String errorMessage;

	public MetaDataTools(String dbtype, String driver, String url, String user, String pwd, String schema) {
		metaDataHandler = new DatabaseHandler();
		metaDataHandler.initialization(dbtype, driver, url, user, pwd, schema);
	}

	/**
	 * On failure, copies the handler's message into errorMessage for getErrorMessage. On success,
	 * any earlier message is left in place.
	 */
	public boolean connect() {
		boolean success = metaDataHandler.connect();
		if (success) {
			return true;
		} else {
			setErrorMessage(metaDataHandler.getErrorMsg());
		}
		return false;
	}
	
	public void disconnect() {
		metaDataHandler.disconnect();
	}

	public List<Map<String, Object>> getTables() throws SQLException {
		return metaDataHandler.getTables();
	}
	
	public List<Map<String, Object>> getDetailColumns(String tableName) throws SQLException {
		return metaDataHandler.getDetailColumns(tableName);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String eMsg) {
		this.errorMessage = eMsg;
	}
}
