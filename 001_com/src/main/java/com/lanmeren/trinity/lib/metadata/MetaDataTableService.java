/*
 * Reads table and column metadata from a remote database and keeps a local copy of it as
 * meta-table, layout and layout-history records. Each remote call starts in getMetaDataInstance,
 * which parses the record's XMLData properties, decrypts the password, opens a driver connection
 * and wraps it in a dialect-specific metadata object. getTables then lists tables, synonyms and
 * views, and getDetailColumns turns each column into a normalized attribute map that callers
 * rename into layout records. Replacing the stored layouts always follows one order: first copy
 * the current rows into history under the old version, then delete them, then insert the new set.
 * The driver connection belongs to the metadata object and is closed in each caller's finally
 * block, while the local connection is either passed in or opened and closed by the method itself.
 */
package com.lanmeren.trinity.lib.metadata;

import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.metaman.IMetaData;
import com.lanmeren.trinity.lib.metaman.MetaDataInstance;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaAbstract;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaMySql;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaOracle;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaPostgreSQL;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaSQLServer;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Has no fields. Each method creates its own DAO objects, metadata helpers and connections, so one
 * instance can serve many calls without sharing state.
 */
public class MetaDataTableService {

	/**
	 * Lists every table the remote database reports through MetaDataTools, as string maps keyed
	 * metaDbUID, metaSchName, metSchType and metSchTypeMapping. If connect() returns false the
	 * result is an empty list and no exception is raised.
	 */
	public List<Map<String, String>> getAllRemoteTables(Map<String, Object> dbRecord) throws SQLException {

		List<Map<String, String>> metaSchList = new ArrayList<Map<String, String>>();
		String dbUid = (String) dbRecord.get("MetaDatabaseUID");
		String dbType = (String) dbRecord.get("DatabaseType");

		// Built outside the try, so a failure while parsing XMLData or decrypting the password
		// propagates before there is anything to disconnect.
		MetaDataTools metaDataUtility  = getMetaDataUtility(dbRecord);
		try {
		if (metaDataUtility.connect()) {
				
			List<Map<String, Object>> metaSchData = metaDataUtility.getTables();
			for (Map<String, Object> index : metaSchData) {
				String metaSchName = (String) index.get("Metatablename");
				String metSchType = (String) index.get("Tabletype");
				Map<String, String> tempMetaSchListMap = new HashMap<String, String>();
				tempMetaSchListMap.put("metaDbUID", dbUid);
				tempMetaSchListMap.put("metaSchName", metaSchName);
				tempMetaSchListMap.put("metSchType", metSchType);
				// The raw remote type has already been stored under metSchType, so reassigning the
				// variable here only affects the mapped entry. For example, a raw type and the
				// display type derived from it through MetaTableType.getViewType and the database
				// type end up side by side in one map.
				metSchType = MetaTableType.getViewType(metSchType, dbType);
				tempMetaSchListMap.put("metSchTypeMapping", metSchType);
				metaSchList.add(tempMetaSchListMap);
			}
		}
		} finally {
			// Runs whether connect() returned true or false and whether getTables() threw, so the
			// utility never stays connected after the call.
			metaDataUtility.disconnect();
		}
		return metaSchList;

	}

	/**
	 * Returns the current column layout of one remote table without writing anything locally. Keys
	 * from getDetailColumns such as "Layoutname" are renamed to the stored-record spelling such as
	 * "LayoutName". DefaultValue, OrdinalPosition, AutoIncrement and SecondName are not carried
	 * over. A table name that matches no remote table yields whatever getMetaColumns returns for
	 * it, which this method does not check.
	 */
	public List<Map<String, Object>> getRemoteLayouts(String tableName, Map<String, Object> dbRecord)
			throws SQLException {
		List<Map<String, Object>> metaSchList = new ArrayList<Map<String, Object>>();

		// getMetaDataInstance reports connection problems through getErrorMsg instead of throwing,
		// so the check below turns them into a JCSRuntimeException for the caller.
		MetaDataInstance mdi = getMetaDataInstance(dbRecord);
		IMetaData metaData = mdi.getMetaData();
		String catalog = mdi.getCatalog();
		String schema = mdi.getSchema();
		try {
			// Placed inside the try so the finally block still gets a chance to close any driver
			// connection.
			if (mdi.getErrorMsg() != null) {
				throw new JCSRuntimeException(mdi.getErrorMsg());
			}
			
			// If no metadata object was created and no error message was set, the method returns
			// an empty list.
			if (metaData != null) {
				List<Map<String, Object>> colums = new ArrayList<Map<String, Object>>();
				getDetailColumns(metaData, catalog, schema, tableName, colums);

				for (Map<String, Object> tempMetaSchLay : colums) {
					String layoutname = (String) tempMetaSchLay.get("Layoutname");
					String description = (String) tempMetaSchLay.get("Description");
					Integer layoutseq = (Integer) tempMetaSchLay.get("Layoutseq");
					String layouttype = (String) tempMetaSchLay.get("Layouttype");
					String dbtype = (String) tempMetaSchLay.get("Dbtype");
					String keycol = (String) tempMetaSchLay.get("Keycol");
					Integer minlength = (Integer) tempMetaSchLay.get("Minlength");
					Integer maxlength = (Integer) tempMetaSchLay.get("Maxlength");
					String nullable = (String) tempMetaSchLay.get("Nullable");
					Integer scale = (Integer) tempMetaSchLay.get("Scale");
					String fixedlength = (String) tempMetaSchLay.get("FixedLength");
					String xmldata = (String) tempMetaSchLay.get("Xmldata");
					String remark = (String) tempMetaSchLay.get("Remark");

					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("LayoutName", layoutname);
					schLayoutForm.put("Description", description);
					schLayoutForm.put("LayoutSeq", layoutseq);
					schLayoutForm.put("LayoutType", layouttype);
					schLayoutForm.put("DBType", dbtype);
					schLayoutForm.put("KeyCol", keycol);
					schLayoutForm.put("MinLength", minlength);
					schLayoutForm.put("MaxLength", maxlength);
					schLayoutForm.put("Nullable", nullable);
					schLayoutForm.put("XMLData", xmldata);
					schLayoutForm.put("Remark", remark);
					schLayoutForm.put("Scale", scale);
					schLayoutForm.put("FixedLength", fixedlength);

					metaSchList.add(schLayoutForm);
				}
			}
		} finally {
			// Only JDBCMetaAbstract implementations expose closeConnection. Close failures are
			// swallowed so they do not replace the result or the exception already in flight.
			if (metaData != null) {
				if (metaData instanceof JDBCMetaAbstract) {
					try {
						JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
						jdbcMetaData.closeConnection();
					} catch (Exception e) {
					}
				}
			}
		}
		return metaSchList;
	}

	/**
	 * Only reshapes local table records that the caller has already loaded and touches no
	 * database. Unlike getAllRemoteTables, metSchType here holds the mapped display type, not the
	 * raw one.
	 */
	public List<Map<String, String>> getAllImportedTables(String dbType, Vector<Map<String, Object>> tableRecords)
			throws SQLException {

		List<Map<String, String>> importSchList = new ArrayList<Map<String, String>>();
		for (Map<String, Object> index : tableRecords) {
			String metaSchUID = (String) index.get("MetaTableUID");
			String metaSchName = (String) index.get("MetaTableName");
			String metSchType = (String) index.get("TableType");
			String description = (String) index.get("Description");
			metSchType = MetaTableType.getViewType(metSchType, dbType);
			// String.valueOf turns a missing VersionNumber into the text "null" instead of
			// throwing.
			String versionNumber = String.valueOf(index.get("VersionNumber"));
			Map<String, String> tempMetaSchListMap = new HashMap<String, String>();
			tempMetaSchListMap.put("metaSchUID", metaSchUID);
			tempMetaSchListMap.put("metaSchName", metaSchName);
			tempMetaSchListMap.put("metSchType", metSchType);
			tempMetaSchListMap.put("description", description);
			tempMetaSchListMap.put("versionNumber", versionNumber);
			importSchList.add(tempMetaSchListMap);
		}
		return importSchList;
	}

	/**
	 * Builds a MetaDataTools from the connection properties in the record's XMLData but opens no
	 * connection; the caller must call connect() and later disconnect().
	 */
	public MetaDataTools getMetaDataUtility(Map<String, Object> dbRecord) {
		String xmlData = (String) dbRecord.get("XMLData");
		HashMap<String, String> dataMap = new XMLDataUtility().parseXMLDataToHashMap(xmlData);
		String dbtype = dataMap.get("productName");
		String driver = dataMap.get("driverclass");
		String url = dataMap.get("url");
		String user = dataMap.get("username");
		String pwd = dataMap.get("password");
		String catalog = dataMap.get("catalog");

		// The password is kept encrypted in XMLData and is decrypted only here, just before it is
		// handed to the tool.
		pwd = Crypto.getDecryptString(pwd);
		MetaDataTools utility = new MetaDataTools(dbtype, driver, url, user, pwd, catalog);

		return utility;
	}
	
    /**
     * Opens a live driver connection for the database described by dbRecord and returns it wrapped
     * in a dialect-specific IJDBCMetadata together with its catalog and schema. It never throws:
     * empty credentials or any exception leave metaData unset and errorMsg filled in. When it
     * succeeds, the caller owns the connection and must release it through
     * JDBCMetaAbstract.closeConnection.
     */
    public MetaDataInstance getMetaDataInstance(Map<String, Object> dbRecord) {
        String xmldata = (String)dbRecord.get("XMLData");
        MetaDataInstance retVO = new MetaDataInstance();
        XMLDataUtility xmlUtil= new XMLDataUtility();
        IMetaData metaData = null;
        Connection conn = null;
        try{

            String catalog = "";
            String schema = "";
            Map<String, String> propMap = xmlUtil.parseXMLDataToHashMap(xmldata);
            String dbtype = propMap.get("productName"); 
            String driver = propMap.get("driverclass");  
            String url = propMap.get("url"); 
            String user = propMap.get("username");
            String pwd = Crypto.getDecryptString(propMap.get("password"));
            // The property named "catalog" is used as the schema. The catalog itself comes from
            // the live connection at the getCatalog call below.
            schema = propMap.get("catalog");
            
            // Empty credentials are rejected before any driver is loaded or connection attempted,
            // and the message is returned in the result.
            if(user.equals("") || pwd.equals("")) {
                retVO.setErrorMsg("User name or password is empty.");
                return retVO;
            }
            
            // May load the driver set for this database type on first use before connecting.
            conn = getConnection(dbtype,driver,url,user,pwd);
            catalog = conn.getCatalog();
            
            // Chooses the dialect implementation from the product name and driver class. From this
            // point the connection belongs to jdbcMeta.
            IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(dbtype, driver);
            jdbcMeta.setConnection(conn);

            metaData = jdbcMeta;
            
            retVO.setMetaData(metaData);
            retVO.setCatalog(catalog); 
            retVO.setSchema(schema); 
            
        }catch(Exception e){
            // The connection is closed here only if it was not yet handed to the result. Once
            // setMetaData has run, closing it belongs to the caller.
            if (conn != null && retVO.getMetaData() == null) {
                try {
                    conn.close();
                } catch (SQLException ce) {
                }
            }
            // The exception message becomes the error text that callers turn into a
            // JCSRuntimeException.
            retVO.setErrorMsg(e.getMessage());
        }

        return retVO;
    }
	
	/**
	 * Re-reads one remote table and replaces its stored layouts. The table's VersionNumber is
	 * raised by one, every current layout is copied into history under the old version, and the
	 * layouts are deleted and re-inserted from live column metadata. If the table no longer exists
	 * remotely, nothing is written. All writes go through the caller's conn, and this method
	 * neither commits nor rolls back.
	 */
	public void updateMetaTableAndLayout(Connection conn, String metaDbUID, String tableName, String metaSchemaUID, Map<String, Object> dbRecord) throws SQLException {
		
		MetaDataInstance mdi = getMetaDataInstance(dbRecord);
		IMetaData metaData = mdi.getMetaData();
		String catalog = mdi.getCatalog();
		String schema = mdi.getSchema();
		
		try{
			if (mdi.getErrorMsg() != null) {
				throw new JCSRuntimeException(mdi.getErrorMsg());
			}
			
			if (metaData != null) {

				// search in DB tables
				List<Map<String, String>> tables = new ArrayList<Map<String, String>>();
				// The list holds tables first, then synonyms, then views, which decides which
				// entry wins in the search below.
				getTables(metaData, catalog, schema, tables);

				// search for specific table in tables list
				Map<String, String> tempMetaSch = null;
				for (Map<String, String> indexTable : tables) {
					String tablename = indexTable.get("table");
					String tabletype = indexTable.get("type");
					// Each entry inspected is normalized with MetaTableType.getDbType until the
					// match is found. Entries after the match keep their raw type.
					indexTable.put("type", MetaTableType.getDbType(tabletype));

					// Matching ignores case and stops at the first hit. For example, if a table
					// "ORDERS" and a view "orders" both exist, the table is chosen because tables
					// come first.
					if (tablename.equalsIgnoreCase(tableName)) {
						tempMetaSch = indexTable;
						break;
					}
				}

				// if the table exist in table list, update DB meta tables
				if (tempMetaSch != null) {

					IDBMetaTable dbTable = new DBMetaTable();
					IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
					IDBMetaTableLayoutHistory dbLayoutHis = new DBMetaTableLayoutHistory();

					Map<String, Object> tempSchData = new HashMap<String, Object>();
					dbTable.getRecord(conn, metaSchemaUID, tempSchData);
					// The stored record must hold VersionNumber as an Integer. For example, a
					// stored version 3 is written back as 4, and the history rows below are tagged
					// 3.
					int origin_version = (Integer) tempSchData.get("VersionNumber");
					tempSchData.put("VersionNumber", origin_version + 1);
					dbTable.update(conn, metaSchemaUID, tempSchData);

					// update layout history
					Vector<Map<String, Object>> localSchemaLayoutList = new Vector<Map<String, Object>>();
					dbLayout.getRecords(conn, metaSchemaUID, localSchemaLayoutList);

					for (Map<String, Object> tempMetaSchLay : localSchemaLayoutList) {

						String layoutname = (String) tempMetaSchLay.get("LayoutName");
						String description = (String) tempMetaSchLay.get("Description");
						Integer layoutseq = (Integer) tempMetaSchLay.get("LayoutSeq");
						String layouttype = (String) tempMetaSchLay.get("LayoutType");
						String dbtype = (String) tempMetaSchLay.get("DBType");
						String keycol = (String) tempMetaSchLay.get("KeyCol");
						Integer minlength = (Integer) tempMetaSchLay.get("MinLength");
						Integer maxlength = (Integer) tempMetaSchLay.get("MaxLength");
						String nullable = (String) tempMetaSchLay.get("Nullable");
						// Stored rows may lack Scale or FixedLength; history then records 0 and
						// "0".
						Integer scale = 0;
						if (tempMetaSchLay.get("Scale") != null) {
							scale = (Integer) tempMetaSchLay.get("Scale");
						}
						String fixedlength = "0";
						if (tempMetaSchLay.get("FixedLength") != null) {
							fixedlength = (String) tempMetaSchLay.get("FixedLength");
						}
						String xmldata = (String) tempMetaSchLay.get("XMLData");

						Map<String, Object> metaSchLayHisForm = new HashMap<String, Object>();
						metaSchLayHisForm.put("MetaTableUID", metaSchemaUID);
						metaSchLayHisForm.put("Version", origin_version);
						metaSchLayHisForm.put("LayoutName", layoutname);
						metaSchLayHisForm.put("Description", description);
						metaSchLayHisForm.put("LayoutSeq", layoutseq);
						metaSchLayHisForm.put("LayoutType", layouttype);
						metaSchLayHisForm.put("DBType", dbtype);
						metaSchLayHisForm.put("KeyCol", keycol);
						metaSchLayHisForm.put("MinLength", minlength);
						metaSchLayHisForm.put("MaxLength", maxlength);
						metaSchLayHisForm.put("Nullable", nullable);
						metaSchLayHisForm.put("Scale", scale);
						metaSchLayHisForm.put("FixedLength", fixedlength);
						metaSchLayHisForm.put("XMLData", xmldata);

						// A failed history insert stops the refresh before the layouts are deleted.
						try {
							// The insert is wrapped in a SQLException so every failure here has
							// the declared exception type.
							dbLayoutHis.insert(conn, metaSchLayHisForm);
						} catch (Exception e) {
							throw new SQLException(e);
						}
					}

					// delete metaSchemaUID layout
					dbLayout.deleteByTableUid(conn, metaSchemaUID);

					// get layout list from DB
					List<Map<String, Object>> colums = new ArrayList<Map<String, Object>>();
					// Uses the name as the remote database spells it, not the tableName argument,
					// so a case difference in the request does not affect the column lookup.
					getDetailColumns(metaData, catalog, schema, tempMetaSch.get("table"), colums);

					// insert table layout into local schema
					for (Map<String, Object> tempMetaSchLay : colums) {

						String layoutname = (String) tempMetaSchLay.get("Layoutname");
						String description = (String) tempMetaSchLay.get("Description");
						// Layoutseq is the column's ORDINAL_POSITION as reported by the driver.
						Integer layoutseq = (Integer) tempMetaSchLay.get("Layoutseq");
						String layouttype = (String) tempMetaSchLay.get("Layouttype");
						String dbtype = (String) tempMetaSchLay.get("Dbtype");
						String keycol = (String) tempMetaSchLay.get("Keycol");
						Integer minlength = (Integer) tempMetaSchLay.get("Minlength");
						Integer maxlength = (Integer) tempMetaSchLay.get("Maxlength");
						String nullable = (String) tempMetaSchLay.get("Nullable");
						Integer scale = (Integer) tempMetaSchLay.get("Scale");
						String fixedlength = (String) tempMetaSchLay.get("FixedLength");
						String xmldata = (String) tempMetaSchLay.get("Xmldata");

						Map<String, Object> schLayoutForm = new HashMap<String, Object>();
						schLayoutForm.put("MetaTableUID", metaSchemaUID);
						schLayoutForm.put("LayoutName", layoutname);
						schLayoutForm.put("Description", description);
						schLayoutForm.put("LayoutSeq", layoutseq);
						schLayoutForm.put("LayoutType", layouttype);
						schLayoutForm.put("DBType", dbtype);
						schLayoutForm.put("KeyCol", keycol);
						schLayoutForm.put("MinLength", minlength);
						schLayoutForm.put("MaxLength", maxlength);
						schLayoutForm.put("Nullable", nullable);
						schLayoutForm.put("XMLData", xmldata);
						schLayoutForm.put("Scale", scale);
						schLayoutForm.put("FixedLength", fixedlength);

						try {
							// Any failure stops the refresh after the old layouts were already
							// deleted. Whether they come back depends on how the caller handles
							// conn's transaction.
							dbLayout.insert(conn, schLayoutForm);
						} catch (Exception e) {
							throw new SQLException(e);
						}
					}
				}
			}
		} finally {
			// close conn from driver
			if (metaData != null) {
				if (metaData instanceof JDBCMetaAbstract) {
					try {
						JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
						jdbcMetaData.closeConnection();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Imports one remote table as a new local meta table with version 1 and one layout row per
	 * column. If no remote table, synonym or view matches tableName ignoring case, nothing is
	 * inserted and no error is raised. All writes use the caller's conn.
	 */
	public void insertMetaTableAndLayout(Connection conn, String dbUid, String tableName, Map<String, Object> dbRecord) throws SQLException {
		
		MetaDataInstance mdi = getMetaDataInstance(dbRecord);
		IMetaData metaData = mdi.getMetaData();
		String catalog = mdi.getCatalog();
		String schema = mdi.getSchema();
		
		try{
			if (mdi.getErrorMsg() != null) {
				throw new JCSRuntimeException(mdi.getErrorMsg());
			}
			
			if (metaData != null) {

				// get tables from DB
				List<Map<String, String>> tables = new ArrayList<Map<String, String>>();
				getTables(metaData, catalog, schema, tables);

				// search for specific table
				Map<String, String> tempMetaSch = null;
				for (Map<String, String> indexTable : tables) {
					String tablename = indexTable.get("table");
					String tabletype = indexTable.get("type");
					// Only the matched entry's normalized type is used, stored as TableType below.
					indexTable.put("type", MetaTableType.getDbType(tabletype));

					if (tablename.equalsIgnoreCase(tableName)) {
						tempMetaSch = indexTable;
						break;
					}
				}

				// insert table and layout list if the table can be found in DB
				if (tempMetaSch != null) {

					IDBMetaTable dbTable = new DBMetaTable();
					IDBMetaTableLayout dbLayout = new DBMetaTableLayout();

					// insert table into local schema
					String metaSchemeUID = UUID.randomUUID().toString();
					Map<String, Object> metaSchemeData = new HashMap<String, Object>();
					String tablename = tempMetaSch.get("table");
					String tabletype = tempMetaSch.get("type");

					metaSchemeData.put("MetaTableUID", metaSchemeUID);
					metaSchemeData.put("MetaTableName", tablename);
					metaSchemeData.put("MetaDatabaseUID", dbUid);
					metaSchemeData.put("Description", "");
					metaSchemeData.put("TableType", tabletype);
					// Imports start at version 1. The first refresh through
					// updateMetaTableAndLayout moves the table to 2 and files the imported layouts
					// in history as version 1.
					metaSchemeData.put("VersionNumber", 1);
					metaSchemeData.put("XMLData", "");

					// The table row is written before its layouts, so they can reference
					// MetaTableUID.
					dbTable.insert(conn, metaSchemeData);

					// get layout list from DB
					List<Map<String, Object>> colums = new ArrayList<Map<String, Object>>();
					// Column order and sequence numbers come from the driver's ORDINAL_POSITION.
					getDetailColumns(metaData, catalog, schema, tablename, colums);

					// insert table layout into local schema
					for (Map<String, Object> tempMetaSchLay : colums) {

						String layoutname = (String) tempMetaSchLay.get("Layoutname");
						String layout_description = (String) tempMetaSchLay.get("Description");
						Integer layoutseq = (Integer) tempMetaSchLay.get("Layoutseq");
						String layouttype = (String) tempMetaSchLay.get("Layouttype");
						String dbtype = (String) tempMetaSchLay.get("Dbtype");
						String keycol = (String) tempMetaSchLay.get("Keycol");
						Integer minlength = (Integer) tempMetaSchLay.get("Minlength");
						Integer maxlength = (Integer) tempMetaSchLay.get("Maxlength");
						String nullable = (String) tempMetaSchLay.get("Nullable");
						Integer scale = (Integer) tempMetaSchLay.get("Scale");
						String fixedlength = (String) tempMetaSchLay.get("FixedLength");
						String layout_xmldata = (String) tempMetaSchLay.get("Xmldata");

						Map<String, Object> schLayoutForm = new HashMap<String, Object>();
						schLayoutForm.put("MetaTableUID", metaSchemeUID);
						schLayoutForm.put("LayoutName", layoutname);
						schLayoutForm.put("Description", layout_description);
						schLayoutForm.put("LayoutSeq", layoutseq);
						schLayoutForm.put("LayoutType", layouttype);
						schLayoutForm.put("DBType", dbtype);
						schLayoutForm.put("KeyCol", keycol);
						schLayoutForm.put("MinLength", minlength);
						schLayoutForm.put("MaxLength", maxlength);
						schLayoutForm.put("Nullable", nullable);
						schLayoutForm.put("XMLData", layout_xmldata);
						schLayoutForm.put("Scale", scale);
						schLayoutForm.put("FixedLength", fixedlength);
						// A failed layout insert stops the import with an error.
						try {
							dbLayout.insert(conn, schLayoutForm);
						} catch (Exception e) {
							throw new SQLException(e);
						}
					}
				}
			}
		} finally {
			// close conn from driver
			if (metaData != null) {
				if (metaData instanceof JDBCMetaAbstract) {
					try {
						JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
						jdbcMetaData.closeConnection();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Returns true when the edited table or its layouts differ from what is stored. A changed name
	 * or type, or a different layout count, returns true at once. Otherwise each incoming layout
	 * is compared with the stored rows on KeyCol, LayoutName, LayoutType, DBType, MinLength,
	 * MaxLength, Nullable, Scale and FixedLength. Description, LayoutSeq and XMLData are ignored,
	 * and matching does not depend on order. It opens and closes its own connection and writes
	 * nothing.
	 */
	public boolean authMetaSchAndLayoutChange(Map<String, Object> tempMetaSch, List<MetadataTableLayoutDTO> layouts) throws SQLException {

		Connection conn = null;
		try {
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			conn = ConnectionUtil.getConnection();

			String metaSchemaUID = (String) tempMetaSch.get("MetaTableUID");
			String metaSchemaName = (String) tempMetaSch.get("MetaTableName");
			String metaSchemaType = (String) tempMetaSch.get("TableType");

			Map<String, Object> tempOldSchData = new HashMap<String, Object>();
			dbTable.getRecord(conn, metaSchemaUID, tempOldSchData);
			String metaOldSchemaName = (String) tempOldSchData.get("MetaTableName");
			String metaOldSchemaType = (String) tempOldSchData.get("TableType");
			// The incoming name and type must be non-null, since equals is called on them.
			if (!metaSchemaName.equals(metaOldSchemaName) || !metaSchemaType.equals(metaOldSchemaType)) {
				return true;
			}

			Vector<Map<String, Object>> tempOldLayList = new Vector<Map<String, Object>>();
			dbLayout.getRecords(conn, metaSchemaUID, tempOldLayList);

			int oldNum = tempOldLayList.size();
			int newNum = layouts.size();
			if (oldNum != newNum) {
				return true;
			}

			boolean isChange = true;
			int count = 0;
			for (MetadataTableLayoutDTO layout : layouts) {

				String keyCol = layout.keycol;
				String layoutName = layout.layoutname;
				String layoutType = layout.layouttype;
				String dbType = layout.dbtype;
				// Lengths are compared as text, so a null Integer becomes "null" and equals only a
				// stored null. For example, an incoming maxlength 20 gives "20", which matches a
				// stored 20.
				String minLength = "" + layout.minlength;
				String maxLength = "" + layout.maxlength;
				String nullable = layout.nullable;
				// A null scale or fixedlength counts as "0", so it matches a stored 0 or a missing
				// stored value.
				String scale = "0";
				if (layout.scale != null) {
					scale = "" + layout.scale;
				}
				String fixedlength = "0";
				if (layout.fixedlength != null) {
					fixedlength = layout.fixedlength;
				}

				for (int j = 0; j < tempOldLayList.size(); j++) {
					Map<String, Object> layoutRecord = tempOldLayList.get(j);
					String importKeyCol = (String) layoutRecord.get("KeyCol");
					String importLayoutName = (String) layoutRecord.get("LayoutName");
					String importLayoutType = (String) layoutRecord.get("LayoutType");
					String importDBType = (String) layoutRecord.get("DBType");
					Integer importMinLength = (Integer) layoutRecord.get("MinLength");
					Integer importMaxLength = (Integer) layoutRecord.get("MaxLength");
					String importNullable = (String) layoutRecord.get("Nullable");
					// Stored rows get the same defaults as the incoming ones, so a null on either
					// side compares equal to 0 or "0".
					Integer importScale = 0;
					if (layoutRecord.get("Scale") != null) {
						importScale = (Integer) layoutRecord.get("Scale");
					}
					String importFixedlength = "0";
					if (layoutRecord.get("FixedLength") != null) {
						importFixedlength = (String) layoutRecord.get("FixedLength");
					}

					if (keyCol.equals(importKeyCol) && layoutName.equals(importLayoutName)
							&& layoutType.equals(importLayoutType) && dbType.equals(importDBType)
							&& minLength.equals("" + importMinLength) && maxLength.equals("" + importMaxLength)
							&& nullable.equals(importNullable) && scale.equals("" + importScale)
							&& fixedlength.equals(importFixedlength)) {
						count++;
						// A matched stored row is removed so it cannot be counted again for
						// another incoming layout.
						tempOldLayList.remove(j);
					}
				}
			}

			// No change is reported only when the number of matches equals the original stored
			// count. For example, with 3 stored and 3 incoming layouts that all match, count is 3
			// and the result is false.
			if (count == oldNum) {
				isChange = false;
			}

			return isChange;
		} finally {

			// Closes only the connection this method opened itself. Close errors are ignored.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Saves edited layouts as a new version. The table row is rewritten with VersionNumber plus
	 * one, the current layouts go into history under the old version, and they are replaced by the
	 * given list, renumbered from 1. It opens and closes its own connection. An empty list leaves
	 * the table with no layout rows.
	 */
	public void updateMetaSchemaAndLayout(Map<String, Object> tempMetaSch, List<MetadataTableLayoutDTO> layouts) throws SQLException {

		Connection conn = null;
		try {

			String metaSchemaUID = (String) tempMetaSch.get("MetaTableUID");
			// Taken from the caller's record, not re-read. For example, 5 here stores 6 on the
			// table, and the history rows are tagged 5.
			int origin_version = (Integer) tempMetaSch.get("VersionNumber");
			String metaSchemaName = (String) tempMetaSch.get("MetaTableName");
			String metaSchemaType = (String) tempMetaSch.get("TableType");
			String metaDbUID = (String) tempMetaSch.get("MetaDatabaseUID");
			String xmldata = (String) tempMetaSch.get("XMLData");
			String description = (String) tempMetaSch.get("Description");

			Map<String, Object> metaSchemeData = new HashMap<String, Object>();
			metaSchemeData.put("MetaTableUID", metaSchemaUID);
			metaSchemeData.put("MetaTableName", metaSchemaName);
			metaSchemeData.put("TableType", metaSchemaType);
			metaSchemeData.put("MetaDatabaseUID", metaDbUID);
			metaSchemeData.put("VersionNumber", (origin_version + 1));
			metaSchemeData.put("XMLData", xmldata);
			metaSchemeData.put("Description", description);

			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBMetaTableLayoutHistory dbLayoutHis = new DBMetaTableLayoutHistory();
			conn = ConnectionUtil.getConnection();
			// The table row is updated before history is written, so the new version number is in
			// place even if a later step fails.
			dbTable.update(conn, metaSchemaUID, metaSchemeData);

			// record layout history
			Vector<Map<String, Object>> localSchemaLayoutList = new Vector<Map<String, Object>>();
			dbLayout.getRecords(conn, metaSchemaUID, localSchemaLayoutList);

			for (Map<String, Object> tempMetaSchLay : localSchemaLayoutList) {

				String layoutName = (String) tempMetaSchLay.get("LayoutName");
				// These values are unboxed to int, so every stored layout must have a non-null
				// LayoutSeq, MinLength and MaxLength.
				int layoutSeq = (Integer) tempMetaSchLay.get("LayoutSeq");
				String layoutType = (String) tempMetaSchLay.get("LayoutType");
				String dbType = (String) tempMetaSchLay.get("DBType");
				String keyCol = (String) tempMetaSchLay.get("KeyCol");
				int minLength = (Integer) tempMetaSchLay.get("MinLength");
				int maxLength = (Integer) tempMetaSchLay.get("MaxLength");
				String layXMLData = (String) tempMetaSchLay.get("XMLData");
				String layDescription = (String) tempMetaSchLay.get("Description");
				String nullable = (String) tempMetaSchLay.get("Nullable");
				int scale = 0;
				if (tempMetaSchLay.get("Scale") != null) {
					scale = (Integer) tempMetaSchLay.get("Scale");
				}
				String fixedlength = "0";
				if (tempMetaSchLay.get("FixedLength") != null) {
					fixedlength = (String) tempMetaSchLay.get("FixedLength");
				}

				Map<String, Object> layHisRecord = new HashMap<String, Object>();
				layHisRecord.put("LayoutName", layoutName);
				layHisRecord.put("Version", origin_version);
				layHisRecord.put("MetaTableUID", metaSchemaUID);
				layHisRecord.put("DBType", dbType);
				layHisRecord.put("KeyCol", keyCol);
				layHisRecord.put("LayoutSeq", layoutSeq);
				layHisRecord.put("LayoutType", layoutType);
				layHisRecord.put("MinLength", minLength);
				layHisRecord.put("MaxLength", maxLength);
				layHisRecord.put("Nullable", nullable);
				layHisRecord.put("XMLData", layXMLData);
				layHisRecord.put("Description", layDescription);
				layHisRecord.put("Scale", scale);
				layHisRecord.put("FixedLength", fixedlength);

				// Unlike the refresh from the remote database, insert failures here propagate
				// unwrapped.
				dbLayoutHis.insert(conn, layHisRecord);
			}

			// Deletion happens only after every current layout has been copied into history.
			dbLayout.deleteByTableUid(conn, metaSchemaUID);

			if (layouts.size() > 0) {

				// LayoutSeq follows list order instead of any sequence the caller sent. For
				// example, three layouts are stored as 1, 2 and 3.
				int i = 1;
				for (MetadataTableLayoutDTO layout : layouts) {
					String keyCol = layout.keycol;
					String layoutName = layout.layoutname;
					String layoutType = layout.layouttype;
					String dbType = layout.dbtype;
					String nullable = layout.nullable;
					Integer minLength = layout.minlength;
					Integer maxLength = layout.maxlength;
					String layDescription = layout.description;
					// Layout XMLData is always stored empty on this path.
					String layXMLData = "";
					Integer scale = 0;
					if (layout.scale != null) {
						scale = layout.scale;
					}
					String fixedlength = "0";
					if (layout.fixedlength != null) {
						fixedlength = layout.fixedlength;
					}

					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaSchemaUID);
					schLayoutForm.put("LayoutName", layoutName);
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", layoutType);
					schLayoutForm.put("DBType", dbType);
					schLayoutForm.put("KeyCol", keyCol);
					schLayoutForm.put("MinLength", minLength);
					schLayoutForm.put("MaxLength", maxLength);
					schLayoutForm.put("Description", layDescription);
					schLayoutForm.put("Nullable", nullable);
					schLayoutForm.put("XMLData", layXMLData);
					schLayoutForm.put("Scale", scale);
					schLayoutForm.put("FixedLength", fixedlength);

					dbLayout.insert(conn, schLayoutForm);
					i++;
				}
			}
		} finally {

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Same replacement as updateMetaSchemaAndLayout, but the version stays unchanged and no
	 * history is written, so the previous layouts are overwritten without a trace.
	 */
	public void modifyMetaSchemaAndLayout(Map<String, Object> tempMetaSch, List<MetadataTableLayoutDTO> layouts)
			throws SQLException {

		Connection conn = null;
		try {
			String metaSchemaUID = (String) tempMetaSch.get("MetaTableUID");
			int origin_version = (Integer) tempMetaSch.get("VersionNumber");
			String metaSchemaName = (String) tempMetaSch.get("MetaTableName");
			String metaSchemaType = (String) tempMetaSch.get("TableType");
			String metaDbUID = (String) tempMetaSch.get("MetaDatabaseUID");
			String xmldata = (String) tempMetaSch.get("XMLData");
			String description = (String) tempMetaSch.get("Description");

			Map<String, Object> metaSchemeData = new HashMap<String, Object>();
			metaSchemeData.put("MetaTableUID", metaSchemaUID);
			metaSchemeData.put("MetaTableName", metaSchemaName);
			metaSchemeData.put("TableType", metaSchemaType);
			metaSchemeData.put("MetaDatabaseUID", metaDbUID);
			// The caller's VersionNumber is written back as is.
			metaSchemeData.put("VersionNumber", origin_version);
			metaSchemeData.put("XMLData", xmldata);
			metaSchemeData.put("Description", description);

			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			conn = ConnectionUtil.getConnection();
			dbTable.update(conn, metaSchemaUID, metaSchemeData);
			// The old layouts are deleted before the new list is inserted. An empty list leaves
			// the table without layouts.
			dbLayout.deleteByTableUid(conn, metaSchemaUID);

			if (layouts.size() > 0) {

				int i = 1;
				for (MetadataTableLayoutDTO layout : layouts) {
					String keyCol = layout.keycol;
					String layoutName = layout.layoutname;
					String layoutType = layout.layouttype;
					String dbType = layout.dbtype;
					String nullable = layout.nullable;
					Integer minLength = layout.minlength;
					Integer maxLength = layout.maxlength;
					String layDescription = layout.description;
					String layXMLData = "";
					Integer scale = 0;
					if (layout.scale != null) {
						scale = layout.scale;
					}
					String fixedlength = "0";
					if (layout.fixedlength != null) {
						fixedlength = layout.fixedlength;
					}

					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaSchemaUID);
					schLayoutForm.put("LayoutName", layoutName);
					// Sequence numbers are reassigned from 1 in list order.
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", layoutType);
					schLayoutForm.put("DBType", dbType);
					schLayoutForm.put("KeyCol", keyCol);
					schLayoutForm.put("MinLength", minLength);
					schLayoutForm.put("MaxLength", maxLength);
					schLayoutForm.put("Description", layDescription);
					schLayoutForm.put("Nullable", nullable);
					schLayoutForm.put("XMLData", layXMLData);
					schLayoutForm.put("Scale", scale);
					schLayoutForm.put("FixedLength", fixedlength);

					dbLayout.insert(conn, schLayoutForm);
					i++;
				}
			}
		} finally {

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Makes sure the driver set for dbtype is loaded, registers the driver class with
	 * MetadataDriverManager, and then connects. A non-null dbtype is passed on so the manager can
	 * pick the connection for that product.
	 */
	private static Connection getConnection(String dbtype, String driver, String url, String user, String pwd)
			throws java.lang.ClassNotFoundException, java.sql.SQLException {

		if (!MetadataDriverManager.hasLoad(dbtype)) {
			MetadataDriverMaintain.load(dbtype);
		}

		// register meta driver
		MetadataDriverManager.forName(driver);

		Connection con = null;

		if (dbtype == null) {
			con = MetadataDriverManager.getConnection(url, user, pwd);
		} else {
			con = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
		}
		return con;
	}

	/**
	 * Appends tables, then synonyms, then views to retTables in that order. Each map is read by
	 * callers through its "table" and "type" keys.
	 */
	private void getTables(IMetaData metaData, String catalog, String schema, List<Map<String, String>> retTables) {

		// get tables
		List<Map<String, String>> tables = metaData.getMetaTables(catalog, schema);
		List<Map<String, String>> synonyms = metaData.getMetaSynonyms(catalog, schema);

		// get views
		List<Map<String, String>> views = metaData.getMetaViews(catalog, schema);

		retTables.addAll(tables);
		retTables.addAll(synonyms);
		retTables.addAll(views);
	}

	/**
	 * Appends one attribute map per column of the table to colums. The map combines the driver's
	 * column metadata with primary-key membership and dialect-specific adjustments. The source
	 * keys follow the JDBC DatabaseMetaData.getColumns naming. Missing values are replaced by
	 * defaults, so Nullable, Scale, Description, DefaultValue and Remark are never null.
	 */
	private void getDetailColumns(IMetaData metaData, String catalog, String schema, String tablename,
			List<Map<String, Object>> colums) {

		// get column attribute detail
		List<Map<String, Object>> columnList = metaData.getMetaColumns(catalog, schema, tablename);

		// get key columns
		List<String> keyList = metaData.getPrimaryKeys(catalog, schema, tablename);

		for (Map<String, Object> column : columnList) {
			String colname = (String) column.get("COLUMN_NAME");
			String typename = (String) column.get("TYPE_NAME");
			Integer nullable = (Integer) column.get("NULLABLE");

			// Drivers return COLUMN_SIZE as either a String or an Integer. Any other type, or
			// null, leaves 0. A non-numeric string throws NumberFormatException.
			Integer columnSize = 0;
			Object objSize = column.get("COLUMN_SIZE");
			if (objSize instanceof java.lang.String) {
				columnSize = Integer.valueOf((String) objSize);
			} else if (objSize instanceof java.lang.Integer) {
				columnSize = (Integer) objSize;
			}

			Integer decimalDigits = (Integer) column.get("DECIMAL_DIGITS");
			String defaultValue = (String) column.get("COLUMN_DEF");
			String autoIncrement = (String) column.get("IS_AUTOINCREMENT");
			String remarks = (String) column.get("REMARKS");
			Integer seq = (Integer) column.get("ORDINAL_POSITION");

			// The physical type is computed from the raw values before the null defaults below are
			// applied, so decimalDigits may still be null here.
			String physical = metaData.getColumnTypeInDB(typename, columnSize, decimalDigits);

			if (nullable == null) {
				nullable = 0;
			}
			if (columnSize == null) {
				columnSize = 0;
			}
			if (decimalDigits == null) {
				decimalDigits = 0;
			}
			if (defaultValue == null) {
				defaultValue = "";
			}
			// Only the exact text "YES" becomes "1". "NO", an empty string and null all become
			// "0".
			if ("YES".equals(autoIncrement)) {
				autoIncrement = "1";
			} else {
				autoIncrement = "0";
			}
			if (remarks == null) {
				remarks = "";
			}

			String uiType = "";
			// A missing type name is stored as an empty string with UI type "1", and
			// getColumnTypeInUI is not called with it.
			if (typename == null) {
				typename = "";
				uiType = "1";
			} else {
				uiType = metaData.getColumnTypeInUI(typename);
			}

			// SQL Server: a non-zero size from getTimestampSize replaces the column size. NVARCHAR
			// and NCHAR get scale 3 instead.
			if (metaData instanceof JDBCMetaSQLServer) {

				JDBCMetaSQLServer sqlServerMeta = (JDBCMetaSQLServer) metaData;
				if (sqlServerMeta.getTimestampSize(typename) != 0) {
					columnSize = sqlServerMeta.getTimestampSize(typename);
				} else if ("NVARCHAR".equalsIgnoreCase(typename) || "NCHAR".equalsIgnoreCase(typename)) {
					decimalDigits = 3;
				}

			} else if (metaData instanceof JDBCMetaOracle) {

				JDBCMetaOracle oracleMeta = (JDBCMetaOracle) metaData;
				int numberSize = oracleMeta.getNumberSize(typename);
				// Oracle: the helper's number size is used only when the driver reported size 0.
				// If there are no positive decimal digits, the UI type becomes "A".
				if (numberSize != 0 && columnSize == 0) {
					columnSize = numberSize;
					if (decimalDigits <= 0) {
						uiType = "A";
					}
				}
				if ("VARCHAR2".equalsIgnoreCase(typename) || "CHAR".equalsIgnoreCase(typename)) {
					String char_used = oracleMeta.getCharacterType(tablename, colname);
					// With character length semantics ("C"), the physical type is rebuilt. For
					// example, VARCHAR2 with size 50 becomes "VARCHAR2(50 char)", and scale is set
					// to 3.
					if (char_used.equals("C")) {
						physical = typename + "(" + columnSize + " char)";
						decimalDigits = 3;
					}
				} else if ("NVARCHAR2".equalsIgnoreCase(typename) || "NVARCHAR".equalsIgnoreCase(typename)
						|| "NCHAR".equalsIgnoreCase(typename)) {
					decimalDigits = 3;
				}

			} else if (metaData instanceof JDBCMetaPostgreSQL) {

				// PostgreSQL reports character columns as VARCHAR or BPCHAR, and both get scale 3.
				if ("VARCHAR".equalsIgnoreCase(typename) || "BPCHAR".equalsIgnoreCase(typename)) {
					decimalDigits = 3;
				}

			} else if (metaData instanceof JDBCMetaMySql) {

				if ("VARCHAR".equalsIgnoreCase(typename) || "CHAR".equalsIgnoreCase(typename)) {
					decimalDigits = 3;
				} else if ("TINYINT(1)".equalsIgnoreCase(physical)) {
					uiType = "2";
					columnSize = 3;
				}
			}

			// Matching is by exact column name, so the case must agree with getPrimaryKeys.
			String key = keyList.contains(colname) ? "1" : "0"; // key column value

			Map<String, Object> attrRecord = new HashMap<String, Object>();
			attrRecord.put("Layoutseq", seq);
			attrRecord.put("Layoutname", colname);
			attrRecord.put("SecondName", "");
			String description = remarks;
			// The description keeps at most 255 characters while Remark keeps up to 4096. For
			// example, a 300-character remark yields a 255-character Description and the full 300
			// characters in Remark.
			if (remarks != null && remarks.length() > 255) {
				description = remarks.substring(0, 255);
			}
			attrRecord.put("Description", description); // set Comment info into
														// description
														// attribute of table
														// layout
			attrRecord.put("Layouttype", uiType);
			attrRecord.put("Dbtype", physical);
			attrRecord.put("Keycol", key);
			attrRecord.put("Nullable", nullable.toString());
			// Minlength is always 0 on import, and Maxlength carries the column size after the
			// dialect adjustments.
			attrRecord.put("Minlength", 0);
			attrRecord.put("Maxlength", columnSize);
			attrRecord.put("Scale", decimalDigits);
			// Fixed-length status is decided from the final physical type, so Oracle's rewritten
			// "(n char)" form is what gets checked.
			attrRecord.put("FixedLength", metaData.isFixedLength(physical) ? "1" : "0");
			attrRecord.put("DefaultValue", defaultValue);
			attrRecord.put("OrdinalPosition", seq);
			attrRecord.put("AutoIncrement", autoIncrement);
			// truncate remarks to at most 4096 characters
			if (remarks != null && remarks.length() > 4096) {
				remarks = remarks.substring(0, 4096);
			}
			attrRecord.put("Remark", remarks); // set Comment info into Remark
			// Column records start with empty XMLData.
			attrRecord.put("Xmldata", "");
			colums.add(attrRecord);
		}
	}
}
