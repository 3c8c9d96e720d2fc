/*
 * Stores, reads, copies, moves, removes and tests connections and their categories through the DB
 * record classes, converting between table records and the per-kind DTOs. Writes go through
 * getTypeOf and toXmlData, which read the DTO's public fields by reflection and encrypt the
 * secrets into the XMLData column. Reads go through convertToDTO, which picks the DTO class from
 * the stored type and fills it back. Lookup by uid returns decrypted secrets, while lookup by name
 * and every list mask them as empty strings. The existence checks are public methods with their
 * own connection, so one call may open several connections one after another.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.notes.driver.NotesDriver;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBConnection;
import com.lanmeren.trinity.lib.db.IDBConnectionCategory;
import com.lanmeren.trinity.lib.db.IDBConnectionRelation;
import com.lanmeren.trinity.lib.db.impl.DBConnection;
import com.lanmeren.trinity.lib.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.lib.db.impl.DBConnectionRelation;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.sap.SapConnection;
import com.lanmeren.trinity.lib.sap.SapSystem;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ConnectionCategoryDTO;
import com.lanmeren.trinity.web.model.ConnectionDTO;
import com.lanmeren.trinity.web.model.connection.AWSS3ConnectionDTO;
import com.lanmeren.trinity.web.model.connection.AzureConnectionDTO;
import com.lanmeren.trinity.web.model.connection.DatabaseConnectionDTO;
import com.lanmeren.trinity.web.model.connection.FTPConnectionDTO;
import com.lanmeren.trinity.web.model.connection.GCSConnectionDTO;
import com.lanmeren.trinity.web.model.connection.HadoopConnectionDTO;
import com.lanmeren.trinity.web.model.connection.JDBCConnectionDTO;
import com.lanmeren.trinity.web.model.connection.MailConnectionDTO;
import com.lanmeren.trinity.web.model.connection.NoSQLConnectionDTO;
import com.lanmeren.trinity.web.model.connection.NotesConnectionDTO;
import com.lanmeren.trinity.web.model.connection.OSConnectionDTO;
import com.lanmeren.trinity.web.model.connection.RFSConnectionDTO;
import com.lanmeren.trinity.web.model.connection.SapConnectionDTO;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Connections (table connection, with categories in connectioncategory and connectionrelation).
 * The kind is the one-letter connectiontype: J JDBC, D database, F FTP, O OS account, M mail,
 * S SAP, N Notes, H Hadoop, G/C/R/L/E NoSQL (MongoDB, Cassandra, OrientDB, Solr, Elasticsearch),
 * W AWS S3, Z Azure, K Google Cloud Storage, X JCS remote file service. The settings of a kind are
 * the public fields of its DTO (and the PIM fields of ConnectionDTO), stored as props of XMLData
 * under the field names; secrets arrive Base64-encoded and are stored encrypted. Each public
 * method opens its own repository connection and closes it in a finally block.
 */
@Service
public class ConnectionAPI {

	/**
	 * Insertion order matters because getTypeOf walks these entries in order. Each class stands
	 * under one letter except NoSQLConnectionDTO, which serves five, so for that class the class
	 * alone cannot give the letter. convertToDTO uses this map the other way, from letter to
	 * class.
	 */
	private static final Map<String, Class<? extends ConnectionDTO>> TYPES = new LinkedHashMap<String, Class<? extends ConnectionDTO>>();
	static {
		TYPES.put("J", JDBCConnectionDTO.class);
		TYPES.put("D", DatabaseConnectionDTO.class);
		TYPES.put("F", FTPConnectionDTO.class);
		TYPES.put("O", OSConnectionDTO.class);
		TYPES.put("M", MailConnectionDTO.class);
		TYPES.put("S", SapConnectionDTO.class);
		TYPES.put("N", NotesConnectionDTO.class);
		TYPES.put("H", HadoopConnectionDTO.class);
		for (String t : new String[] { "G", "C", "R", "L", "E" }) {
			TYPES.put(t, NoSQLConnectionDTO.class);
		}
		TYPES.put("W", AWSS3ConnectionDTO.class);
		TYPES.put("Z", AzureConnectionDTO.class);
		TYPES.put("K", GCSConnectionDTO.class);
		TYPES.put("X", RFSConnectionDTO.class);
	}

	/**
	 * Settings kept encrypted in XMLData and masked in lists.
	 */
	private static final Set<String> SECRETS = new HashSet<String>(
			Arrays.asList("password", "jdbc_password", "secretkey", "accountkey", "credentials"));

	/**
	 * ConnectionDTO fields that are columns of the connection table, not XMLData props.
	 */
	private static final Set<String> COLUMNS = new HashSet<String>(
			Arrays.asList("connectionuid", "connectionname", "connectiontype", "description"));

	/**
	 * Writes the owner's right in createConnection and drops every right on the object in
	 * removeConnection.
	 */
	@Autowired
	private IDBAccessRight dbAccessRight;

	/**
	 * Parses stored XMLData into prop maps and writes prop maps back, serving both directions of
	 * the conversion.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	public String createConnection(String userUid, ConnectionDTO conDto) throws SQLException {
		return createConnection(userUid, null, conDto);
	}

	/**
	 * Inserts the connection, links it to categoryUid when one is given, and grants the creating
	 * user the owner right. Returns the new uid.
	 */
	public String createConnection(String userUid, String categoryUid, ConnectionDTO conDto) throws SQLException {
		// The uid is made up front but is returned only once the insert and the links succeed.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			// Type and name are checked before any connection is opened for the insert.
			String type = getTypeOf(conDto);
			String connectionname = checkName(conDto.connectionname);
			// Each of these checks opens and closes its own connection. The name check compares
			// the upper-cased name, so sales and SALES clash.
			if (categoryUid != null && !isConnectionCategoryUidExisting(categoryUid))
				throw new JCSRuntimeException("Category Uid does not exist!");
			if (isConnectionNameExisting(connectionname))
				throw new JCSRuntimeException("Duplicate Connection Name!");

			Map<String, Object> record = new HashMap<String, Object>();
			record.put("ConnectionUID", newUid);
			record.put("ConnectionName", connectionname);
			record.put("Description", null == conDto.description ? "" : conDto.description);
			record.put("ConnectionType", type);
			// Called with no stored props, so every secret is encrypted from the value that was
			// sent.
			record.put("XMLData", toXmlData(conDto, null));

			// The caller's DTO is updated in place so that it reflects what was stored.
			conDto.connectionuid = newUid;
			conDto.connectionname = connectionname;
			conDto.connectiontype = type;

			conn = ConnectionUtil.getConnection();
			// An insert count below 1 stops the call before any category link or right is written.
			if (new DBConnection().insert(conn, record) < 1)
				throw new JCSRuntimeException("Create Connection fail!");

			if (categoryUid != null) {
				linkToCategory(conn, categoryUid, newUid);
			}

			// add Access Right here
			Map<String, Object> accessRecord = new HashMap<String, Object>();
			accessRecord.put("PeopleUID", userUid);
			accessRecord.put("ObjectUID", newUid);
			// Flag2 is set to 1, while Flag1 and Flag3 to Flag8 are set to 0.
			accessRecord.put("Flag1", "0");
			accessRecord.put("Flag2", "1");
			for (int i = 3; i <= 8; i++)
				accessRecord.put("Flag" + i, "0");
			dbAccessRight.insert(conn, accessRecord);
		} finally {
			// close ignores its own SQLException, so it never replaces an exception thrown in the
			// try block.
			close(conn);
		}
		return newUid;
	}

	/**
	 * Changes name, description and settings. The kind of a connection stays; a secret sent empty
	 * keeps the stored one.
	 */
	public String editConnection(String conUid, ConnectionDTO conDto) throws SQLException {
		Connection conn = null;
		try {
			// A null uid is rejected before any connection is opened.
			if (null == conUid)
				throw new JCSRuntimeException("Connection Uid can not be empty!");
			String connectionname = checkName(conDto.connectionname);
			IDBConnection dbCon = new DBConnection();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			// getRecord fills the map, and an empty map means no row has this uid.
			dbCon.getRecord(conn, conUid, record);
			if (record.isEmpty())
				throw new JCSRuntimeException("This Connection Uid does not exist!");
			String type = (String) record.get("ConnectionType");
			// The stored type column is kept as read and written back unchanged. Because of
			// isInstance, any NoSQL DTO passes for a NoSQL letter, and a stored letter missing
			// from TYPES skips the check.
			if (TYPES.get(type) != null && !TYPES.get(type).isInstance(conDto))
				throw new JCSRuntimeException("Connection type can not be changed!");
			// The duplicate check runs only when the upper-cased name differs from the stored one,
			// so saving under the same name passes.
			if (!connectionname.equals(record.get("ConnectionName")) && dbCon.isNameExisting(conn, connectionname))
				throw new JCSRuntimeException("Duplicate Connection Name!");

			record.put("ConnectionName", connectionname);
			record.put("Description", null == conDto.description ? "" : conDto.description);
			// Passing the stored props lets an empty secret keep its encrypted value. Any other
			// setting sent as null is stored as an empty string, so it is cleared.
			record.put("XMLData", toXmlData(conDto, xmlUtil.parseXMLDataToHashMap((String) record.get("XMLData"))));
			if (dbCon.update(conn, conUid, record) < 1)
				throw new JCSRuntimeException("Edit Connection fail!");
		} finally {
			close(conn);
		}
		return conUid;
	}

	public String removeConnection(String connectionUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == connectionUid)
				throw new JCSRuntimeException("Connection Uid can not be empty!");
			conn = ConnectionUtil.getConnection();
			// The delete runs first: a count of 0 means the uid is unknown and stops the call
			// before relations and rights are touched.
			if (new DBConnection().delete(conn, connectionUid) < 1)
				throw new JCSRuntimeException("This Connection Uid does not exist!");
			new DBConnectionRelation().deleteByConnectionUid(conn, connectionUid);
			dbAccessRight.deleteByObject(conn, connectionUid);
		} finally {
			close(conn);
		}
		return "Remove Connection success.";
	}

	public String moveConnection(String categoryUid, String connectionUid) throws SQLException {
		Connection conn = null;
		try {
			// All checks run before any change. moveConnection(connectionUid) then clears every
			// link of the connection, so after the new link it stands only in categoryUid.
			if (null == categoryUid)
				throw new JCSRuntimeException("Category Uid can not be empty!");
			if (!isConnectionCategoryUidExisting(categoryUid))
				throw new JCSRuntimeException("Category Uid does not exist!");
			moveConnection(connectionUid);
			// This connection is opened only after the inner call has closed its own.
			conn = ConnectionUtil.getConnection();
			linkToCategory(conn, categoryUid, connectionUid);
		} finally {
			close(conn);
		}
		return connectionUid;
	}

	/**
	 * Uses the caller's connection and leaves it open.
	 */
	private void linkToCategory(Connection conn, String categoryUid, String connectionUid) throws SQLException {
		Map<String, Object> relRecord = new HashMap<String, Object>();
		relRecord.put("ConncategoryUID", categoryUid);
		relRecord.put("ConnectionUID", connectionUid);
		new DBConnectionRelation().insert(conn, relRecord);
	}

	/**
	 * Takes the connection out of every category.
	 */
	public String moveConnection(String connectionUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == connectionUid)
				throw new JCSRuntimeException("Connection Uid can not be empty!");
			// Checked through the public helper, which uses a connection of its own before this
			// method opens one.
			if (!isConnectionUidExisting(connectionUid))
				throw new JCSRuntimeException("Connection Uid does not exist!");
			conn = ConnectionUtil.getConnection();
			new DBConnectionRelation().deleteByConnectionUid(conn, connectionUid);
		} finally {
			close(conn);
		}
		return connectionUid;
	}

	public String copyConnection(String connectionUid, ConnectionDTO conDto) throws SQLException {
		return copyConnection(null, connectionUid, conDto);
	}

	/**
	 * Copies the settings of a connection under the name (and description) of conDto. Returns the
	 * copy's uid.
	 */
	public String copyConnection(String categoryUid, String connectionUid, ConnectionDTO conDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			if (null == connectionUid)
				throw new JCSRuntimeException("Connection Uid can not be empty!");
			if (categoryUid != null && !isConnectionCategoryUidExisting(categoryUid))
				throw new JCSRuntimeException("Category Uid does not exist!");
			// The new name is checked and upper-cased before the source row is read.
			String newName = checkName(conDto.connectionname);
			if (isConnectionNameExisting(newName))
				throw new JCSRuntimeException("Duplicate Connection Name!");
			IDBConnection dbCon = new DBConnection();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			// The source row is copied whole, including its type and its XMLData with the secrets
			// still encrypted. Only the uid, name and description are replaced, so conDto's
			// settings are not used.
			dbCon.getRecord(conn, connectionUid, record);
			if (record.isEmpty())
				throw new JCSRuntimeException("Connection Uid does not exist!");
			record.put("ConnectionUID", newUid);
			record.put("ConnectionName", newName);
			record.put("Description", null == conDto.description ? "" : conDto.description);
			if (dbCon.insert(conn, record) < 1)
				throw new JCSRuntimeException("Copy Connection fail!");
			if (categoryUid != null) {
				linkToCategory(conn, categoryUid, newUid);
			}
		} finally {
			close(conn);
		}
		return newUid;
	}

	/**
	 * The connection as the DTO of its kind, secrets decrypted (callers connect with them).
	 */
	public ConnectionDTO getConnectionByConnectionUid(String connectionUid) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			new DBConnection().getRecord(conn, connectionUid, record);
			if (record.isEmpty())
				throw new JCSRuntimeException("Connection does not exist!");
			return convertToDTO(record, false);
		} finally {
			close(conn);
		}
	}

	public ConnectionDTO getConnectionByConnectionName(String connectionName) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			// The name is upper-cased to match how checkName stores it, so sales db finds SALES
			// DB; a null name is passed on as null.
			new DBConnection().getRecordByName(conn, null == connectionName ? null : connectionName.toUpperCase(), record);
			if (record.isEmpty())
				throw new JCSRuntimeException("Connection does not exist!");
			return convertToDTO(record, true);
		} finally {
			close(conn);
		}
	}

	/**
	 * The database type of a JDBC connection; "" for other kinds.
	 */
	public String getDBTypeByConnectionUid(String connectionUid) throws SQLException {
		ConnectionDTO conDto = getConnectionByConnectionUid(connectionUid);
		// Loads the whole decrypted DTO only to read jdbc_dbType, so an unknown uid throws as it
		// does in getConnectionByConnectionUid.
		return conDto instanceof JDBCConnectionDTO ? ((JDBCConnectionDTO) conDto).jdbc_dbType : "";
	}

	public List<ConnectionDTO> getConnectionsByType(String connectionType) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Rows are converted with their secrets masked, as in every list method here.
			new DBConnection().getRecordsByType(conn, connectionType, records);
			return convertToDTOs(records);
		} finally {
			close(conn);
		}
	}

	public List<ConnectionDTO> getConnectionsByCategoryUid(String categoryUid) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			new DBConnection().getRecordsByCategoryUid(conn, categoryUid, records);
			return convertToDTOs(records);
		} finally {
			close(conn);
		}
	}

	public List<ConnectionDTO> getConnectionsWithoutCategory() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> rels = new Vector<Map<String, Object>>();
			// All relation rows are read and their connection uids collected. Every connection row
			// is then read and the linked ones are removed in memory, so a connection that belongs
			// to any category is left out.
			new DBConnectionRelation().getRecords(conn, rels);
			Set<Object> linked = new HashSet<Object>();
			for (Map<String, Object> rel : rels)
				linked.add(rel.get("ConnectionUID"));
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			new DBConnection().getRecords(conn, records);
			records.removeIf(r -> linked.contains(r.get("ConnectionUID")));
			return convertToDTOs(records);
		} finally {
			close(conn);
		}
	}

	public List<ConnectionDTO> getAllConnections() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			new DBConnection().getRecords(conn, records);
			return convertToDTOs(records);
		} finally {
			close(conn);
		}
	}

	public String createCategory(ConnectionCategoryDTO categoryDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String name = categoryDto.conncategoryname;
			// Unlike connection names, category names are neither trimmed nor upper-cased: a name
			// made of blanks passes, and case counts in the duplicate check.
			if (null == name || name.length() <= 0)
				throw new JCSRuntimeException("Category Name can not be empty!");
			if (isConnectionCategoryNameExisting(name))
				throw new JCSRuntimeException("Duplicate Category Name!");
			Map<String, Object> record = new HashMap<String, Object>();
			record.put("ConncategoryUid", newUid);
			record.put("ConncategoryName", name);
			record.put("Description", null == categoryDto.description ? "" : categoryDto.description);
			// The DTO receives the new uid before the insert runs.
			categoryDto.conncategoryuid = newUid;
			conn = ConnectionUtil.getConnection();
			if (new DBConnectionCategory().insert(conn, record) < 1)
				throw new JCSRuntimeException("Create Category fail!");
		} finally {
			close(conn);
		}
		return newUid;
	}

	public String editCategory(String categoryUid, ConnectionCategoryDTO categoryDto) throws SQLException {
		Connection conn = null;
		try {
			if (null == categoryUid)
				throw new JCSRuntimeException("Category Uid can not be empty!");
			String name = categoryDto.conncategoryname;
			if (null == name || name.length() <= 0)
				throw new JCSRuntimeException("Category Name can not be empty!");
			IDBConnectionCategory dbCat = new DBConnectionCategory();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			dbCat.getRecord(conn, categoryUid, record);
			if (record.isEmpty())
				throw new JCSRuntimeException("Category Uid does not exist!");
			// The duplicate check is skipped when the name is unchanged, comparing case by case.
			if (!name.equals(record.get("ConncategoryName")) && isConnectionCategoryNameExisting(name))
				throw new JCSRuntimeException("Duplicate Category Name!");
			record.put("ConncategoryName", name);
			record.put("Description", null == categoryDto.description ? "" : categoryDto.description);
			if (dbCat.update(conn, categoryUid, record) < 1)
				throw new JCSRuntimeException("Edit Category fail!");
		} finally {
			close(conn);
		}
		return categoryUid;
	}

	/**
	 * Refused while a connection still stands in the category.
	 */
	public String removeCategory(String categoryUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == categoryUid)
				throw new JCSRuntimeException("Category Uid can not be empty!");
			IDBConnectionCategory dbCat = new DBConnectionCategory();
			conn = ConnectionUtil.getConnection();
			// The reference check comes before the delete, so a category that still has
			// connections is not deleted here. A delete count of 0 after that means the uid is
			// unknown.
			if (dbCat.isReferenceConnection(conn, categoryUid))
				throw new JCSRuntimeException("Category still has connections!");
			if (dbCat.delete(conn, categoryUid) < 1)
				throw new JCSRuntimeException("This Category Uid does not exist!");
		} finally {
			close(conn);
		}
		return "Remove Category success.";
	}

	public ConnectionCategoryDTO getCategoryByCategoryUid(String categoryUid) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			new DBConnectionCategory().getRecord(conn, categoryUid, record);
			if (record.isEmpty())
				throw new JCSRuntimeException("Category does not exist!");
			return convertToCategoryDTO(record);
		} finally {
			close(conn);
		}
	}

	public List<ConnectionCategoryDTO> getAllCategories() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			new DBConnectionCategory().getRecords(conn, records);
			List<ConnectionCategoryDTO> list = new ArrayList<ConnectionCategoryDTO>();
			for (Map<String, Object> record : records)
				list.add(convertToCategoryDTO(record));
			return list;
		} finally {
			close(conn);
		}
	}

	/**
	 * Connects with the given settings and, when schema is not blank, looks for it. Reports the
	 * outcome as text: "Test Database Connection Success" or what went wrong. A password sent null
	 * is taken from the stored connection of the same uid.
	 */
	public String testJDBCConnection(String schema, JDBCConnectionDTO jdbcDto) {
		// result starts as success and is overwritten by the first failure. No exception leaves
		// this method, because the catches turn every one into text, including the
		// JCSRuntimeException for a missing driver, URL or user.
		String result = "Test Database Connection Success";
		Connection conn = null;
		try {
			if (null == schema)
				schema = "";
			String dbtype = jdbcDto.jdbc_dbType;
			String driver = jdbcDto.jdbc_driver;
			if (null == driver)
				throw new JCSRuntimeException("JDBC Driver can not be empty!");
			String url = jdbcDto.jdbc_url;
			if (null == url)
				throw new JCSRuntimeException("URL can not be empty!");
			String user = jdbcDto.jdbc_userid;
			if (null == user)
				throw new JCSRuntimeException("User ID can not be empty!");
			// A password that was sent is Base64-decoded. A null one is read and decrypted from
			// the stored connection of jdbcDto.connectionuid, or stays null when there is no uid.
			String pwd = getSecret(jdbcDto.connectionuid, "jdbc_password", jdbcDto.jdbc_password);

			// Loading for dbtype happens only when hasLoad reports that it is missing.
			if (!MetadataDriverManager.hasLoad(dbtype))
				MetadataDriverMaintain.load(dbtype);
			MetadataDriverManager.forName(driver);
			// MSAccess connects through a Properties set with user, password and charSet big5,
			// while other types pass dbtype, URL, user and password.
			if ("MSAccess".equals(dbtype)) {
				Properties prop = new Properties();
				prop.put("charSet", "big5");
				prop.put("user", user);
				prop.put("password", pwd);
				conn = MetadataDriverManager.getConnection(url, prop);
			} else {
				conn = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
			}
			// A null connection from the driver manager is reported as a type error.
			if (conn == null)
				return "Database Type Error";
			// The schema must equal, case included, the first column of one row returned by
			// getSchemas.
			if (schema.trim().length() > 0) {
				List<String> schemaList = new ArrayList<String>();
				ResultSet rs = conn.getMetaData().getSchemas();
				while (rs.next())
					schemaList.add(rs.getString(1));
				if (!schemaList.contains(schema))
					result = "Schema Not Exist";
			}
		} catch (SQLException e) {
			// String.valueOf turns a null message into the text null, so the searches below cannot
			// fail. For example, a message containing Access denied gives Invalid User Or
			// Password, and a message with no known phrase is returned as it is.
			String errmsg = String.valueOf(e.getMessage());
			if (errmsg.indexOf("does not exist") > -1)
				result = "Target Database Does Not Exist";
			else if (errmsg.indexOf("password authentication failed") > -1 || errmsg.indexOf("Access denied") > -1)
				result = "Invalid User Or Password";
			else
				result = errmsg;
		} catch (Exception e) {
			result = e.toString();
		} finally {
			close(conn);
		}
		return result;
	}

	public String testSapConnection(SapConnectionDTO sapDto) throws SQLException {
		// Unlike the JDBC test, missing settings throw here instead of coming back as text.
		if (null == sapDto.sapSystemName)
			throw new JCSRuntimeException("systemName can not be empty!");
		if (null == sapDto.sapHostIP)
			throw new JCSRuntimeException("hostIP can not be empty!");
		if (null == sapDto.sapClient)
			throw new JCSRuntimeException("client can not be empty!");
		if (null == sapDto.sapSystemNumber)
			throw new JCSRuntimeException("sapSystemNumber can not be empty!");
		if (null == sapDto.sapCodePage)
			throw new JCSRuntimeException("codePage can not be empty!");
		if (null == sapDto.username)
			throw new JCSRuntimeException("userID can not be empty!");
		// The password follows the JDBC test's rule: a sent value is decoded, a null one is taken
		// from the stored connection, and null with no uid fails below.
		String pwd = getSecret(sapDto.connectionuid, "password", sapDto.password);
		if (null == pwd)
			throw new JCSRuntimeException("Password can not be empty!");
		SapSystem system = new SapSystem(sapDto.sapSystemName, sapDto.sapHostIP, sapDto.sapClient,
				sapDto.sapSystemNumber, "ZF", sapDto.sapCodePage, sapDto.username, pwd);
		// The test passes when building the SapConnection does not throw, and the connection is
		// closed at once.
		SapConnection connect = new SapConnection(system);
		connect.close();
		return "Test Sap Connection Success";
	}

	public String testNotesConnection(NotesConnectionDTO notesDto) throws SQLException {
		if (null == notesDto.notesServerName)
			throw new JCSRuntimeException("serverName can not be empty!");
		if (null == notesDto.notesHostIP)
			throw new JCSRuntimeException("hostIP can not be empty!");
		if (null == notesDto.notesDBName)
			throw new JCSRuntimeException("dbName can not be empty!");
		if (null == notesDto.username)
			throw new JCSRuntimeException("userID can not be empty!");
		String pwd = getSecret(notesDto.connectionuid, "password", notesDto.password);
		if (null == pwd)
			throw new JCSRuntimeException("Password can not be empty!");
		// Any failure of the connect call is rethrown wrapped in a JCSRuntimeException.
		try {
			NotesDriver.connect(notesDto.notesHostIP, notesDto.notesIor, notesDto.username, pwd,
					notesDto.notesServerName, notesDto.notesDBName);
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		return "Test Notes Connection Success";
	}

	/**
	 * Each of these four checks opens and closes a connection of its own on every call.
	 */
	public boolean isConnectionUidExisting(String uid) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return new DBConnection().isUidExisting(conn, uid);
		} finally {
			close(conn);
		}
	}

	public boolean isConnectionNameExisting(String name) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return new DBConnection().isNameExisting(conn, name);
		} finally {
			close(conn);
		}
	}

	public boolean isConnectionCategoryUidExisting(String categoryUid) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return new DBConnectionCategory().isUidExisting(conn, categoryUid);
		} finally {
			close(conn);
		}
	}

	public boolean isConnectionCategoryNameExisting(String name) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return new DBConnectionCategory().isNameExisting(conn, name);
		} finally {
			close(conn);
		}
	}

	/**
	 * Names are stored in upper case, as aliases look their targets up (ObjectAliasAPI).
	 */
	private static String checkName(String name) {
		// Only the emptiness test trims, so the stored name keeps its blanks: " ab " becomes " AB
		// ".
		if (null == name || name.trim().length() <= 0)
			throw new JCSRuntimeException("Connection Name can not be empty!");
		return name.toUpperCase();
	}

	/**
	 * The one-letter kind of a DTO. A NoSQL DTO names its kind in connectiontype.
	 */
	private static String getTypeOf(ConnectionDTO conDto) {
		// Matches the exact class, so a subclass of a listed DTO counts as unknown. A NoSQL DTO
		// also needs connectiontype to be its letter: with C it gives C, and with J or null it
		// throws.
		for (Map.Entry<String, Class<? extends ConnectionDTO>> e : TYPES.entrySet()) {
			if (e.getValue() == conDto.getClass()
					&& (conDto.getClass() != NoSQLConnectionDTO.class || e.getKey().equals(conDto.connectiontype)))
				return e.getKey();
		}
		throw new JCSRuntimeException("Unknown Connection Type!");
	}

	/**
	 * The XMLData props of a DTO. A secret that is sent empty keeps its value in old (the stored
	 * props, null on create).
	 */
	@SuppressWarnings("unchecked")
	private String toXmlData(ConnectionDTO conDto, Map<String, String> old) {
		// Map fields go in first and settings after, so a setting overwrites a map entry of the
		// same name. LinkedHashMap keeps this order in the XML.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Field field : mapFields(conDto.getClass())) {
			try {
				// Map field entries are stored as sent, never encrypted, and a null map adds
				// nothing.
				if (field.get(conDto) != null)
					map.putAll((Map<String, String>) field.get(conDto));
			} catch (IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
		}
		for (Field field : settingFields(conDto.getClass())) {
			String name = field.getName();
			String value;
			try {
				value = (String) field.get(conDto);
			} catch (IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
			// A secret sent as null or empty keeps the stored encrypted value when one exists.
			// Otherwise it is Base64-decoded and encrypted, so on create a null secret is stored
			// as the encryption of an empty string.
			if (SECRETS.contains(name)) {
				if ((null == value || value.length() == 0) && old != null && old.get(name) != null)
					value = old.get(name);
				else
					value = Crypto.getEncryptString(null == value ? "" : StrUtil.decodeBase64(value));
			}
			// A null non-secret setting is stored as an empty string.
			map.put(name, null == value ? "" : value);
		}
		return xmlUtil.parseHashMapToXMLString(map, false);
	}

	/**
	 * Map fields: each holds the props whose names start with the field's name.
	 */
	private static List<Field> mapFields(Class<?> dtoClass) {
		List<Field> fields = new ArrayList<Field>();
		// getFields returns public fields, inherited ones included. Only non-static fields
		// declared exactly as Map count, not fields of other Map types.
		for (Field field : dtoClass.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && field.getType() == Map.class)
				fields.add(field);
		}
		return fields;
	}

	private static List<Field> settingFields(Class<?> dtoClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : dtoClass.getFields()) {
			// Takes public non-static String fields other than the four table columns; their field
			// names become the prop names in XMLData.
			if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
					&& !COLUMNS.contains(field.getName()))
				fields.add(field);
		}
		return fields;
	}

	/**
	 * A secret sent by a test call (Base64), or the stored one of connectionUid when none is sent.
	 */
	private String getSecret(String connectionUid, String name, String sent) throws SQLException {
		// A sent value wins and is only decoded, never looked up.
		if (null != sent)
			return StrUtil.decodeBase64(sent);
		if (null == connectionUid)
			return null;
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Map<String, String> map = xmlUtil.parseXMLDataToHashMap(new DBConnection().getXmldata(conn, connectionUid));
			// Missing XMLData props or a missing secret give null, and a secret that is found is
			// decrypted.
			return null == map || null == map.get(name) ? null : Crypto.getDecryptString(map.get(name));
		} finally {
			close(conn);
		}
	}

	private ConnectionDTO convertToDTO(Map<String, Object> record, boolean bMask) {
		String type = (String) record.get("ConnectionType");
		// A type missing from TYPES falls back to the base ConnectionDTO, which gets only its own
		// public fields.
		Class<? extends ConnectionDTO> dtoClass = TYPES.containsKey(type) ? TYPES.get(type) : ConnectionDTO.class;
		ConnectionDTO conDto;
		try {
			// The DTO class needs an accessible no-arg constructor, and reflection failures come
			// out as JCSRuntimeException.
			conDto = dtoClass.getDeclaredConstructor().newInstance();
			Map<String, String> map = xmlUtil.parseXMLDataToHashMap((String) record.get("XMLData"));
			if (null != map) {
				for (Field field : settingFields(dtoClass)) {
					String value = map.get(field.getName());
					// Masked secrets become empty strings and the others are decrypted; an absent
					// secret stays null either way.
					if (SECRETS.contains(field.getName()) && value != null)
						value = bMask ? "" : Crypto.getDecryptString(value);
					field.set(conDto, value);
				}
				for (Field field : mapFields(dtoClass)) {
					Map<String, String> props = new HashMap<String, String>();
					for (Map.Entry<String, String> e : map.entrySet()) {
						// This is a prefix match: a map field named extra would collect both
						// extra1 and extraPath, including props that are settings.
						if (e.getKey().startsWith(field.getName()))
							props.put(e.getKey(), e.getValue());
					}
					field.set(conDto, props);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new JCSRuntimeException(e);
		}
		// Column values are set last, taken from the row rather than from XMLData.
		conDto.connectionuid = (String) record.get("ConnectionUID");
		conDto.connectionname = (String) record.get("ConnectionName");
		conDto.description = (String) record.get("Description");
		conDto.connectiontype = type;
		return conDto;
	}

	private List<ConnectionDTO> convertToDTOs(List<Map<String, Object>> records) {
		List<ConnectionDTO> list = new ArrayList<ConnectionDTO>();
		// List results always have their secrets masked.
		for (Map<String, Object> record : records)
			list.add(convertToDTO(record, true));
		return list;
	}

	private static ConnectionCategoryDTO convertToCategoryDTO(Map<String, Object> record) {
		ConnectionCategoryDTO categoryDto = new ConnectionCategoryDTO();
		categoryDto.conncategoryuid = (String) record.get("ConncategoryUid");
		categoryDto.conncategoryname = (String) record.get("ConncategoryName");
		categoryDto.description = (String) record.get("Description");
		return categoryDto;
	}

	/**
	 * Ignores close failures so that cleanup never hides the outcome of the caller's try block.
	 */
	private static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}
}
