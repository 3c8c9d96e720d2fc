/*
 * Base for metadata extractors: it holds connection settings plus the JDBC connection, metadata
 * handle and result sets that subclasses reuse between calls. Callers set the settings with
 * initialization, open the connection with connect, call getTables or getDetailColumns, then call
 * disconnect. Failures in connect are recorded in errorMsg instead of being thrown.
 */
package com.lanmeren.trinity.lib.metadata;

import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for extracting metadata
 */
public abstract class MetaDataHandler {

	protected Connection conn;	
	/**
	 * Kept as fields so subclass methods can fill and close them; they persist from one call to
	 * the next.
	 */
	protected ResultSet rsTables = null;
	protected ResultSet rsColumns = null;
	protected ResultSet keySet = null;
	protected DatabaseMetaData meta = null; 
	
	/**
	 * When null, the metadata lookups apply no schema filter.
	 */
	protected String schema; //options
	protected String catalog; //options
	protected String driver;
	protected String dbtype;
	protected String url;
	protected String user;
	protected String pwd;
	
	private String errorMsg;
	
	/**
	 * initialize variables
	 */
	public void initialization(String dbtype, String driver, String url,
			String user, String pwd, String schema) {
		
		this.dbtype = dbtype;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		this.schema = schema;
			
	}
	
	public boolean connect() {
		try {
			// Loads driver info for this dbtype only when it is not already cached, then loads the
			// driver class before connecting.
			if (!MetadataDriverManager.hasLoad(dbtype)) {
				//load driver info into cache of MetadataDriverManager
				MetadataDriverMaintain.load(dbtype);
			}
			//load driver
			MetadataDriverManager.forName(driver);

			// A null dbtype selects the getConnection overload that does not take it.
			if (dbtype == null){
				conn = MetadataDriverManager.getConnection(url, user, pwd);
			}else{
				conn = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
			}
			return true;
		} catch (Exception ex) {
			// Any failure is printed, its message stored for getErrorMsg and false returned; conn
			// keeps its earlier value.
			ex.printStackTrace();
			setErrorMsg(ex.getMessage());
			return false;
		}
	}

	/**
	 * Disconnect database
	 */
	public void disconnect() {
		// Does nothing when never connected; close errors are only printed, and conn keeps its
		// reference.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Get tables of a database
	 */
	public abstract List<Map<String, Object>> getTables() throws SQLException;

	/**
	 * Get columns of a table or view
	 * @param tableName
	 */
	public abstract List<Map<String, Object>> getDetailColumns(String tableName) throws SQLException;

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	

}
