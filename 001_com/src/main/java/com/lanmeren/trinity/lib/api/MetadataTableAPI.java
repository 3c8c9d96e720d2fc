/*
 * Manages metadata-table definitions for registered databases. It lists remote tables, Notes forms
 * or views that are not yet imported, and imports them. It creates, edits and removes table
 * definitions with their column layouts, reads them back as DTOs, and compares local layouts with
 * the live remote ones. Each public method validates its input, throws JCSRuntimeException on bad
 * input, opens its own connection through ConnectionUtil and closes it in a finally block that
 * ignores close errors. Work that depends on the database type goes to the SAP, Notes or generic
 * table service. The diff methods call the layout readers, each of which opens its own connection,
 * so one diff can hold several connections at once.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaDatabase;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.IDBMetaTableTxdate;
import com.lanmeren.trinity.lib.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableTxdate;
import com.lanmeren.trinity.lib.metadata.MetaDataNotesService;
import com.lanmeren.trinity.lib.metadata.MetaDataSapService;
import com.lanmeren.trinity.lib.metadata.MetaDataTableService;
import com.lanmeren.trinity.lib.metadata.MetaDataTools;
import com.lanmeren.trinity.lib.metaman.IMetaData;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.LayoutUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataTableDTO;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;
import com.lanmeren.trinity.web.model.RemoteTableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class MetadataTableAPI {
	/**
	 * The helper services and the XML utility are built with new when the API object is created,
	 * not injected, and every method of this instance shares them.
	 */
	private MetaDataTableService tableService = new MetaDataTableService();
	private MetaDataSapService sapService = new MetaDataSapService();
	private MetaDataNotesService notesService = new MetaDataNotesService();
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	/**
	 * Returns the remote tables of one registered database that have no metadata record yet. For
	 * SAP databases the table list comes from the SAP settings in the database's XMLData, and
	 * sapService applies the prefix. For all other types, tableService reads the remote catalogue;
	 * names starting with "$" are dropped and the prefix is applied here. ignoreCase only affects
	 * that non-SAP path. A null dbUid, or a uid with no row, raises JCSRuntimeException.
	 */
	public List<RemoteTableDTO> listRemoteTables(String dbUid, String prefix, Boolean ignoreCase) throws SQLException {
		List<RemoteTableDTO> remotesDto = new ArrayList<RemoteTableDTO>();
		Connection conn = null;
		try {
			// The argument checks run inside the try while conn is still null, so the finally
			// block has nothing to close when they throw.
			if (null == dbUid)
				throw new JCSRuntimeException("Database Uid can not be empty!");
			// A null prefix becomes the empty string, and indexOf("") is 0 for every name, so no
			// remote table is filtered out.
			if (null == prefix)
				prefix = "";
			if (null == ignoreCase)
				ignoreCase = false;

			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
	
			// The connection is opened only after the cheap argument checks, and the finally block
			// below closes it whatever happens.
			conn = ConnectionUtil.getConnection();
			if (!dbDatabase.isUidExisting(conn, dbUid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			// getRecord fills the passed map rather than returning one, so an empty map after the
			// call means no row was found. This repeats the existence check against the row
			// actually read.
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			// The DatabaseType value "SAP" selects the SAP branch; any other value uses the
			// generic tableService path.
			String type = (String) dbRecord.get("DatabaseType");
			if (type.equals("SAP")) {
				String sapXmlData = (String) dbRecord.get("XMLData");
				// The prefix is handed to sapService here, so the SAP branch has no prefix loop of
				// its own. The third argument is passed as false.
				List<Map<String, Object>> tableList = sapService.getTableList(sapXmlData, prefix, false);
				// Each entry is built with the four keys that convertRemoteTableToDTO reads. SAP
				// entries are always typed "T" and mapped to "Table".
				List<Map<String, String>> remote_list = new ArrayList<Map<String, String>>();
				for (Map<String, Object> map : tableList) {
					Map<String, String> remoteMap = new HashMap<String, String>();
					remoteMap.put("metaDbUID", dbUid);
					remoteMap.put("metaSchName", String.valueOf(map.get("TABNAME")));
					remoteMap.put("metSchType", "T");
					remoteMap.put("metSchTypeMapping", "Table");
					remote_list.add(remoteMap);
				}
				// getRecordsByDB fills the vector with the metadata rows already stored for this
				// database. getAllImportedTables turns them into maps keyed by metaSchName so they
				// can be compared with the remote list.
				Vector<Map<String, Object>> tableRecords = new Vector<Map<String, Object>>();
				dbTable.getRecordsByDB(conn, dbUid, tableRecords);
				List<Map<String, String>> import_list = tableService.getAllImportedTables(type, tableRecords);
	
				for (Map<String, String> import_index : import_list) {
					String importObjName = import_index.get("metaSchName");
					// Walking backwards lets remove(i) run without shifting entries that are still
					// to be visited, and every copy of a matching name is removed. Example: remote
					// [A, B, A] with imported [A] removes index 2, keeps index 1, removes index 0,
					// and leaves [B].
					for (int i = remote_list.size() - 1; i >= 0; i--) {
						String remoteObjName = remote_list.get(i).get("metaSchName");
						if (importObjName.equals(remoteObjName)) {
							remote_list.remove(i);
						}
					}
				}
				for (Map<String, String> remote : remote_list)
					remotesDto.add(convertRemoteTableToDTO(remote));
			} else {
				// For non-SAP databases, tableService reads the remote object list from the
				// connection details in dbRecord. The imported names are then subtracted in the
				// same way as in the SAP branch.
				List<Map<String, String>> remote_list = tableService.getAllRemoteTables(dbRecord);
				Vector<Map<String, Object>> tableRecords = new Vector<Map<String, Object>>();
				dbTable.getRecordsByDB(conn, dbUid, tableRecords);
				List<Map<String, String>> imported_list = tableService.getAllImportedTables(type, tableRecords);
	
				for (Map<String, String> imported_index : imported_list) {
					String importedObjName = imported_index.get("metaSchName");
					for (int i = remote_list.size() - 1; i >= 0; i--) {
						String remoteObjName = remote_list.get(i).get("metaSchName");
						if (importedObjName.equals(remoteObjName)) {
							remote_list.remove(i);
						}
					}
				}
				// Remote objects whose names begin with "$" are excluded, so a name such as "$LOG"
				// never reaches the caller.
				for (int i = remote_list.size() - 1; i >= 0; i--) {
					if (remote_list.get(i).get("metaSchName").startsWith("$"))
						remote_list.remove(i);
				}
				for (int i = remote_list.size() - 1; i >= 0; i--) {
					String metaSchName = remote_list.get(i).get("metaSchName");
					// With ignoreCase both the name and the prefix are upper-cased. Upper-casing
					// the prefix again on later passes has no further effect. Example: prefix
					// "ord" and name "Orders" give "ORDERS".indexOf("ORD") == 0, so the entry is
					// kept. Without ignoreCase, "Orders".indexOf("ord") is -1 and the entry is
					// removed.
					if (ignoreCase) {
						metaSchName = metaSchName.toUpperCase();
						prefix = prefix.toUpperCase();
					}
					// indexOf returning anything other than 0 means the name does not start with
					// the prefix.
					if (metaSchName.indexOf(prefix) != 0)
						remote_list.remove(i);
				}
				for (Map<String, String> remote : remote_list)
					remotesDto.add(convertRemoteTableToDTO(remote));
			}
		} finally {
			// Exceptions from close are swallowed so that they cannot replace an exception already
			// thrown from the try block.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return remotesDto;
	}

	/**
	 * Lists the Notes forms (notesType "F") or views ("V") named in the database's XMLData, minus
	 * those already imported, filtered by a case-sensitive prefix. Unlike listRemoteTables there
	 * is no ignoreCase option and no "$" filter.
	 */
	public List<RemoteTableDTO> listRemoteSchemeForNotes(String dbUid, String prefix, String notesType) throws SQLException {
		List<RemoteTableDTO> remotesDto = new ArrayList<RemoteTableDTO>();
		Connection conn = null;
		try {
			if (null == dbUid)
				throw new JCSRuntimeException("Database Uid can not be empty!");
			if (null == notesType)
				throw new JCSRuntimeException("Notes Type can not be empty!");
			// Only "F" and "V" pass this check, so when the "F" branch below is not taken the "V"
			// branch always runs.
			if (!notesType.equals("F") && !notesType.equals("V"))
				throw new JCSRuntimeException("Notes Type must be 'F' or 'V'!");
			if (null == prefix)
				prefix = "";
	
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
	
			conn = ConnectionUtil.getConnection();
			if (!dbDatabase.isUidExisting(conn, dbUid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			String type = (String) dbRecord.get("DatabaseType");
			// Both the form names and the view names are parsed from this one XMLData string of
			// the database record.
			String notesXmlData = (String) dbRecord.get("XMLData");
			List<Map<String, String>> remote_list = new ArrayList<Map<String, String>>();
			if (notesType.equals("F")) {
				List<String> formList = notesService.getNotesFormNameList(notesXmlData);
				for (String formName : formList) {
					Map<String, String> remoteMap = new HashMap<String, String>();
					remoteMap.put("metaDbUID", dbUid);
					remoteMap.put("metaSchName", formName);
					// Each remote entry records its kind as "F"/"Form" or "V"/"View", so the DTOs
					// tell the caller which Notes object each name refers to.
					remoteMap.put("metSchType", "F");
					remoteMap.put("metSchTypeMapping", "Form");
					remote_list.add(remoteMap);
				}
			} else if (notesType.equals("V")) {
				List<String> viewNameList = notesService.getNotesViewNameList(notesXmlData);
				for (String viewName : viewNameList) {
					Map<String, String> remoteMap = new HashMap<String, String>();
					remoteMap.put("metaDbUID", dbUid);
					remoteMap.put("metaSchName", viewName);
					remoteMap.put("metSchType", "V");
					remoteMap.put("metSchTypeMapping", "View");
					remote_list.add(remoteMap);
				}
			}
	
			// Imported names are looked up with the database's own type, and the backward loop
			// removes every remote entry with an equal name.
			Vector<Map<String, Object>> tableRecords = new Vector<Map<String, Object>>();
			dbTable.getRecordsByDB(conn, dbUid, tableRecords);
			List<Map<String, String>> import_list = tableService.getAllImportedTables(type, tableRecords);
	
			for (Map<String, String> import_index : import_list) {
				String importObjName = import_index.get("metaSchName");
				for (int i = remote_list.size() - 1; i >= 0; i--) {
					String remoteObjName = remote_list.get(i).get("metaSchName");
					if (importObjName.equals(remoteObjName)) {
						remote_list.remove(i);
					}
				}
			}
			// The prefix match is case-sensitive; with the default empty prefix every entry
			// passes.
			for (int i = remote_list.size() - 1; i >= 0; i--) {
				if (remote_list.get(i).get("metaSchName").indexOf(prefix) != 0)
					remote_list.remove(i);
			}
	
			for (Map<String, String> remote : remote_list)
				remotesDto.add(convertRemoteTableToDTO(remote));
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return remotesDto;
	}

	/**
	 * Imports the named remote tables of a database through tableService and returns the names it
	 * processed, joined by "/". A null or empty name is skipped, and so is a name that
	 * isNameExisting already reports for this database. For the rest, the table is updated when a
	 * metadata UID is found by database and name, and inserted otherwise. An empty or null list
	 * raises JCSRuntimeException.
	 */
	public String importTables(String dbUid, List<RemoteTableDTO> remotesDto) throws SQLException {
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			if (null == dbUid)
				throw new JCSRuntimeException("Database Uid can not be empty!");
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
	
			conn = ConnectionUtil.getConnection();
			if (!dbDatabase.isUidExisting(conn, dbUid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			// The list is checked only after the connection is open and the database uid is
			// confirmed, so an unknown uid is reported before an empty list.
			if (remotesDto == null || remotesDto.size() <= 0)
				throw new JCSRuntimeException("Import Table Names can not be empty!");
	
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			// The database row is read once and handed to every service call, which uses it to
			// reach the remote source. Its emptiness is not checked again because isUidExisting
			// already passed.
			dbDatabase.getRecord(conn, dbUid, dbRecord);
			for (int i = 0; i < remotesDto.size(); i++) {
				String tableName = remotesDto.get(i).tablename;
				if (null == tableName || tableName.equals(""))
					continue;
				if (dbTable.isNameExisting(conn, tableName, dbUid))
					continue;
				// getTrinityMetaSchemaUID returns null when no row matches, which, like an empty
				// string, leads to the insert branch.
				String metaSchemaUID = getTrinityMetaSchemaUID(conn, dbUid, tableName);
				if (null != metaSchemaUID && !metaSchemaUID.equals(""))
					tableService.updateMetaTableAndLayout(conn, dbUid, tableName, metaSchemaUID, dbRecord);
				else
					tableService.insertMetaTableAndLayout(conn, dbUid, tableName, dbRecord);
				// Only names that reached an insert or update are appended, so skipped names are
				// missing from the result.
				retMsg.append(tableName + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		// The trailing "/" is removed. Example: tables A and B produce "A/B/", which becomes
		// "A/B". A single name "X" gives "X/", length 2, which becomes "X". An empty buffer stays
		// "".
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		}

		return retMsgStr;
	}

	/**
	 * Same import flow as importTables, but for Notes forms or views. notesType must be "F" or
	 * "V", and the insert or update goes to notesService, which receives the type instead of this
	 * method's connection.
	 */
	public String importTablesForNotes(String dbUid, String notesType, List<RemoteTableDTO> remotesDto) throws SQLException {
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			if (null == dbUid)
				throw new JCSRuntimeException("Database Uid can not be empty!");
			if(null == notesType)
				throw new JCSRuntimeException("Notes Type can not be empty!");
			if (!notesType.equals("F") && !notesType.equals("V"))
				throw new JCSRuntimeException("Notes Type must be 'F'(Form) or 'V'(View)");
	
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
	
			conn = ConnectionUtil.getConnection();
			if (!dbDatabase.isUidExisting(conn, dbUid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			if (remotesDto == null || remotesDto.size() <= 0)
				throw new JCSRuntimeException("Import Table Names can not be empty!");
	
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
			for (int i = 0; i < remotesDto.size(); i++) {
				String tableName = remotesDto.get(i).tablename;
				if (null == tableName || tableName.equals(""))
					continue;
				// Names already registered for this database are skipped silently and are missing
				// from the returned string.
				if (dbTable.isNameExisting(conn, tableName, dbUid))
					continue;
				String metaSchemaUID = getTrinityMetaSchemaUID(conn, dbUid, tableName);
				if (null != metaSchemaUID && !metaSchemaUID.equals(""))
					notesService.updateMetaTableAndLayout(dbUid, tableName, metaSchemaUID, notesType, dbRecord);
				else
					notesService.insertMetaTableAndLayout(dbUid, tableName, notesType, dbRecord);
				retMsg.append(tableName + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		// The trailing "/" is stripped here as in importTables; when nothing was imported the
		// result is "".
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		}

		return retMsgStr;
	}

	/**
	 * Same import flow as importTables, delegating to sapService. Neither the SAP insert nor the
	 * SAP update receives this method's connection; both receive the database row instead.
	 */
	public String importTablesForSap(String dbUid, List<RemoteTableDTO> remotesDto) throws SQLException {
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			if (null == dbUid)
				throw new JCSRuntimeException("Database Uid can not be empty!");

			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
	
			conn = ConnectionUtil.getConnection();
			if (!dbDatabase.isUidExisting(conn, dbUid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			if (remotesDto == null || remotesDto.size() <= 0)
				throw new JCSRuntimeException("Import Table Names can not be empty!");
	
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
			for (int i = 0; i < remotesDto.size(); i++) {
				String tableName = remotesDto.get(i).tablename;
				if (null == tableName || tableName.equals(""))
					continue;
				// An existing name skips the entry without error, so a repeated import of the same
				// list returns "".
				if (dbTable.isNameExisting(conn, tableName, dbUid))
					continue;
				String metaSchemaUID = getTrinityMetaSchemaUID(conn, dbUid, tableName);
				if (null != metaSchemaUID && !metaSchemaUID.equals(""))
					sapService.updateMetaTableAndLayout(dbUid, tableName, metaSchemaUID, dbRecord);
				else
					sapService.insertMetaTableAndLayout(dbUid, tableName, dbRecord);
				retMsg.append(tableName + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		// The trailing "/" is stripped as in the other import methods.
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		}

		return retMsgStr;
	}

	/**
	 * Creates a metadata table row and its layout rows from a DTO and returns the new table UID.
	 * The UID is a random UUID generated up front and also written back into
	 * tableDto.metatableuid. The table row is stored with VersionNumber 1 and empty XMLData.
	 * Layout rows get LayoutSeq 1, 2, 3… in list order. A null layoutList creates a table without
	 * layouts.
	 */
	public String createTable(MetadataTableDTO tableDto) throws SQLException {
		// The UID is generated before any validation, so a call that later throws simply discards
		// it.
		String metaTableUID = UUID.randomUUID().toString();

		Connection conn = null;
		try {
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
	
			conn = ConnectionUtil.getConnection();
	
			String metadatabaseuid = tableDto.metadatabaseuid;
			if (null == metadatabaseuid)
				throw new JCSRuntimeException("Database Uid can not be empty!");
			if (!dbDatabase.isUidExisting(conn, metadatabaseuid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			String metatablename = tableDto.metatablename;
			if (null == metatablename)
				throw new JCSRuntimeException("Table Name can not be empty!");
			// Table names must be unique within one database; the check uses the same
			// isNameExisting lookup that the import methods use.
			if (dbTable.isNameExisting(conn, metatablename, metadatabaseuid))
				throw new JCSRuntimeException("Duplicate Table Name!");
	
			String tabletype = tableDto.tabletype;
			if (null == tabletype)
				throw new JCSRuntimeException("Table Type can not be empty!");
			// The accepted table type codes are T, V, A, S and F; any other value, including lower
			// case, is rejected.
			if (!tabletype.equals("T") && !tabletype.equals("V") && !tabletype.equals("A") && !tabletype.equals("S") && !tabletype.equals("F"))
				throw new JCSRuntimeException("Table Type must be T(Table), V(View), A(Alias), S(Synonym), or F(Function/Form)");
	
			String description = tableDto.description;
			if (null == description)
				description = "";
	
			Map<String, Object> metaSchemeData = new HashMap<String, Object>();
			metaSchemeData.put("MetaTableUID", metaTableUID);
			metaSchemeData.put("MetaTableName", metatablename);
			metaSchemeData.put("MetaDatabaseUID", metadatabaseuid);
			metaSchemeData.put("Description", description);
			metaSchemeData.put("TableType", tabletype);
			metaSchemeData.put("VersionNumber", 1);
			metaSchemeData.put("XMLData", "");
	
			tableDto.metatableuid = metaTableUID;
			tableDto.metatablename = metatablename;
	
			// Duplicate layout names are checked before anything is inserted, so a duplicate
			// leaves no table row behind. Layouts with a null name are skipped by this check.
			// Example: names ID, NAME, ID throw on the third entry.
			List<MetadataTableLayoutDTO> layouts = tableDto.layoutList;
			if (layouts != null) {
				Set<String> names = new HashSet<String>();
				for (MetadataTableLayoutDTO layout : layouts) {
					String layoutName = layout.layoutname;
					if (null == layoutName)
						continue;
					if (!names.contains(layoutName))
						names.add(layoutName);
					else
						throw new JCSRuntimeException("Duplicate field names");
				}
			}
	
			// The table row is written first because every layout row stores its MetaTableUID.
			dbTable.insert(conn, metaSchemeData);
	
			// The database row and JDBC metadata are read only when there are layouts to write,
			// since they are needed only to derive layout types.
			if (layouts != null && layouts.size() > 0) {
	
				Map<String, Object> dbRecord = new HashMap<String, Object>();
				dbDatabase.getRecord(conn, metadatabaseuid, dbRecord);
	
				// productName and driverclass from the database's XMLData select the JDBC metadata
				// implementation. The cast assumes that implementation also implements IMetaData,
				// and it throws ClassCastException if it does not.
				String xmldata = (String) dbRecord.get("XMLData");
				Map<String, String> propMap = xmlUtil.parseXMLDataToHashMap(xmldata);
				String dbtype = propMap.get("productName");
				String driver = propMap.get("driverclass");
				IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(dbtype, driver);
				IMetaData metaData = (IMetaData) jdbcMeta;
	
				// i becomes LayoutSeq, starting at 1 and rising by one for each inserted layout,
				// including layouts with a null name.
				int i = 1;
				String layoutType, keyCol, dbType, layoutName, layXMLData, laydescription;
				Integer minLength, maxLength, scale;
				String nullable, fixedlength;
				for (MetadataTableLayoutDTO layout : layouts) {
					keyCol = layout.keycol;
					// keycol is normalised to "1" or "0"; null or any other value, for example
					// "Y", is stored as "0".
					if (null == keyCol || (!keyCol.equals("1") && !keyCol.equals("0")))
						keyCol = "0";
	
					layoutName = layout.layoutname;
	
					dbType = layout.dbtype;
					if (null == dbType)
						dbType = "";
	
					layoutType = layout.layouttype;
					// With no layout type given, the type is derived from dbtype: the part from
					// the first "(" onward is cut off, so "VARCHAR(20)" becomes "VARCHAR", and
					// getColumnTypeInUI maps that name. A given type is trimmed and converted by
					// convertLayoutTypeToNum. Readers later apply convertNumToLayoutType.
					if (layoutType == null) {
						String typename = dbType;
						int pos = typename.indexOf("(");
						if (pos != -1)
							typename = typename.substring(0, pos);
						layoutType = metaData.getColumnTypeInUI(typename);
					} else {
						layoutType = LayoutUtil.convertLayoutTypeToNum(layoutType.trim());
					}
	
					// Missing numeric fields default to 0 and missing flag fields default to "0",
					// so every column of the layout row receives a value.
					minLength = layout.minlength;
					if (null == minLength)
						minLength = 0;
	
					maxLength = layout.maxlength;
					if (null == maxLength)
						maxLength = 0;
	
					laydescription = layout.description;
					if (null == laydescription)
						laydescription = "";
	
					layXMLData = layout.xmldata;
					if (null == layXMLData)
						layXMLData = "";
	
					nullable = layout.nullable;
					if (null == nullable)
						nullable = "0";
	
					scale = layout.scale;
					if (null == scale)
						scale = 0;
	
					fixedlength = layout.fixedlength;
					if (null == fixedlength)
						fixedlength = "0";
	
					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaTableUID);
					schLayoutForm.put("LayoutName", layoutName);
					schLayoutForm.put("Description", laydescription);
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", layoutType);
					schLayoutForm.put("DBType", dbType);
					schLayoutForm.put("KeyCol", keyCol);
					schLayoutForm.put("MinLength", minLength);
					schLayoutForm.put("MaxLength", maxLength);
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

		return metaTableUID;
	}

	/**
	 * Updates a table's name, type, description and layouts, and returns the table UID. The table
	 * and database uids must both exist, and a new name may clash only with the table's own
	 * current name. Layout types in the caller's DTOs are converted in place. Then
	 * tableService.authMetaSchAndLayoutChange chooses between updateMetaSchemaAndLayout and
	 * modifyMetaSchemaAndLayout. Unlike createTable, keycol and the other fields are not defaulted
	 * here.
	 */
	public String editTable(MetadataTableDTO tableDto) throws SQLException {
		String metatableuid = tableDto.metatableuid;

		Connection conn = null;
		try {
			if (null == metatableuid)
				throw new JCSRuntimeException("Table Uid can not be empty!");
	
			String metadatabaseuid = tableDto.metadatabaseuid;
			if (null == metadatabaseuid)
				throw new JCSRuntimeException("Database Uid can not be empty!");
	
			String metatablename = tableDto.metatablename;
			if (null == metatablename)
				throw new JCSRuntimeException("Table Name can not be empty!");
	
			String tabletype = tableDto.tabletype;
			if (null == tabletype)
				throw new JCSRuntimeException("Table Type can not be empty!");
			if (!tabletype.equals("T") && !tabletype.equals("V") && !tabletype.equals("A") && !tabletype.equals("S") && !tabletype.equals("F"))
				throw new JCSRuntimeException("Table Type must be T(Table), V(View), A(Alias), S(Synonym), or F(Function/Form)");
	
			String description = tableDto.description;
			if (null == description)
				description = "";
	
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			IDBMetaTable dbTable = new DBMetaTable();
	
			conn = ConnectionUtil.getConnection();
	
			if (!dbTable.isUidExisting(conn, metatableuid))
				throw new JCSRuntimeException("Table Uid does not exist!");
	
			if (!dbDatabase.isUidExisting(conn, metadatabaseuid))
				throw new JCSRuntimeException("Database Uid does not exist!");
	
			Map<String, Object> tableRecord = new HashMap<String, Object>();
			dbTable.getRecord(conn, metatableuid, tableRecord);
			String oldName = (String) tableRecord.get("MetaTableName");
	
			// A clash is tolerated only when the stored name, trimmed, equals the new one.
			// Example: a table stored as "ORDERS " may keep "ORDERS". Renaming it to "ITEMS" when
			// ITEMS already exists in that database throws.
			if (dbTable.isNameExisting(conn, metatablename, metadatabaseuid)) {
				if (!oldName.trim().equals(metatablename)) {
					throw new JCSRuntimeException("Duplicate Table Name!");
				}
			}
	
			// These changes exist only in the in-memory record until the chosen service call below
			// persists it.
			tableRecord.put("MetaTableName", metatablename);
			tableRecord.put("TableType", tabletype);
			tableRecord.put("Description", description);
			tableDto.metatablename = metatablename;
	
			List<MetadataTableLayoutDTO> layouts = new ArrayList<MetadataTableLayoutDTO>();
	
			// Unlike createTable, a null layout list is rejected, because the services below
			// always receive a layout list.
			if (null == tableDto.layoutList)
				throw new JCSRuntimeException("Metadata Table Layout can not be null.");
	
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, metadatabaseuid, dbRecord);
			
			// The JDBC metadata instance is chosen exactly as in createTable, from productName and
			// driverclass in the database's XMLData.
			String xmldata = (String) dbRecord.get("XMLData");
			Map<String, String> propMap = xmlUtil.parseXMLDataToHashMap(xmldata);
			String dbtype = propMap.get("productName");
			String driver = propMap.get("driverclass");
	
			IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(dbtype, driver);
			IMetaData metaData = (IMetaData) jdbcMeta;
	
			String layoutType;
			String dbType;
			Set<String> names = new HashSet<String>();
			// Each layout DTO is changed in place: its layouttype is replaced by the derived or
			// converted value, so the caller sees the converted form afterwards. Every layout is
			// added, including those with a null name, which the duplicate check skips.
			for (MetadataTableLayoutDTO layout : tableDto.layoutList) {
				dbType = layout.dbtype;
				if (null == dbType)
					dbType = "";

				layoutType = layout.layouttype;
				if (layoutType == null) {
					String typename = dbType;
					int pos = typename.indexOf("(");
					if (pos != -1)
						typename = typename.substring(0, pos);
					layout.layouttype = metaData.getColumnTypeInUI(typename);
				} else {
					layout.layouttype = LayoutUtil.convertLayoutTypeToNum(layoutType.trim());
				}
				layouts.add(layout);
				String layoutName = layout.layoutname;
				if (null == layoutName)
					continue;
				if (!names.contains(layoutName))
					names.add(layoutName);
				else
					throw new JCSRuntimeException("Duplicate field names");
			}
	
			// A true result routes to updateMetaSchemaAndLayout and false to
			// modifyMetaSchemaAndLayout. Neither call is given this method's connection.
			boolean isChange = tableService.authMetaSchAndLayoutChange(tableRecord, layouts);
	
			if (isChange) {
				tableService.updateMetaSchemaAndLayout(tableRecord, layouts);
			} else {
				tableService.modifyMetaSchemaAndLayout(tableRecord, layouts);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return metatableuid;
	}

	/**
	 * Deletes a table definition: its txdate rows, layout history, layout rows and finally the
	 * table row. Dependent rows go first, so a failure part way through leaves the table row in
	 * place and the uid can still be found for another attempt. No transaction is visible here, so
	 * rows deleted before a failure stay deleted.
	 */
	public String removeTable(String tableUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == tableUid || tableUid.isEmpty())
				throw new JCSRuntimeException("Table Uid can not be emprty!");
	
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableTxdate dbTxdate = new DBMetaTableTxdate();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBMetaTableLayoutHistory dbHistory = new DBMetaTableLayoutHistory();
	
			conn = ConnectionUtil.getConnection();
			if (!dbTable.isUidExisting(conn, tableUid))
				throw new JCSRuntimeException("Table Uid does not exist!");
	
			dbTxdate.delete(conn, tableUid);
			dbHistory.deleteByTableUid(conn, tableUid);
			dbLayout.deleteByTableUid(conn, tableUid);
			dbTable.delete(conn, tableUid);
	
			// Returning inside try still runs the finally block, so the connection is closed
			// before the message reaches the caller.
			return "Remove Metadata Table Success.";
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
	 * Loads one table and its layouts by table UID. The record is converted before its emptiness
	 * is checked, which works because convertMetaTableToDTO tolerates missing keys (the casts of
	 * null succeed). An empty record then raises "Metadata Table does not exist!". Layout types
	 * are converted back to their display form by convertMetaTableLayoutToDTO.
	 */
	public MetadataTableDTO getTableByTableUid(String tableUid) throws SQLException {
		MetadataTableDTO tableDto = new MetadataTableDTO();
		Connection conn = null;
		try {
			if (null == tableUid || tableUid.isEmpty())
				throw new JCSRuntimeException("Table Uid can not be emprty!");
	
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> tableRecord = new HashMap<String, Object>();
			dbTable.getRecord(conn, tableUid, tableRecord);
			tableDto = convertMetaTableToDTO(tableRecord);
	
			if (tableRecord.size() <= 0)
				throw new JCSRuntimeException("Metadata Table does not exist!");
			
			Vector<Map<String, Object>> layoutRecords = new Vector<Map<String, Object>>();
			dbLayout.getRecords(conn, tableUid, layoutRecords);
			List<MetadataTableLayoutDTO> layoutList = new ArrayList<MetadataTableLayoutDTO>();
			for (Map<String, Object> layoutRecord : layoutRecords)
				layoutList.add(convertMetaTableLayoutToDTO(layoutRecord));
			tableDto.layoutList = layoutList;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return tableDto;
	}

	/**
	 * Loads one table by name within a database. The layouts are fetched with the UID taken from
	 * the found record, so the table must exist before layouts can be read.
	 */
	public MetadataTableDTO getTableByNameAndDBUid(String tablename, String dbuid) throws SQLException {
		MetadataTableDTO tableDto = new MetadataTableDTO();
		Connection conn = null;
		try {
			if (null == dbuid || dbuid.isEmpty())
				throw new JCSRuntimeException("Database Uid can not be emprty!");
			if (null == tablename || tablename.isEmpty())
				throw new JCSRuntimeException("Table Name can not be emprty!");
	
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> tableRecord = new HashMap<String, Object>();
			dbTable.getRecordByDBAndTable(conn, dbuid, tablename, tableRecord);
			tableDto = convertMetaTableToDTO(tableRecord);
	
			if (tableRecord.size() <= 0)
				throw new JCSRuntimeException("Metadata Table does not exist!");

			Vector<Map<String, Object>> layoutRecords = new Vector<Map<String, Object>>();
			dbLayout.getRecords(conn, tableDto.metatableuid, layoutRecords);
			List<MetadataTableLayoutDTO> layoutList = new ArrayList<MetadataTableLayoutDTO>();
			for (Map<String, Object> layoutRecord : layoutRecords)
				layoutList.add(convertMetaTableLayoutToDTO(layoutRecord));
			tableDto.layoutList = layoutList;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return tableDto;
	}

	/**
	 * Returns every table of a database, each with its layouts, using one getRecords call per
	 * table. No database existence check is made, so an unknown uid yields an empty list.
	 */
	public List<MetadataTableDTO> getTablesByDBUid(String dbUid) throws SQLException {
		List<MetadataTableDTO> tablesDto = new ArrayList<MetadataTableDTO>();
		Connection conn = null;
		try {
			if (null == dbUid || dbUid.isEmpty())
				throw new JCSRuntimeException("Database Uid can not be emprty!");
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
	
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> tableRecords = new Vector<Map<String, Object>>();
			dbTable.getRecordsByDB(conn, dbUid, tableRecords);
			for (Map<String, Object> tableRecord : tableRecords) {
				MetadataTableDTO tableDto = convertMetaTableToDTO(tableRecord);
				Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
				dbLayout.getRecords(conn, tableDto.metatableuid, records);
				List<MetadataTableLayoutDTO> layoutList = new ArrayList<MetadataTableLayoutDTO>();
				for (Map<String, Object> map : records)
					layoutList.add(convertMetaTableLayoutToDTO(map));
				tableDto.layoutList = layoutList;
				tablesDto.add(tableDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return tablesDto;
	}

	/**
	 * Returns the tables of one database whose UpdateTime falls in the given range, each with its
	 * layouts. The query itself covers every database, and rows for other databases are skipped in
	 * the loop. The range strings are passed unchanged to getRecordsByUpdateTime, which decides
	 * how they are compared.
	 */
	public List<MetadataTableDTO> getTablesByUpdateTime(String dbUid, String startDateTime, String endDateTime) throws SQLException {
		List<MetadataTableDTO> tablesDto = new ArrayList<MetadataTableDTO>();
		Connection conn = null;
		try {
			if (null == dbUid || dbUid.isEmpty())
				throw new JCSRuntimeException("Database Uid can not be emprty!");
			if (null == startDateTime || startDateTime.isEmpty())
				throw new JCSRuntimeException("Start Date Time can not be empty!");
			if (null == endDateTime || endDateTime.isEmpty())
				throw new JCSRuntimeException("End Date Time can not be empty!");
	
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
	
			conn = ConnectionUtil.getConnection();
			// The UpdateTime column is confirmed to exist before it is queried; without it the
			// call fails with a clear message instead.
			if (!dbTable.checkUpdateTimeExisting(conn))
				throw new JCSRuntimeException("UpdateTime field does not exist!");
	
			Vector<Map<String, Object>> tableRecords = new Vector<Map<String, Object>>();
			dbTable.getRecordsByUpdateTime(conn, startDateTime, endDateTime, tableRecords);
			for (Map<String, Object> tableRecord : tableRecords) {
				// dbUid.equals is called on the known non-null argument, so a row with a null
				// MetaDatabaseUID is simply skipped.
				if (!dbUid.equals(tableRecord.get("MetaDatabaseUID")))
					continue;
				MetadataTableDTO tableDto = convertMetaTableToDTO(tableRecord);
				tableDto.update_time = (String) tableRecord.get("UpdateTime");
				Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
				dbLayout.getRecords(conn, tableDto.metatableuid, records);
				List<MetadataTableLayoutDTO> layoutList = new ArrayList<MetadataTableLayoutDTO>();
				for (Map<String, Object> map : records)
					layoutList.add(convertMetaTableLayoutToDTO(map));
				tableDto.layoutList = layoutList;
				tablesDto.add(tableDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return tablesDto;
	}

	/**
	 * Returns the stored layouts of one table, looked up by database uid and table name, with
	 * layout types in display form. A missing table raises JCSRuntimeException. The diff methods
	 * depend on that exception, since a table that was never imported cannot be compared.
	 */
	public List<MetadataTableLayoutDTO> getLocalLayout(String dbUid, String tableName) throws SQLException {
		List<MetadataTableLayoutDTO> localLayoutsDto = new ArrayList<MetadataTableLayoutDTO>();
		Connection conn = null;
		try {
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> tableRecord = new HashMap<String, Object>();
			dbTable.getRecordByDBAndTable(conn, dbUid, tableName, tableRecord);
	
			if (tableRecord.size() < 1)
				throw new JCSRuntimeException("Metadata Table does not exist!");
	
			String tableUid = (String) tableRecord.get("MetaTableUID");
			Vector<Map<String, Object>> layoutRecords = new Vector<Map<String, Object>>();
			dbLayout.getRecords(conn, tableUid, layoutRecords);
			
			for(Map<String, Object> layoutRecord : layoutRecords)
				localLayoutsDto.add(convertMetaTableLayoutToDTO(layoutRecord));
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return localLayoutsDto;
	}

	/**
	 * Reads the live column layout of a table from a non-SAP, non-Notes database through
	 * tableService and maps it to DTOs. LayoutType is passed through convertNumToLayoutType, the
	 * same conversion local layouts get when read, so the diff methods compare both lists in the
	 * same form. Description and xmldata are always blank.
	 */
	public List<MetadataTableLayoutDTO> getRemoteLayouts(String dbUid, String tableName) throws SQLException {
		List<MetadataTableLayoutDTO> remoteLayoutsDto = new ArrayList<MetadataTableLayoutDTO>();
		Connection conn = null;
		try {
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
			conn = ConnectionUtil.getConnection();
	
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
	
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Metadata Database does not exist!");
	
			List<Map<String, Object>> metaSchLayData = tableService.getRemoteLayouts(tableName, dbRecord);
			for (Map<String, Object> schLayIndex : metaSchLayData) {
				MetadataTableLayoutDTO remoteLayoutDto = new MetadataTableLayoutDTO();
				remoteLayoutDto.layouttype = LayoutUtil.convertNumToLayoutType((String) schLayIndex.get("LayoutType"));
				remoteLayoutDto.keycol = (String) schLayIndex.get("KeyCol");
				remoteLayoutDto.dbtype = (String) schLayIndex.get("DBType");
				remoteLayoutDto.description = "";
				remoteLayoutDto.layoutname = (String) schLayIndex.get("LayoutName");
				// The service's map must hold Integer values for LayoutSeq, MaxLength, MinLength
				// and Scale, or these casts throw ClassCastException.
				remoteLayoutDto.layoutseq = (Integer) schLayIndex.get("LayoutSeq");
				remoteLayoutDto.maxlength = (Integer) schLayIndex.get("MaxLength");
				remoteLayoutDto.minlength = (Integer) schLayIndex.get("MinLength");
				remoteLayoutDto.nullable = (String) schLayIndex.get("Nullable");
				remoteLayoutDto.xmldata = "";
				remoteLayoutDto.remark = (String) schLayIndex.get("Remark");
				remoteLayoutDto.scale = (Integer) schLayIndex.get("Scale");
				remoteLayoutDto.fixedlength = (String) schLayIndex.get("FixedLength");
				remoteLayoutsDto.add(remoteLayoutDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return remoteLayoutsDto;
	}

	/**
	 * Reads a table's field list from an SAP system described by the database's XMLData. The
	 * database must have type "SAP". Every field gets keycol "0", nullable "1", minlength 0 and a
	 * 0-based layoutseq. The connection is used only to read the database row.
	 */
	public List<MetadataTableLayoutDTO> getRemoteLayoutForSAP(String dbUid, String tableName) throws SQLException {
		List<MetadataTableLayoutDTO> remoteLayoutsDto = new ArrayList<MetadataTableLayoutDTO>();
		Connection conn = null;
		try {
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
	
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Metadata Database does not exist!");
	
			String databaseType = (String) dbRecord.get("DatabaseType");
			if (!databaseType.equals("SAP"))
				throw new JCSRuntimeException("Metadata Database Type must be 'SAP'!");
	
			String sapXmlData = (String) dbRecord.get("XMLData");
			List<Map<String, Object>> list = sapService.getTableMetadata(sapXmlData, tableName, false);
	
			int seq = 0;
			for (Map<String, Object> index : list) {
				// The SAP TYPE value serves twice: sapService converts it into the layout type,
				// and it is also kept unchanged as dbtype.
				String layoutTypeValue = sapService.convertSapLayoutTypeToNum(String.valueOf(index.get("TYPE")));
				MetadataTableLayoutDTO remoteLayoutDto = new MetadataTableLayoutDTO();
				remoteLayoutDto.layouttype = layoutTypeValue;
				remoteLayoutDto.keycol = "0";
				remoteLayoutDto.dbtype = String.valueOf(index.get("TYPE"));
				remoteLayoutDto.description = "";
				remoteLayoutDto.layoutname = String.valueOf(index.get("FIELDNAME"));
				remoteLayoutDto.layoutseq = seq;
				// LENGTH is parsed as an int; a value that is not a number throws
				// NumberFormatException and aborts the whole listing.
				remoteLayoutDto.maxlength = Integer.parseInt(String.valueOf(index.get("LENGTH")));
				remoteLayoutDto.minlength = 0;
				remoteLayoutDto.nullable = "1";
				remoteLayoutDto.xmldata = "";
				remoteLayoutsDto.add(remoteLayoutDto);
				seq++;
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return remoteLayoutsDto;
	}

	/**
	 * Builds the remote layout of a Notes form or view. A form contributes its fields, converted
	 * by notesService. A view contributes its columns, with the column name as layoutname, the map
	 * value as description, layout type "0" and dbtype "Others". Afterwards, columns from
	 * getDetailColumns are appended when MetaDataTools connects, so one name can yield both kinds
	 * of entries. Form and view entries get maxlength 128, keycol "0" and nullable "1".
	 */
	@SuppressWarnings("unchecked")
	public List<MetadataTableLayoutDTO> getRemoteLayoutForNotes(String dbUid, String tableName) throws SQLException {
		List<MetadataTableLayoutDTO> remoteLayoutsDto = new ArrayList<MetadataTableLayoutDTO>();
		Connection conn = null;
		try {
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
	
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Metadata Database does not exist!");
			
			String databaseType = (String) dbRecord.get("DatabaseType");
			if (!databaseType.equals("Notes"))
				throw new JCSRuntimeException("Metadata Database Type must be 'Notes'!");
	
			String notesXmldata = (String) dbRecord.get("XMLData");
			List<String> formList = notesService.getNotesFormNameList(notesXmldata);
			List<String> viewList = notesService.getNotesViewNameList(notesXmldata);
			// The form list is checked first, so a name used for both a form and a view is read as
			// a form. A name that is neither adds no entries here.
			if (formList.contains(tableName)) {
				List<Map<String, String>> formFieldsList = notesService.getFormFields(notesXmldata, tableName);
				int seq = 0;
				for (Map<String, String> formField : formFieldsList) {
					String field = formField.get("Field");
					String layoutTypeValue = formField.get("LayoutType");
					MetadataTableLayoutDTO remoteLayoutDto = new MetadataTableLayoutDTO();
					remoteLayoutDto.layouttype = layoutTypeValue;
					remoteLayoutDto.keycol = "0";
					remoteLayoutDto.dbtype = notesService.convertLayoutType(layoutTypeValue);
					remoteLayoutDto.description = "";
					remoteLayoutDto.layoutname = field;
					remoteLayoutDto.layoutseq = seq;
					remoteLayoutDto.maxlength = 128;
					remoteLayoutDto.minlength = 0;
					remoteLayoutDto.nullable = "1";
					remoteLayoutDto.xmldata = "";
					remoteLayoutsDto.add(remoteLayoutDto);
					seq++;
				}
			} else if (viewList.contains(tableName)) {
				Map<String, String> columnMap = notesService.getNotesViewDetail(notesXmldata, tableName);
				int seq = 0;
				// Columns are numbered in the map's iteration order, which depends on the Map
				// implementation getNotesViewDetail returns.
				for (Map.Entry<String, String> entry : columnMap.entrySet()) {
					MetadataTableLayoutDTO remoteLayoutDto = new MetadataTableLayoutDTO();
					remoteLayoutDto.layouttype = "0";
					remoteLayoutDto.keycol = "0";
					remoteLayoutDto.dbtype = "Others";
					remoteLayoutDto.description = entry.getValue();
					remoteLayoutDto.layoutname = entry.getKey();
					remoteLayoutDto.layoutseq = seq;
					remoteLayoutDto.maxlength = 128;
					remoteLayoutDto.minlength = 0;
					remoteLayoutDto.nullable = "1";
					remoteLayoutDto.xmldata = "";
					remoteLayoutsDto.add(remoteLayoutDto);
					seq++;
				}
			}

			// disconnect runs in the inner finally even when connect returns false or
			// getDetailColumns throws, so the utility never stays connected.
			MetaDataTools metaDataUtility = tableService.getMetaDataUtility(dbRecord);
			try {
			if (metaDataUtility.connect()) {
				// These rows use capitalised keys such as "Layouttype" and "Maxlength", unlike the
				// keys in getRemoteLayouts, and their layouttype is used without conversion.
				List<Map<String, Object>> metaSchLayData = metaDataUtility.getDetailColumns(tableName);
				for (Map<String, Object> schLayIndex : metaSchLayData) {
					MetadataTableLayoutDTO remoteLayoutDto = new MetadataTableLayoutDTO();
					remoteLayoutDto.layouttype = (String) schLayIndex.get("Layouttype");
					remoteLayoutDto.keycol = (String) schLayIndex.get("Keycol");
					remoteLayoutDto.dbtype = (String) schLayIndex.get("Dbtype");
					remoteLayoutDto.description = "";
					remoteLayoutDto.layoutname = (String) schLayIndex.get("Layoutname");
					remoteLayoutDto.layoutseq = (Integer) schLayIndex.get("Layoutseq");
					remoteLayoutDto.maxlength = (Integer) schLayIndex.get("Maxlength");
					remoteLayoutDto.minlength = (Integer) schLayIndex.get("Minlength");
					remoteLayoutDto.nullable = (String) schLayIndex.get("Nullable");
					remoteLayoutDto.xmldata = "";
					remoteLayoutsDto.add(remoteLayoutDto);
				}
			}
			} finally {
				metaDataUtility.disconnect();
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return remoteLayoutsDto;
	}

	/**
	 * Returns the local layouts of a table, each flagged with compare_flag "1" or "0" against the
	 * live remote layout. The larger of the two lists is "big", and remote counts as big when the
	 * sizes are equal. Every entry of the smaller list is matched against big on key, name, layout
	 * type, dbtype, min, max, nullable, scale and fixed length, and matched big entries are
	 * removed. A local layout is flagged "1" when its name appears among the big entries that
	 * remain.
	 */
	public List<MetadataTableLayoutDTO> getLocalLayoutDiff(String dbUid, String tableName) throws SQLException {
		if (null == dbUid)
			throw new JCSRuntimeException("Metadata Database Uid can not be empty!");

		// The local layout is read first, so a table that was never imported fails before any
		// remote system is contacted.
		List<MetadataTableLayoutDTO> localList = getLocalLayout(dbUid, tableName);
		Connection conn = null;
		try {
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
	
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Metadata Database does not exist!");

			List<MetadataTableLayoutDTO> remoteList = null;
			String databaseType = (String) dbRecord.get("DatabaseType");
			// The remote reader is chosen by database type. Each reader opens its own connection
			// while this method's connection is still open.
			if (databaseType.equals("SAP"))
				remoteList = getRemoteLayoutForSAP(dbUid, tableName);
			else if (databaseType.equals("Notes"))
				remoteList = getRemoteLayoutForNotes(dbUid, tableName);
			else
				remoteList = getRemoteLayouts(dbUid, tableName);

			if (null == remoteList)
				throw new JCSRuntimeException("Remote Layout does not exist!");
			if (null == localList)
				throw new JCSRuntimeException("Local Layout does not exist!");

			boolean remote = false;
			List<MetadataTableLayoutDTO> bigList = new ArrayList<MetadataTableLayoutDTO>();
			List<MetadataTableLayoutDTO> smallList = new ArrayList<MetadataTableLayoutDTO>();
			List<MetadataTableLayoutDTO> changeList = new ArrayList<MetadataTableLayoutDTO>();

			// Example: local [ID, NAME] and remote [ID, NAME with a different max length, AGE].
			// Remote is big. ID matches and is removed from big; local NAME matches nothing. Big
			// keeps remote NAME and AGE. Local flags then become ID "0" and NAME "1".
			if (remoteList.size() >= localList.size()) {
				bigList.addAll(remoteList);
				smallList.addAll(localList);
			} else {
				bigList.addAll(localList);
				smallList.addAll(remoteList);
			}

			for (int i = 0; i < smallList.size(); i++) {
				boolean isChange = true;
				MetadataTableLayoutDTO small_tab = smallList.get(i);
				String small_key = small_tab.keycol;
				String small_name = "";
				if (remote)
					small_name = small_tab.layoutname;
				else
					small_name = small_tab.layoutname;

				String small_laytype = small_tab.layouttype;
				String small_dbtype = small_tab.dbtype;
				// Lengths are compared as strings, so two null lengths both become "null" and
				// count as equal. A null scale or fixed length counts as "0", so null and 0 also
				// match.
				String small_min = String.valueOf(small_tab.minlength);
				String small_max = String.valueOf(small_tab.maxlength);
				String small_nullable = small_tab.nullable;
				String small_scale = "0";
				if (small_tab.scale != null)
					small_scale = String.valueOf(small_tab.scale);
				String small_fixedlength = "0";
				if (small_tab.fixedlength != null)
					small_fixedlength = small_tab.fixedlength;
				
				for (int j = 0; j < bigList.size(); j++) {
					MetadataTableLayoutDTO big_tab = bigList.get(j);
					String big_key = big_tab.keycol;
					String big_name = "";
					if (remote)
						big_name = big_tab.layoutname;
					else
						big_name = big_tab.layoutname;
					String big_laytype = big_tab.layouttype;
					String big_dbtype = big_tab.dbtype;
					String big_min = String.valueOf(big_tab.minlength);
					String big_max = String.valueOf(big_tab.maxlength);
					String big_nullable = big_tab.nullable;
					String big_scale = "0";
					if (big_tab.scale != null)
						big_scale = String.valueOf(big_tab.scale);
					String big_fixedlength = "0";
					if (big_tab.fixedlength != null)
						big_fixedlength = big_tab.fixedlength;
					
					if (small_key.equals(big_key) && small_name.equals(big_name) && small_laytype.equals(big_laytype) && small_dbtype.equals(big_dbtype) && small_min.equals(big_min)
							&& small_max.equals(big_max) && small_nullable.equals(big_nullable) && small_scale.equals(big_scale) && small_fixedlength.equals(big_fixedlength)) {
						bigList.remove(j);
						isChange = false;
					}
				}
				if (isChange)
					changeList.add(small_tab);
			}

			Map<String, List<MetadataTableLayoutDTO>> result_map = new HashMap<String, List<MetadataTableLayoutDTO>>();
			// remote is false here, so the leftover big entries are stored under "import" and the
			// unmatched small entries under "remote"; only "import" is read below.
			if (remote) {
				result_map.put("remote", bigList);
				result_map.put("import", changeList);
			} else {
				result_map.put("remote", changeList);
				result_map.put("import", bigList);
			}
	
			List<Map<String, String>> diffMapList = parseMetaTbLayToMap(result_map.get("import"));
			// Only layout names are compared, and every local entry is given a flag, so the caller
			// always receives the whole local list.
			for (int i = 0; i < localList.size(); i++) {
				int d = 0;
				for (int j = 0; j < diffMapList.size(); j++) {
					if (localList.get(i).layoutname.equals(diffMapList.get(j).get("layoutName")))
						d = 1;
				}
				localList.get(i).compare_flag = Integer.toString(d);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return localList;
	}

	/**
	 * Mirror of getLocalLayoutDiff that flags the remote list instead. With remote true, the
	 * leftover big entries are stored under "remote", and each remote layout whose name appears
	 * among them gets compare_flag "1". In the example under getLocalLayoutDiff, remote ID gets
	 * "0" while remote NAME and AGE get "1". The whole remote list is returned.
	 */
	public List<MetadataTableLayoutDTO> getRemoteLayoutDiff(String dbUid, String tableName) throws SQLException {
		if (null == dbUid)
			throw new JCSRuntimeException("Metadata Database Uid can not be empty!");

		List<MetadataTableLayoutDTO> remoteList = null;
		Connection conn = null;
		try {
			IDBMetaDatabase dbDatabase = new DBMetaDatabase();
	
			conn = ConnectionUtil.getConnection();
			Map<String, Object> dbRecord = new HashMap<String, Object>();
			dbDatabase.getRecord(conn, dbUid, dbRecord);
	
			if (dbRecord.size() < 1)
				throw new JCSRuntimeException("Metadata Database does not exist!");
			
			String databaseType = (String) dbRecord.get("DatabaseType");
			if (databaseType.equals("SAP"))
				remoteList = getRemoteLayoutForSAP(dbUid, tableName);
			else if (databaseType.equals("Notes"))
				remoteList = getRemoteLayoutForNotes(dbUid, tableName);
			else
				remoteList = getRemoteLayouts(dbUid, tableName);

			// The local layout is read after the remote one here, so a table that was never
			// imported fails only after the remote system has been queried.
			List<MetadataTableLayoutDTO> localList = getLocalLayout(dbUid, tableName);

			if (null == remoteList)
				throw new JCSRuntimeException("Remote Layout does not exist!");
			if (null == localList)
				throw new JCSRuntimeException("Local Layout does not exist!");

			boolean remote = true;
			List<MetadataTableLayoutDTO> bigList = new ArrayList<MetadataTableLayoutDTO>();
			List<MetadataTableLayoutDTO> smallList = new ArrayList<MetadataTableLayoutDTO>();
			List<MetadataTableLayoutDTO> changeList = new ArrayList<MetadataTableLayoutDTO>();
	
			if (remoteList.size() >= localList.size()) {
				bigList.addAll(remoteList);
				smallList.addAll(localList);
			} else {
				bigList.addAll(localList);
				smallList.addAll(remoteList);
			}
	
			for (int i = 0; i < smallList.size(); i++) {
				boolean isChange = true;
				MetadataTableLayoutDTO small_tab = smallList.get(i);
				String small_key = small_tab.keycol;
				String small_name = "";
				if (remote)
					small_name = small_tab.layoutname;
				else
					small_name = small_tab.layoutname;
	
				String small_laytype = small_tab.layouttype;
				String small_dbtype = small_tab.dbtype;
				String small_min = String.valueOf(small_tab.minlength);
				String small_max = String.valueOf(small_tab.maxlength);
				String small_nullable = small_tab.nullable;
				String small_scale = "0";
				if (small_tab.scale != null)
					small_scale = String.valueOf(small_tab.scale);
				String small_fixedlength = "0";
				if (small_tab.fixedlength != null)
					small_fixedlength = small_tab.fixedlength;
				
				for (int j = 0; j < bigList.size(); j++) {
					MetadataTableLayoutDTO big_tab = bigList.get(j);
					String big_key = big_tab.keycol;
					String big_name = "";
					if (remote)
						big_name = big_tab.layoutname;
					else
						big_name = big_tab.layoutname;
					String big_laytype = big_tab.layouttype;
					String big_dbtype = big_tab.dbtype;
					String big_min = String.valueOf(big_tab.minlength);
					String big_max = String.valueOf(big_tab.maxlength);
					String big_nullable = big_tab.nullable;
					String big_scale = "0";
					if (big_tab.scale != null)
						big_scale = String.valueOf(big_tab.scale);
					String big_fixedlength = "0";
					if (big_tab.fixedlength != null)
						big_fixedlength = big_tab.fixedlength;
					
					// A match requires all nine values to be equal as strings, with the same null
					// handling for scale, fixed length and lengths as in getLocalLayoutDiff.
					if (small_key.equals(big_key) && small_name.equals(big_name) && small_laytype.equals(big_laytype) && small_dbtype.equals(big_dbtype) && small_min.equals(big_min)
							&& small_max.equals(big_max) && small_nullable.equals(big_nullable) && small_scale.equals(big_scale) && small_fixedlength.equals(big_fixedlength)) {
						bigList.remove(j);
						isChange = false;
					}
				}
				if (isChange)
					changeList.add(small_tab);
			}
	
			Map<String, List<MetadataTableLayoutDTO>> result_map = new HashMap<String, List<MetadataTableLayoutDTO>>();
			if (remote) {
				result_map.put("remote", bigList);
				result_map.put("import", changeList);
			} else {
				result_map.put("remote", changeList);
				result_map.put("import", bigList);
			}
	
			// Only names from the leftover big entries are used, so the flags depend on which list
			// was bigger. When the local list is bigger, remote entries are flagged against
			// leftover local names.
			List<Map<String, String>> diffMapList = parseMetaTbLayToMap(result_map.get("remote"));
			for (int i = 0; i < remoteList.size(); i++) {
				int d = 0;
				for (int j = 0; j < diffMapList.size(); j++) {
					if (remoteList.get(i).layoutname.equals(diffMapList.get(j).get("layoutName")))
						d = 1;
				}
				remoteList.get(i).compare_flag = Integer.toString(d);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return remoteList;
	}

	/**
	 * Returns only the remote layouts that getRemoteLayoutDiff flagged "1"; in the example under
	 * getLocalLayoutDiff that is NAME and AGE. A null flag is treated as not flagged.
	 */
	public List<MetadataTableLayoutDTO> getRemoteLayoutOnlyDiff(String dbUid, String tableName) throws SQLException {
		List<MetadataTableLayoutDTO> retLayoutDto = new ArrayList<MetadataTableLayoutDTO>();
		
		List<MetadataTableLayoutDTO> layoutsDto = getRemoteLayoutDiff(dbUid, tableName);
		for (MetadataTableLayoutDTO layoutDto : layoutsDto)
			if (layoutDto.compare_flag != null && layoutDto.compare_flag.trim().equals("1"))
				retLayoutDto.add(layoutDto);
		return retLayoutDto;
	}

	/***** Common API ***********************************************************************************/

	private List<Map<String, String>> parseMetaTbLayToMap(List<MetadataTableLayoutDTO> input_list) {
		// Turns layout DTOs into string maps. The diff methods read only the "layoutName" key.
		// Integer fields go through String.valueOf, so a null length or sequence becomes the text
		// "null".
		List<Map<String, String>> parseList = new ArrayList<Map<String, String>>();
		for (MetadataTableLayoutDTO index_lay : input_list) {
			String layoutName = index_lay.layoutname;
			String layoutSeq = String.valueOf(index_lay.layoutseq);
			String layoutTypeValue = index_lay.layouttype;
			String dbType = index_lay.dbtype;
			String keyCol = index_lay.keycol;
			String minLength = String.valueOf(index_lay.minlength);
			String maxLength = String.valueOf(index_lay.maxlength);
			String layXMLData = index_lay.xmldata;
			String layDescription = index_lay.description;
	
			Map<String, String> tempMetaSchLayListMap = new HashMap<String, String>();
			tempMetaSchLayListMap.put("layoutName", layoutName);
			tempMetaSchLayListMap.put("layoutSeq", layoutSeq);
			tempMetaSchLayListMap.put("layoutType", layoutTypeValue);
			tempMetaSchLayListMap.put("dbType", dbType);
			tempMetaSchLayListMap.put("keyColValue", keyCol);
			tempMetaSchLayListMap.put("minLength", minLength);
			tempMetaSchLayListMap.put("maxLength", maxLength);
			tempMetaSchLayListMap.put("layXMLData", layXMLData);
			tempMetaSchLayListMap.put("layDescription", layDescription);
	
			parseList.add(tempMetaSchLayListMap);
		}
		return parseList;
	}

	/**
	 * Looks up a table by database uid and name and returns its MetaTableUID. When no row exists
	 * the map stays empty and null is returned, which the import methods treat as "insert".
	 */
	private String getTrinityMetaSchemaUID(Connection conn, String dbUid, String metaSchName) throws SQLException {
		IDBMetaTable dbTable = new DBMetaTable();
		Map<String, Object> record = new HashMap<String, Object>();
		dbTable.getRecordByDBAndTable(conn, dbUid, metaSchName, record);
		String tableuid = (String) record.get("MetaTableUID");
		return tableuid;
	}

	/****** DTO & Entity **********************************************************************************/

	private RemoteTableDTO convertRemoteTableToDTO(Map<String, String> record) {
		// The key spellings, including "metSchType", must match the maps built in the listing
		// methods, or the DTO fields stay null.
		RemoteTableDTO remoteDto = new RemoteTableDTO();
		remoteDto.databaseuid = record.get("metaDbUID");
		remoteDto.tablename = record.get("metaSchName");
		remoteDto.tabletype = record.get("metSchType");
		remoteDto.tabletype_mapping = record.get("metSchTypeMapping");
		return remoteDto;
	}

	/**
	 * The record must hold an Integer under VersionNumber and Strings under the other keys, or the
	 * casts throw ClassCastException. Missing keys simply leave fields null.
	 */
	private MetadataTableDTO convertMetaTableToDTO(Map<String, Object> record) {
		MetadataTableDTO tableDto = new MetadataTableDTO();
		tableDto.description = (String) record.get("Description");
		tableDto.metadatabaseuid = (String) record.get("MetaDatabaseUID");
		tableDto.metatablename = (String) record.get("MetaTableName");
		tableDto.metatableuid = (String) record.get("MetaTableUID");
		tableDto.tabletype = (String) record.get("TableType");
		tableDto.versionnumber = (Integer) record.get("VersionNumber");
		tableDto.xmldata = (String) record.get("XMLData");
		tableDto.update_time = (String) record.get("UpdateTime");
		return tableDto;
	}

	/**
	 * LayoutType is converted back with convertNumToLayoutType, so every layout DTO read from
	 * storage carries the display form, and the diff compares it with converted remote values.
	 * LayoutSeq, MaxLength, MinLength and Scale must be Integer values in the record.
	 */
	private MetadataTableLayoutDTO convertMetaTableLayoutToDTO(Map<String, Object> record) {
		MetadataTableLayoutDTO layoutDto = new MetadataTableLayoutDTO();
		layoutDto.dbtype = (String) record.get("DBType");
		layoutDto.description = (String) record.get("Description");
		layoutDto.keycol = (String) record.get("KeyCol");
		layoutDto.layoutname = (String) record.get("LayoutName");
		layoutDto.layoutseq = (Integer) record.get("LayoutSeq");
		layoutDto.layouttype = LayoutUtil.convertNumToLayoutType((String) record.get("LayoutType"));
		layoutDto.maxlength = (Integer) record.get("MaxLength");
		layoutDto.metatableuid = (String) record.get("MetaTableUID");
		layoutDto.minlength = (Integer) record.get("MinLength");
		layoutDto.nullable = (String) record.get("Nullable");
		layoutDto.xmldata = (String) record.get("XMLData");
		layoutDto.scale = (Integer) record.get("Scale");
		layoutDto.fixedlength = (String) record.get("FixedLength");
		return layoutDto;
	}
}
