/*
 * Reads stored-procedure metadata from an external database that is named by a connection uid.
 * getConnection turns that uid into a live JDBC connection: it parses the XML connection data from
 * HelpDAOImpl, gets a Driver that is cached for each database type, and decrypts the stored
 * password. getSPList lists the procedure names in a schema. getSPInfo lists one procedure's
 * parameter columns as string maps; when the lookup by schema finds nothing, it retries with the
 * prefix used as the catalog.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.common.util.DMPluginUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.ISPInfoDAO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ISPInfoDAO implementation 
 *
 */
public class SPInfoDAO implements ISPInfoDAO {
	/**
	 * These codes are compared with each row's COLUMN_TYPE in getSPInfo, and a value that matches
	 * none of them leaves the RETURN key unset.
	 */
	private static int FUNC_IN = 1;
	private static int FUNC_INOUT = 2;
	private static int FUNC_OUT = 3;
	private static int FUNC_RESULT = 5;
	
	/**
	 * This map is static, so every instance shares it. It is keyed by jdbc_dbType rather than by
	 * driver class, so the first driver loaded for a type is reused for every later connection of
	 * that type.
	 */
	private static Map<String,Driver> driverMap = new HashMap<String,Driver>();
	
	/**
	 * Returns an open connection that the caller must close. Both public methods close it in a
	 * finally block.
	 */
	private Connection getConnection(String connectionuid) throws Exception {
		Connection con = null;
		IHelpDAO helpDao = new HelpDAOImpl();
		String conXml = helpDao.getDBConnectionXmlData(connectionuid);
		XMLDataUtility xmlUtil = new XMLDataUtility();
		Map<String, String> map = xmlUtil.parseXMLDataToHashMap(conXml);
		
		String className = map.get("jdbc_driver");
		String jdbcType = map.get("jdbc_dbType");
		Driver jdbcDriver;
		// The check and the put happen under one lock, so concurrent calls load at most one driver
		// per database type.
		synchronized (driverMap) {
			if (!driverMap.containsKey(jdbcType)) {
				Driver driver = DMPluginUtil.getDriver(className, jdbcType);
				driverMap.put(jdbcType, driver);
			}
			jdbcDriver = driverMap.get(jdbcType);
		}
		
		String jdbcURL = map.get("jdbc_url");
		String jdbcUser = map.get("jdbc_userid");
		String jdbcPassword = map.get("jdbc_password"); // This is encrypted password, we have to decrypt to actual password
		// The stored value is encrypted and must be decrypted before it is passed to connect.
		jdbcPassword = Crypto.getDecryptString(jdbcPassword);	// Call the Crypto method to return the actual password
		
		//Connect the database 
		con = DMPluginUtil.connect(jdbcDriver, jdbcURL, jdbcUser, jdbcPassword);
		
		return con;
	}
	
	@Override
	public List<String> getSPList(String connectionuid, String schema) throws Exception {
		List<String> spList = new ArrayList<String>();

		Connection con = getConnection(connectionuid);
		try {
			DatabaseMetaData metaData = con.getMetaData();

			// The pattern "%" matches every procedure name, and a null schema means the schema
			// does not narrow the search.
			ResultSet rs = metaData.getProcedures(null, schema, "%");	// catalog is left null
			if (rs != null) {
				while (rs.next()) {
					spList.add(rs.getString("PROCEDURE_NAME"));
				}
				rs.close();
			}
		} finally {
			con.close();
		}
		System.gc();

		return spList;
	}

	@Override
	public List<Map<String, String>> getSPInfo(String connectionuid, String spName) throws Exception {
		List<Map<String, String>> spInfoList = new ArrayList<Map<String, String>>();

		Connection con = getConnection(connectionuid);
		try {
			DatabaseMetaData metaData = con.getMetaData();
			String schema = null;
			String sp = "";
			// The name is split at the first dot. For example, "dbo.myProc" gives schema "dbo" and
			// sp "myProc", and "a.b.c" gives schema "a" and sp "b.c". A name without a dot leaves
			// schema null.
			if (spName.indexOf(".") != -1) {
				schema = spName.substring(0, spName.indexOf("."));
				sp = spName.substring(spName.indexOf(".")+1, spName.length());
			} else {
				sp = spName;
			}
		
			ResultSet rs = metaData.getProcedureColumns(null, schema, sp, "%");	// catalog is left null
			if (rs != null) {
				boolean hasData = false;
				while (rs.next()) {
					Map<String, String> colMap = new HashMap<String, String>();
					// Columns are read by position from the standard JDBC getProcedureColumns
					// layout: 4 is COLUMN_NAME, 5 is COLUMN_TYPE, 6 is DATA_TYPE, 7 is TYPE_NAME,
					// and 8 is PRECISION, which is stored here as DATA_LEN.
					int colReturn = rs.getInt(5);	//COLUMN_TYPE
					if (FUNC_IN == colReturn) {
						colMap.put("RETURN", "IN");
					} else if (FUNC_INOUT == colReturn) {
						colMap.put("RETURN", "INOUT");
					} else if (FUNC_OUT == colReturn) {
						colMap.put("RETURN", "OUT");
					} else if (FUNC_RESULT == colReturn) {
						colMap.put("RETURN", "RESULT");
					}
					colMap.put("NAME", rs.getString(4));
					colMap.put("DATA_TYPE", rs.getString(6));
					colMap.put("TYPE_NAME", rs.getString(7));
					colMap.put("DATA_LEN", rs.getString(8));
	
					spInfoList.add(colMap);
					hasData = true;
				}
				rs.close();

				// Nothing found: retry with the prefix as catalog instead of schema
				if (!hasData) {
					// The prefix is now passed as the catalog with a null schema. For a name
					// without a dot, both are null, so this repeats the first query.
					rs = metaData.getProcedureColumns(schema, null, sp, "%");	
			
					while (rs.next()) {
						Map<String, String> colMap = new HashMap<String, String>();
						int colReturn = rs.getInt(5);	//COLUMN_TYPE
						if (FUNC_IN == colReturn) {
							colMap.put("RETURN", "IN");
						} else if (FUNC_INOUT == colReturn) {
							colMap.put("RETURN", "INOUT");
						} else if (FUNC_OUT == colReturn) {
							colMap.put("RETURN", "OUT");
						} else if (FUNC_RESULT == colReturn) {
							colMap.put("RETURN", "RESULT");
						}
						colMap.put("NAME", rs.getString(4));
						colMap.put("DATA_TYPE", rs.getString(6));
						colMap.put("TYPE_NAME", rs.getString(7));
						colMap.put("DATA_LEN", rs.getString(8));
		
						spInfoList.add(colMap);
					}
					rs.close();
				}

			}
		} finally {
			con.close();
		}
		return spInfoList;
	}

}
