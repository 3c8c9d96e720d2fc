/*
 * Stores, edits, deletes and reads metadata database records, and tests whether their connection
 * settings can reach the target system. Each public method opens its own connection through
 * ConnectionUtil and closes it when done. A record is a map keyed by column name. Its connection
 * settings live in one XML string: parseDatabaseToXmlData builds it when saving and convertToDBDTO
 * reads it back. Passwords arrive Base64-encoded, are stored through Crypto, and are blanked on
 * every public read. When a test call gives no password, the stored one is reused only if the
 * target settings still match the saved ones.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.notes.driver.NotesDriver;
import com.lanmeren.trinity.lib.db.IDBMetaDatabase;
import com.lanmeren.trinity.lib.db.IDBMetaLookupTable;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.IDBMetaTableTxdate;
import com.lanmeren.trinity.lib.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.lib.db.impl.DBMetaLookupTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableTxdate;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.sap.SapConnection;
import com.lanmeren.trinity.lib.sap.SapSystem;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataDatabaseDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Spring service with no per-request state. Its only field is the XML helper, which the save and
 * read paths share.
 */
@Service
public class MetadataDatabaseAPI {

	/**
	 * Turns the flat string map of connection settings into the stored XML text and back again.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	
	/**
	 * Rejects a null name or type, then builds the XML with isAdd true, so a missing password is
	 * stored as an encrypted empty string instead of being looked up. Writes the new uid and the
	 * upper-cased name back into the caller's DTO and returns the uid.
	 */
	public String createDatabase(MetadataDatabaseDTO metadbDto) throws SQLException {
		// The uid is drawn before validation, so a rejected request simply discards it.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String metadatabasename = metadbDto.metadatabasename;
			if (null == metadatabasename) {
				throw new JCSRuntimeException("Database Name can not be empty!");
			}
			// Names are stored upper-cased, and getDatabasesByDBName upper-cases its argument too,
			// so a record created as "sales" is found as "SALES".
			metadatabasename = metadatabasename.toUpperCase();
			String databasetype = metadbDto.databasetype;
			if (null == databasetype) {
				throw new JCSRuntimeException("Database Type can not be empty!");
			}			
			String description = metadbDto.description;
			if (null == description) {
				description = "";
			}

			// The XML is built before any connection is opened. For type "File" it is the empty
			// string.
			String xmlData = parseDatabaseToXmlData(databasetype, metadbDto, true);
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbRecord.put("MetaDatabaseUID", newUid);
			dbRecord.put("MetaDatabaseName", metadatabasename);
			dbRecord.put("Description", description);
			dbRecord.put("DatabaseType", databasetype);
			dbRecord.put("XMLData", xmlData);
			metadbDto.metadatabaseuid = newUid;
			metadbDto.metadatabasename = metadatabasename;

			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			conn = ConnectionUtil.getConnection();
			int retCon = dbDatabase.insert(conn, dbRecord);
			// An insert that reports fewer than one affected row counts as a failure, even though
			// no SQLException was raised.
			if (retCon < 1) {
				throw new JCSRuntimeException("Create Database fail!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
		return newUid;
	}

	/**
	 * The database type cannot be changed here. It is read from the stored record, and only the
	 * name, description and XML settings are replaced.
	 */
	public String editDatabase(String dbUid, MetadataDatabaseDTO metadbDto) throws SQLException {
		Connection conn = null;
		try {
			if (null == dbUid) {
				throw new JCSRuntimeException("Database Uid can not be empty!");
			}

			String metadatabasename = metadbDto.metadatabasename;
			if (null == metadatabasename) {
				throw new JCSRuntimeException("Database Name can not be empty!");
			}
			metadatabasename = metadatabasename.toUpperCase();
			String description = metadbDto.description;
			if (null == description) {
				description = "";
			}

			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> dbRecord = new HashMap<String, Object>();
			// The loaded record keeps every stored column. Only three keys are overwritten below,
			// so the update writes the other columns back unchanged.
			dbDatabase.getRecord(conn, dbUid, dbRecord);

			String databasetype = (String) dbRecord.get("DatabaseType");

			// Set before parsing because, with isAdd false, an empty password makes
			// parseDatabaseToXmlData fetch the stored password by this uid.
			metadbDto.metadatabaseuid = dbUid;
			String xmlData = parseDatabaseToXmlData(databasetype, metadbDto, false);
			dbRecord.put("MetaDatabaseName", metadatabasename);
			dbRecord.put("Description", description);
			dbRecord.put("XMLData", xmlData);
			metadbDto.metadatabasename = metadatabasename;

			// A result below one means no row had this uid, so it is reported as a missing
			// database.
			int ret = dbDatabase.update(conn, dbUid, dbRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("This Database Uid does not exist!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
		return dbUid;
	}

	/**
	 * Deletes everything tied to one database, using a single connection. For each of its tables,
	 * the txdate rows, layout history and layouts go first and then the table row itself. After
	 * that come the lookup tables and finally the database row. Because the database row is
	 * deleted last, an unknown uid is only reported after the dependent deletes have already run.
	 */
	public String removeDatabase(String dbUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == dbUid) {
				throw new JCSRuntimeException("Database Uid can not be empty!");
			}

			IDBMetaTable dbTable = new DBMetaTable();			
			IDBMetaTableTxdate dbTxdate = new DBMetaTableTxdate();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBMetaTableLayoutHistory dbHistory = new DBMetaTableLayoutHistory();
			IDBMetaLookupTable dbLookup = new DBMetaLookupTable();
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();	


			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> tableRecords = new Vector<Map<String, Object>>();
			dbTable.getRecordsByDB(conn, dbUid, tableRecords);
			String tableUid;

			// History and layout are deleted before their table, so no layout rows remain that
			// point at a table that is gone.
			for (Map<String, Object> tableRecord : tableRecords) {
				tableUid = (String) tableRecord.get("MetaTableUID");

				dbTxdate.delete(conn, tableUid);

				dbHistory.deleteByTableUid(conn, tableUid);

				dbLayout.deleteByTableUid(conn, tableUid);

				dbTable.delete(conn, tableUid);
			}

			dbLookup.deleteByDBUid(conn, dbUid);

			int ret = dbDatabase.delete(conn, dbUid);
			if (ret < 1) {
				throw new JCSRuntimeException("This Database Uid does not exist!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
		return "Remove Metadata Database success.";
	}

	/**
	 * Returns the record with its password masked to "", and throws when no row matches the uid.
	 */
	public MetadataDatabaseDTO getDatabaseByDBUid(String dbUid) throws SQLException {
		MetadataDatabaseDTO dbDto = new MetadataDatabaseDTO();
		Connection conn = null;
		try {
			if (null == dbUid) {
				throw new JCSRuntimeException("Database Uid can not be empty!");
			}

			IDBMetaDatabase dbDB = new DBMetaDatabase();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> record = new HashMap<String, Object>();
			dbDB.getRecord(conn, dbUid, record);

			if (record.size() > 0) {
				dbDto = convertToDBDTO(record);
			} else {
				throw new JCSRuntimeException("Database does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
		return dbDto;
	}

	/**
	 * Several databases can share a name, so every match is converted, each with a masked
	 * password.
	 */
	public List<MetadataDatabaseDTO> getDatabasesByDBName(String dbName) throws SQLException {
		List<MetadataDatabaseDTO> dbsDto = new ArrayList<MetadataDatabaseDTO>();
		Connection conn = null;
		try {
			if (null == dbName) {
				throw new JCSRuntimeException("Database Name can not be empty!");
			}

			IDBMetaDatabase dbDB = new DBMetaDatabase();
			conn = ConnectionUtil.getConnection();

			dbName = dbName.toUpperCase();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbDB.getRecordsByName(conn, dbName, records);

			for (Map<String, Object> record : records) {
				dbsDto.add(convertToDBDTO(record));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
		return dbsDto;
	}

	/**
	 * Lists every record, with passwords masked in the same way as the single lookups.
	 */
	public List<MetadataDatabaseDTO> getAllDatabases() throws SQLException {
		List<MetadataDatabaseDTO> dbsDto = new ArrayList<MetadataDatabaseDTO>();
		Connection conn = null;
		try {

			IDBMetaDatabase dbDB = new DBMetaDatabase();
			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbDB.getRecords(conn, records);

			for (Map<String, Object> record : records) {
				dbsDto.add(convertToDBDTO(record));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
		return dbsDto;
	}

	/**
	 * Dispatches on the exact, case-sensitive type string. "File" is refused, "SAP" and "Notes"
	 * have their own tests, and every other type is tested as JDBC.
	 */
	public String testConnection(MetadataDatabaseDTO dbDto) throws SQLException {		
		String dbtype = dbDto.databasetype;
		if (null == dbtype) {
			throw new JCSRuntimeException("Database Type can not be empty!");
		}
		if(dbtype.equals("File")) {
			throw new JCSRuntimeException("Database Type = File can not be tested!");
		}
		
		String result="";
		if (dbtype.equals("SAP")) {
			result = testSapConnection(dbDto);
		} else if (dbtype.equals("Notes")) {
			result = testNotesConnection(dbDto);
		} else {
			result = testJDBCConnection(dbDto);			
		}	
		
		return result;
	}


	/**
	 * Errors from the connection attempt come back as the result text instead of being thrown. The
	 * text is the success message only when the connection opens and the schema check passes.
	 */
	public String testJDBCConnection(MetadataDatabaseDTO dbDto) {

		String result = "Test Database Connection Success";
		Connection conn = null;
		try {

			String schema = dbDto.schema;
			if (null == schema) {
				schema = "";
			}
			String dbtype = dbDto.databasetype;
			String driver = dbDto.driverclass;
			if (null == driver) {
				throw new JCSRuntimeException("JDBC Driver can not be empty!");
			}
			
			// With no password given, the stored one is used only if the record exists and the
			// target settings match; otherwise the test uses "". A supplied password is
			// Base64-decoded first.
			String pwd = dbDto.password;
			if (null == pwd) {
				if (isExist(dbDto.metadatabaseuid)) {
					pwd = getSecretForTarget(dbDto);
				}
				if (null == pwd) {
					pwd = "";
				}
			} else {
				pwd = StrUtil.decodeBase64(pwd);
			}

			String url = dbDto.url;
			if (null == url) {
				throw new JCSRuntimeException("URL can not be empty!");
			}

			String user = dbDto.username;
			if (null == user) {
				throw new JCSRuntimeException("User ID can not be empty!");
			}

			// The driver set for this type is loaded once, then the named driver class is loaded
			// before connecting.
			if (!MetadataDriverManager.hasLoad(dbtype)) {
				MetadataDriverMaintain.load(dbtype);
			}

			MetadataDriverManager.forName(driver);

			// testConnection never passes a null type, but a direct call can, and then only url,
			// user and password are given.
			if (dbtype == null) {
				conn = MetadataDriverManager.getConnection(url, user, pwd);
			} else {
				// MSAccess connects with a Properties object that sets the charSet to big5 along
				// with the credentials.
				if ("MSAccess".equals(dbtype)) {
					Properties prop = new Properties();
					prop.put("charSet", "big5");
					prop.put("user", user);
					prop.put("password", pwd);
					conn = MetadataDriverManager.getConnection(url, prop);
				} else {
					conn = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
				}
			}

			// Lists the server's schemas. An empty or blank schema always passes. Otherwise an
			// exact, case-sensitive match is needed: schema "hr" against a listed "HR" yields
			// "Schema Not Exist".
			if (conn != null) {
				ResultSet rs = conn.getMetaData().getSchemas();

				List<String> schemaList = new ArrayList<String>();
				while (rs.next()) {
					schemaList.add(rs.getString(1));
				}

				if (schema.trim().length() == 0 || schemaList.contains(schema)) {
				} else {
					result = "Schema Not Exist";
				}
			} else {
				result = "Database Type Error";
			}

		} catch (SQLException e) {
			String errmsg = e.getMessage();
			if (errmsg.indexOf("does not exist") > -1) {
				result = "Target Database Does Not Exist";
			} else if (errmsg.indexOf("password authentication failed") > -1) {
				result = "Invalid User Or Password";
			} else {
				result = errmsg;
			}
		} catch (ClassNotFoundException e) {
			String errmsg = e.toString();
			result = errmsg;

		} catch (Exception e) {
			String errmsg = e.toString();
			result = errmsg;
		} finally {

			if (conn != null) {
				try {
					conn.close();

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return result;

	}

	/**
	 * Every SAP field and the user id are required. Unlike the JDBC test, a missing password
	 * throws, unless the record exists and its saved target matches. The initial fail text is
	 * never returned: the method either returns success after the connection is built and closed,
	 * or throws.
	 */
	public String testSapConnection(MetadataDatabaseDTO dbDto) throws SQLException {
		String result = "Test Sap Connection fail";

		String systemName = dbDto.sapSystemName;
		if (null == systemName) {
			throw new JCSRuntimeException("systemName can not be empty!");
		}

		String hostIP = dbDto.sapHostIP;
		if (null == hostIP) {
			throw new JCSRuntimeException("hostIP can not be empty!");
		}

		String client = dbDto.sapClient;
		if (null == client) {
			throw new JCSRuntimeException("client can not be empty!");
		}

		String systemNumber = dbDto.sapSystemNumber;
		if (null == systemNumber) {
			throw new JCSRuntimeException("sapSystemNumber can not be empty!");
		}

		String codePage = dbDto.sapCodePage;
		if (null == codePage) {
			throw new JCSRuntimeException("codePage can not be empty!");
		}

		String userID = dbDto.username;
		if (null == userID) {
			throw new JCSRuntimeException("userID can not be empty!");
		}

		// getSecretForTarget returns null when the target changed, so editing the host without
		// retyping the password ends in "Password can not be empty!".
		String pwd = dbDto.password;
		if (null == pwd) {
			if (!isExist(dbDto.metadatabaseuid)) {
				throw new JCSRuntimeException("Password can not be empty!");
			} else {
				pwd = getSecretForTarget(dbDto);
				if (pwd == null) {
					throw new JCSRuntimeException("Password can not be empty!");
				}
			}
		} else {
			pwd = StrUtil.decodeBase64(pwd);
		}

		SapSystem system = new SapSystem(systemName, hostIP, client, systemNumber, "ZF", codePage, userID, pwd);

		SapConnection connect = new SapConnection(system);
		if (connect != null) {
			connect.close();
		}
		result = "Test Sap Connection Success";

		return result;

	}

	/**
	 * Needs the same kind of complete input as the SAP test. Any exception from
	 * NotesDriver.connect is wrapped in JCSRuntimeException, so the caller gets an exception
	 * instead of a failure string.
	 */
	public String testNotesConnection(MetadataDatabaseDTO dbDto) throws SQLException {
		String result = "Test Notes Connection fail";

		String serverName = dbDto.notesServerName;
		if (null == serverName) {
			throw new JCSRuntimeException("serverName can not be empty!");
		}

		String hostIP = dbDto.notesHostIP;
		if (null == hostIP) {
			throw new JCSRuntimeException("hostIP can not be empty!");
		}

		String dbName = dbDto.notesDBName;
		if (null == dbName) {
			throw new JCSRuntimeException("dbName can not be empty!");
		}

		String notesIor = dbDto.notesIor;
		if (null == notesIor) {
			throw new JCSRuntimeException("notesIor can not be empty!");
		}

		String userID = dbDto.username;
		if (null == userID) {
			throw new JCSRuntimeException("userID can not be empty!");
		}

		String pwd = dbDto.password;
		if (null == pwd) {
			if (!isExist(dbDto.metadatabaseuid)) {
				throw new JCSRuntimeException("Password can not be empty!");
			} else {
				pwd = getSecretForTarget(dbDto);
				if (pwd == null) {
					throw new JCSRuntimeException("Password can not be empty!");
				}
			}
		} else {
			pwd = StrUtil.decodeBase64(pwd);
		}

		try {
			NotesDriver.connect(hostIP, notesIor, userID, pwd, serverName, dbName);
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}

		result = "Test Notes Connection Success";

		return result;
	}

	/**
	 * Copies the four column values, then every setting from the parsed XML. If the parser returns
	 * null, only the columns are set. With bMask true the password is always "". With it false the
	 * stored value is decrypted. The "catalog" key fills the schema field.
	 */
	private MetadataDatabaseDTO convertToDBDTO(Map<String, Object> record, boolean bMask) throws SQLException {
		MetadataDatabaseDTO dbDto = new MetadataDatabaseDTO();
		dbDto.metadatabaseuid = (String) record.get("MetaDatabaseUID");
		dbDto.metadatabasename = (String) record.get("MetaDatabaseName");
		dbDto.description = (String) record.get("Description");
		dbDto.databasetype = (String) record.get("DatabaseType");

		String xmldata = (String) record.get("XMLData");
		Map<String, String> map = xmlUtil.parseXMLDataToHashMap(xmldata);
		if (null != map) {
			dbDto.username = map.get("username");
			dbDto.password = bMask?"":Crypto.getDecryptString(map.get("password"));
			dbDto.driverclass = map.get("driverclass");
			dbDto.schema = map.get("catalog");			
			dbDto.url = map.get("url");
			dbDto.SAPLANGUAGE = map.get("SAPLANGUAGE");
			dbDto.sapSystemNumber = map.get("sapSystemNumber");
			dbDto.sapSystemName = map.get("sapSystemName");
			dbDto.sapClient = map.get("sapClient");
			dbDto.sapHostIP = map.get("sapHostIP");
			dbDto.sapCodePage = map.get("sapCodePage");
			dbDto.notesIor = map.get("notesIor");
			dbDto.notesDBName = map.get("notesDBName");
			dbDto.notesHostIP = map.get("notesHostIP");
			dbDto.notesServerName = map.get("notesServerName");			
			dbDto.productName = map.get("productName");
			dbDto.hadoopName = map.get("hadoopName");
			dbDto.hbaseHost = map.get("hbaseHost");
			dbDto.hbasePort = map.get("hbasePort");
		}
		return dbDto;
	}

	/**
	 * Every public read uses this masked form. Only getSecret and getSecretForTarget ask for the
	 * decrypted password.
	 */
	private MetadataDatabaseDTO convertToDBDTO(Map<String, Object> record) throws SQLException {
		return convertToDBDTO(record, true);
	}

	/**
	 * Builds the XML settings map for saving. A supplied password is Base64-decoded and then
	 * encrypted. An empty one becomes an encrypted "" when adding, or the stored password
	 * re-encrypted when editing. The password is worked out before the File check, so an edit of
	 * an unknown uid with no password throws from getSecret even for File.
	 */
	public String parseDatabaseToXmlData(String databasetype, MetadataDatabaseDTO metadbDto, boolean isAdd)
			throws SQLException {
		Map<String, String> map = new HashMap<String, String>();

		String username = metadbDto.username;		
		if (null == username) {
			username = "";
		}

		String secret = metadbDto.password;
		if (null == secret || secret.length()==0) {
			secret = Crypto.getEncryptString(isAdd ? "" : getSecret(metadbDto.metadatabaseuid));
		} else {
			secret = Crypto.getEncryptString(StrUtil.decodeBase64(secret));
		}

		// File databases keep no connection settings
		if(databasetype.equals("File")) {
			return "";
		} 
		
		String driverclass = metadbDto.driverclass;
		if (null == driverclass) {		      
			driverclass = "";
		}
		String schema = metadbDto.schema;
		if (null == schema) {
			schema = "";
		}			
		String url = metadbDto.url;
		if (null == url) {
			url = "";
		}		
		// Notes and SAP targets keep no JDBC driver, schema or url.
		if(databasetype.equals("File") || databasetype.equals("Notes") || databasetype.equals("SAP")) {
			driverclass = "";
			schema = "";
			url = "";
		}
		
		String SAPLANGUAGE = metadbDto.SAPLANGUAGE;
		if (null == SAPLANGUAGE) {
			SAPLANGUAGE = "";
		}			
		String sapSystemNumber = metadbDto.sapSystemNumber;
		if (null == sapSystemNumber) {
			sapSystemNumber = "";
		}			
		String sapSystemName = metadbDto.sapSystemName;
		if (null == sapSystemName) {
			sapSystemName = "";
		}			
		String sapClient = metadbDto.sapClient;
		if (null == sapClient) {
			sapClient = "";
		}			
		String sapHostIP = metadbDto.sapHostIP;
		if (null == sapHostIP) {
			sapHostIP = "";
		}			
		String sapCodePage = metadbDto.sapCodePage;
		if (null == sapCodePage) {
			sapCodePage = "";
		}
		// Each family's fields are blanked for other types, so every key is always written. For
		// example, a JDBC type sent with sapClient "100" still stores sapClient as "".
		if(!databasetype.equals("SAP")) {
			SAPLANGUAGE = "";
			sapSystemNumber = "";			
			sapSystemName = "";
			sapClient = "";
			sapHostIP = "";
			sapCodePage = "";
		}
		
		String notesIor = metadbDto.notesIor;
		if (null == notesIor) {
			notesIor = "";
		}			
		String notesDBName = metadbDto.notesDBName;
		if (null == notesDBName) {
			notesDBName = "";
		}			
		String notesHostIP = metadbDto.notesHostIP;
		if (null == notesHostIP) {
			notesHostIP = "";
		}			
		String notesServerName = metadbDto.notesServerName;
		if (null == notesServerName) {
			notesServerName = "";
		}
		if(!databasetype.equals("Notes")) {
			notesIor = "";
			notesDBName = "";
			notesHostIP = "";
			notesServerName = "";
		}

		map.put("username", username);
		map.put("password", secret);
		map.put("driverclass", driverclass);
		map.put("catalog", schema);		
		map.put("url", url);
		map.put("SAPLANGUAGE", SAPLANGUAGE);
		map.put("sapSystemNumber", sapSystemNumber);
		map.put("sapSystemName", sapSystemName);
		map.put("sapClient", sapClient);
		map.put("sapHostIP", sapHostIP);
		map.put("sapCodePage", sapCodePage);
		map.put("notesIor", notesIor);
		map.put("notesDBName", notesDBName);
		map.put("notesHostIP", notesHostIP);
		map.put("notesServerName", notesServerName);
		// productName always mirrors the database type, and the three Hadoop/HBase keys are always
		// stored empty.
		map.put("productName", databasetype);
		map.put("hadoopName", "");
		map.put("hbaseHost", "");
		map.put("hbasePort", "");

		return xmlUtil.parseHashMapToXMLString(map, false);
	}
	
	/**
	 * Opens its own connection and treats any filled field in the loaded record as proof that the
	 * uid exists.
	 */
	private boolean isExist(String dbUid) throws SQLException {
		try (				
				Connection con = ConnectionUtil.getConnection();) {		
			IDBMetaDatabase dbDB = new DBMetaDatabase();			

			Map<String, Object> record = new HashMap<String, Object>();
			dbDB.getRecord(con, dbUid, record);
			
			return (record.size() > 0);
		}
	}
	
	/**
	 * Returns the decrypted stored password only when the DTO still points at the saved target, so
	 * a stored password is sent only to the system it was saved for. Returns null when the target
	 * differs, and throws when the record is missing.
	 */
	private String getSecretForTarget(MetadataDatabaseDTO dbDto) throws SQLException {
		try (Connection con = ConnectionUtil.getConnection();) {
			IDBMetaDatabase dbDB = new DBMetaDatabase();
			Map<String, Object> record = new HashMap<String, Object>();
			dbDB.getRecord(con, dbDto.metadatabaseuid, record);
			if (record.size() > 0) {
				MetadataDatabaseDTO stored = convertToDBDTO(record, false);
				return isSameTarget(stored, dbDto) ? stored.password : null;
			} else {
				throw new JCSRuntimeException("Database does not exist!");
			}
		}
	}

	/**
	 * Types must match first. SAP compares host, system number, client and system name (the code
	 * page is not compared). Notes compares host, IOR, server and database name. Every other type
	 * compares url and driver class, so changing only the url makes this false.
	 */
	private boolean isSameTarget(MetadataDatabaseDTO stored, MetadataDatabaseDTO dbDto) {
		if (!sameValue(stored.databasetype, dbDto.databasetype)) {
			return false;
		}
		if ("SAP".equals(dbDto.databasetype)) {
			return sameValue(stored.sapHostIP, dbDto.sapHostIP)
					&& sameValue(stored.sapSystemNumber, dbDto.sapSystemNumber)
					&& sameValue(stored.sapClient, dbDto.sapClient)
					&& sameValue(stored.sapSystemName, dbDto.sapSystemName);
		}
		if ("Notes".equals(dbDto.databasetype)) {
			return sameValue(stored.notesHostIP, dbDto.notesHostIP)
					&& sameValue(stored.notesIor, dbDto.notesIor)
					&& sameValue(stored.notesServerName, dbDto.notesServerName)
					&& sameValue(stored.notesDBName, dbDto.notesDBName);
		}
		return sameValue(stored.url, dbDto.url) && sameValue(stored.driverclass, dbDto.driverclass);
	}

	/**
	 * Treats null and "" as equal, so a stored null schema matches a submitted empty one, while
	 * "a" and "A" differ.
	 */
	private boolean sameValue(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	/**
	 * Gives the decrypted stored password for an existing uid and throws "Database does not
	 * exist!" otherwise; parseDatabaseToXmlData relies on it during edits.
	 */
	private String getSecret(String dbUid) throws SQLException {
		try(				
				Connection con = ConnectionUtil.getConnection();) {		
			IDBMetaDatabase dbDB = new DBMetaDatabase();			

			Map<String, Object> record = new HashMap<String, Object>();
			dbDB.getRecord(con, dbUid, record);
			if (record.size() > 0) {
				MetadataDatabaseDTO dbDto = convertToDBDTO(record, false);
				return  dbDto.password;
			} else {
				throw new JCSRuntimeException("Database does not exist!");
			}
		}
	}
}
