/*
 * Opens JDBC connections from raw connection settings to test them or to list schemas, and reports
 * the outcome in a string-keyed map instead of throwing. getSchemas wraps the connection in the
 * database-specific metadata object from JDBCTypeEnum and reads the schemas for the connection's
 * catalog; the HCatalog methods return empty maps.
 */
package com.lanmeren.trinity.lib.metaman;

import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metaman Connection Util
 * 
 *
 */
public class MetamanConnectionUtil implements IMetamanConnectionUtil {

	@Override
	public Map<String, Object> getSchemas(String dbType, String driver, String url, String user, String pwd) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		IMetaData metaData = null;
		Connection conn = null;
		
		try {		
			conn = getConnection(dbType, driver, url, user, pwd);
			String catalog = conn.getCatalog();
			
			IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(dbType, driver);
			jdbcMeta.setConnection(conn);
			metaData = jdbcMeta;		
			List<String> schemas = metaData.getMetaSchemas(catalog);
			
			// result is the string "true" or "false", not a Boolean; on failure errorMsg carries
			// the exception message and schemas is absent.
			retMap.put("result", "true");
			retMap.put("schemas", schemas);			
		} catch (Exception e) {
			retMap.put("errorMsg", e.getMessage());
			retMap.put("result", "false");
		} finally {
			// Once the metadata object holds the connection, the connection is closed through that
			// object; if the metadata was never created, the raw connection is closed directly and
			// close errors are ignored.
			if (null != metaData) {
				IJDBCMetadata jdbcMeta = (IJDBCMetadata) metaData;
				jdbcMeta.closeConnection();
			} else if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}		
		return retMap;
	}
	

	
	@Override
	public Map<String, String> testConnection(String dbType, String driver, String url, String user, String pwd) {
		Map<String, String> retMap = new HashMap<String, String>();
		
		try {
			// The connection is opened only to prove that the settings work, and it is closed at
			// once.
			Connection conn = getConnection(dbType, driver, url, user, pwd);
			retMap.put("result", "true");
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		} catch (ClassNotFoundException e) {
			retMap.put("errorMsg", e.getMessage());
			retMap.put("result", "false");
		} catch (Exception e) {
			retMap.put("errorMsg", e.getMessage());
			retMap.put("result", "false");
		}
		return retMap;
	}
	
	
	/**
	 * Loads the driver set registered for dbtype if it is not loaded yet, registers the driver
	 * class, then uses the dbtype-specific overload unless dbtype is null.
	 */
	private Connection getConnection(String dbtype, String driver, String url, String user, String pwd) throws ClassNotFoundException, SQLException{
		Connection con = null;
	
		if (!MetadataDriverManager.hasLoad(dbtype)) {
			MetadataDriverMaintain.load(dbtype);		
		}
		
		MetadataDriverManager.forName(driver);
		
		if(dbtype == null)	
			con = MetadataDriverManager.getConnection(url, user, pwd);
		else
			con = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
		return con;
	}

	@Override
	public Map<String, Object> getHcataLogDatabase(Map<String, String> prop) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		
		
		return retMap;
	}

	@Override
	public Map<String, String> testHcataLogConnection(Map<String, String> prop) {
		Map<String, String> retMap = new HashMap<String, String>();
		return retMap;
	}
}
