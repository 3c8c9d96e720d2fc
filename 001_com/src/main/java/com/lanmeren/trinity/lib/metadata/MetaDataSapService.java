/*
 * Reads SAP table and function metadata and sample rows, and copies a SAP table's field list into
 * the stored metadata table and layout records. Each public read method builds a connection from
 * an XML settings string through getSapConnection, passes it to SapTable, SapFunction or a direct
 * BBP_RFC_READ_TABLE call, and closes it in a finally block. insertMetaTableAndLayout creates a
 * new table record at version 1 with one layout row per SAP field. updateMetaTableAndLayout raises
 * the version, archives the current layout rows into history under the old version, and then
 * replaces them. Both map SAP type letters to layout type codes with convertSapLayoutTypeToNum.
 */
package com.lanmeren.trinity.lib.metadata;

import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.sap.Connection;
import com.lanmeren.trinity.lib.sap.SapDriver;
import com.lanmeren.trinity.lib.sap.SapFunction;
import com.lanmeren.trinity.lib.sap.SapTable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MetaDataSapService {

	/**
	 * Returns null when xmlData is null or empty, and the callers pass that null on to SapTable,
	 * SapFunction and SapDriver.close unchanged. The stored password is decrypted with Crypto
	 * before connecting.
	 */
	private Connection getSapConnection(String xmlData) throws SQLException {

		if (xmlData != null && xmlData.getBytes().length > 0) {
			HashMap<String, String> tempMetaDBMap = new XMLDataUtility().parseXMLDataToHashMap(xmlData);

			String user = tempMetaDBMap.get("username");
			String pwd = Crypto.getDecryptString(tempMetaDBMap.get("password"));
			String systemName = tempMetaDBMap.get("sapSystemName");
			String hostIP = tempMetaDBMap.get("sapHostIP");
			String client = tempMetaDBMap.get("sapClient");
			String systemNumber = tempMetaDBMap.get("sapSystemNumber");
			String codePage = tempMetaDBMap.get("sapCodePage");

			return SapDriver.connect(systemName, hostIP, client, systemNumber, codePage, user, pwd);
		}
		return null;
	}

	/**
	 * Each call opens its own connection and closes it afterwards. The returned field maps are
	 * where the insert and update methods read FIELDNAME, FIELDTEXT, TYPE and LENGTH.
	 */
	public List<Map<String, Object>> getTableMetadata(String sapXmlData, String tablename, boolean bPrint)
			throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapTable st = new SapTable();
			return st.getTableMetadata(connect, tablename, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	public List<Map<String, Object>> getTableList(String sapXmlData, String prefix, boolean bPrint) throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapTable st = new SapTable();
			return st.getTableList(connect, prefix, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	public List<Map<String, String>> getBAPIFunctionList(String sapXmlData, boolean bPrint) throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getBAPIFunctionList(connect, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	/**
	 * Same as the overload above, but passes pattern through to SapFunction to narrow the listed
	 * functions.
	 */
	public List<Map<String, String>> getBAPIFunctionList(String sapXmlData, String pattern, boolean bPrint)
			throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getBAPIFunctionList(connect, pattern, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	public List<Map<String, String>> getFunctionList(String sapXmlData, String prefix, boolean bPrint)
			throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getFunctionList(connect, prefix, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	/**
	 * Returns null instead of an empty map when SapFunction.getFunctionMeta reports failure; on
	 * success it returns the map that call filled.
	 */
	public Map<String, Object> getFunctionMeta(String sapXmlData, String func, boolean bPrint) throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			Map<String, Object> metainfo = new HashMap<String, Object>();
			if (!sf.getFunctionMeta(connect, func, metainfo, bPrint)) {
				return null;
			}
			return metainfo;
		} finally {
			SapDriver.close(connect);
		}
	}

	public List<Map<String, String>> getRFCFunctionList(String sapXmlData, boolean bPrint) throws SQLException {
		Connection connect = null;
		try {
			connect = getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getRFCFunctionList(connect, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	/**
	 * Reads up to settingNum rows of tableName via BBP_RFC_READ_TABLE, restricted to the columns
	 * in checkColList, and returns each row as a map from field name to trimmed text. Any failure
	 * is printed and rethrown as JCSRuntimeException, and the connection is closed in every case.
	 */
	public List<Map<String, String>> selectSapSampData(String sapXmlData, List<String> checkColList, String tableName,
			int settingNum) throws SQLException {

		List<Map<String, String>> dataList = new ArrayList<>();
		Connection connect = null;
		try {
			try {
				connect = getSapConnection(sapXmlData);

				JCoFunction func = connect.getFunction("BBP_RFC_READ_TABLE");

				JCoParameterList importParaList = func.getImportParameterList();
				importParaList.setValue("QUERY_TABLE", tableName);
				importParaList.setValue("ROWCOUNT", settingNum);

				JCoParameterList exportParaList = func.getTableParameterList();
				JCoTable tableFields = exportParaList.getTable("FIELDS");
				// Each requested column becomes one FIELDS row. After execution the same table
				// holds the OFFSET and LENGTH of each field within a DATA line.
				for (String colName : checkColList) {
					tableFields.appendRow();
					tableFields.setValue("FIELDNAME", colName);
				}

				connect.execute(func);

				// Copies every column of each FIELDS row into a map. OFFSET and LENGTH are parsed
				// to ints because they drive the slicing of DATA lines below.
				JCoRecordMetaData fieldmeta = tableFields.getRecordMetaData();
				List<Map<String, Object>> metainfo = new ArrayList<Map<String, Object>>();
				for (int n = 0; n < tableFields.getNumRows(); n++) {
					Map<String, Object> m = new HashMap<String, Object>();
					for (int i = 0; i < tableFields.getNumColumns(); i++) {
						String name = fieldmeta.getName(i);
						String value = tableFields.getValue(i).toString();
						if (name.equals("OFFSET") || name.equals("LENGTH")) {
							m.put(name, Integer.parseInt(value));
						} else {
							m.put(name, value);
						}
					}
					metainfo.add(m);
					tableFields.nextRow();
				}

				JCoTable tableData = exportParaList.getTable("DATA");
				long readRecord = 0L;
				for (int n = 0; n < tableData.getNumRows(); n++) {
					readRecord++;
					// Each DATA row holds the whole record as one string in its first column, so
					// fields are cut out by offset and length.
					String data = tableData.getValue(0).toString();
					Map<String, String> row_map = new HashMap<String, String>();
					for (int i = 0; i < metainfo.size(); i++) {
						Map<String, Object> m = metainfo.get(i);
						int offset = (Integer) m.get("OFFSET");
						int length = (Integer) m.get("LENGTH");
						String name = (String) m.get("FIELDNAME");
						String value = null;
						// Example with a 12-character line: offset 10 and length 5 overrun the
						// line, so substring(10) keeps 2 characters; offset 13 lies past the end,
						// so the field gets "". Short trailing fields therefore never throw.
						if (offset <= data.length()) {
							if ((offset + length) <= data.length())
								value = data.substring(offset, offset + length);
							else
								value = data.substring(offset);
							value = value.trim();
							row_map.put(name, value);
						} else {
							row_map.put(name, "");
						}
					}

					dataList.add(row_map);

					tableData.nextRow();
				}

				return dataList;
			} catch (Exception e) {
				e.printStackTrace();

				throw new JCSRuntimeException(e);
			}
		} finally {
			SapDriver.close(connect);
		}
	}

	/**
	 * Re-reads tableName's fields from SAP using the XMLData in dbRecord, then updates the
	 * metadata store through one JDBC connection. It increments the table's VersionNumber, copies
	 * each current layout row into history, deletes the current rows and inserts the new ones.
	 * Close errors are ignored.
	 */
	public void updateMetaTableAndLayout(String metaDbUID, String tableName, String metaSchemaUID,
			Map<String, Object> dbRecord) throws SQLException {
		java.sql.Connection conn = null;
		try {
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBMetaTableLayoutHistory dbLayoutHis = new DBMetaTableLayoutHistory();
			conn = ConnectionUtil.getConnection();

			String sapXmlData = (String) dbRecord.get("XMLData");
			// The SAP read happens before any database write, so a failure here leaves the stored
			// records untouched.
			List<Map<String, Object>> list = new MetaDataSapService().getTableMetadata(sapXmlData, tableName, false);

			Map<String, Object> tempSchData = new HashMap<String, Object>();
			dbTable.getRecord(conn, metaSchemaUID, tempSchData);
			// The unboxing cast throws NullPointerException if VersionNumber is absent. For
			// example, a stored 3 becomes 4, and the history rows are tagged 3.
			int origin_version = (int) tempSchData.get("VersionNumber");
			tempSchData.put("VersionNumber", origin_version + 1);
			dbTable.update(conn, metaSchemaUID, tempSchData);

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
				metaSchLayHisForm.put("XMLData", xmldata);

				// A failed history insert is rethrown as JCSRuntimeException, which stops the
				// method before the current layout rows are deleted.
				try {
					dbLayoutHis.insert(conn, metaSchLayHisForm);
				} catch (Exception e) {
					throw new JCSRuntimeException(e);
				}
			}
			// Deletion must come after the history copy, because the loop above reads the rows
			// being removed.
			dbLayout.deleteByTableUid(conn, metaSchemaUID);

			// LayoutSeq counts from 1 in the order SapTable returned the fields.
			int i = 1;
			for (Map<String, Object> index : list) {
				Map<String, Object> schLayoutForm = new HashMap<String, Object>();
				schLayoutForm.put("MetaTableUID", metaSchemaUID);
				schLayoutForm.put("LayoutName", String.valueOf(index.get("FIELDNAME")));
				schLayoutForm.put("Description", String.valueOf(index.get("FIELDTEXT")));
				schLayoutForm.put("LayoutSeq", i);
				schLayoutForm.put("LayoutType", convertSapLayoutTypeToNum(String.valueOf(index.get("TYPE"))));
				schLayoutForm.put("DBType", String.valueOf(index.get("TYPE")));
				schLayoutForm.put("KeyCol", "0");
				schLayoutForm.put("MinLength", 0);
				// LENGTH is parsed from its string form. A missing value becomes "null" and throws
				// NumberFormatException.
				schLayoutForm.put("MaxLength", Integer.parseInt(String.valueOf(index.get("LENGTH"))));
				schLayoutForm.put("Nullable", "1");
				schLayoutForm.put("XMLData", "");
				schLayoutForm.put("Scale", 0);
				schLayoutForm.put("FixedLength", "");
				dbLayout.insert(conn, schLayoutForm);
				i++;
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
	 * Creates a table record with a random UUID, version 1 and type "T". It then inserts one
	 * layout row per SAP field, with the same defaults as the update path: KeyCol "0", MinLength
	 * 0, Nullable "1" and Scale 0.
	 */
	public void insertMetaTableAndLayout(String dbUid, String tableName, Map<String, Object> dbRecord)
			throws SQLException {
		String sapXmlData = (String) dbRecord.get("XMLData");
		java.sql.Connection conn = null;
		try {
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			conn = ConnectionUtil.getConnection();
			List<Map<String, Object>> list = new MetaDataSapService().getTableMetadata(sapXmlData, tableName, false);

			String metaSchemeUID = java.util.UUID.randomUUID().toString();
			Map<String, Object> metaSchemeData = new HashMap<String, Object>();
			metaSchemeData.put("MetaTableUID", metaSchemeUID);
			metaSchemeData.put("MetaTableName", tableName);
			metaSchemeData.put("MetaDatabaseUID", dbUid);
			metaSchemeData.put("Description", "");
			metaSchemeData.put("TableType", "T");
			metaSchemeData.put("VersionNumber", 1);
			metaSchemeData.put("XMLData", "");
			dbTable.insert(conn, metaSchemeData);

			int i = 1;
			for (Map<String, Object> index : list) {
				Map<String, Object> schLayoutForm = new HashMap<String, Object>();
				schLayoutForm.put("MetaTableUID", metaSchemeUID);
				schLayoutForm.put("LayoutName", String.valueOf(index.get("FIELDNAME")));
				schLayoutForm.put("Description", String.valueOf(index.get("FIELDTEXT")));
				schLayoutForm.put("LayoutSeq", i);
				schLayoutForm.put("LayoutType", convertSapLayoutTypeToNum(String.valueOf(index.get("TYPE"))));
				schLayoutForm.put("DBType", String.valueOf(index.get("TYPE")));
				schLayoutForm.put("KeyCol", "0");
				schLayoutForm.put("MinLength", 0);
				schLayoutForm.put("MaxLength", Integer.parseInt(String.valueOf(index.get("LENGTH"))));
				schLayoutForm.put("Nullable", "1");
				schLayoutForm.put("XMLData", "");
				schLayoutForm.put("Scale", 0);
				schLayoutForm.put("FixedLength", "");
				dbLayout.insert(conn, schLayoutForm);
				i++;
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
	 * Maps single-letter SAP type codes to display type names. Null and unknown codes fall to the
	 * final branch and give "Text".
	 */
	public String convertSapLayoutType(String native_type) {

		if ("b".equals(native_type)) {
			return "Number";
		} else if ("s".equals(native_type)) {
			return "Number";
		} else if ("I".equals(native_type)) {
			return "Number";
		} else if ("C".equals(native_type)) {
			return "Text";
		} else if ("N".equals(native_type)) {
			return "Text";
		} else if ("P".equals(native_type)) {
			return "Decimal";
		} else if ("D".equals(native_type)) {
			return "Date";
		} else if ("T".equals(native_type)) {
			return "Date";
		} else if ("F".equals(native_type)) {
			return "Number";
		} else if ("X".equals(native_type)) {
			return "BLOB";
		} else if ("g".equals(native_type)) {
			return "Text";
		} else if ("y".equals(native_type)) {
			return "BLOB";
		} else {
			return "Text";
		}
	}

	/**
	 * Uses the same branches as convertSapLayoutType but returns the numeric LayoutType codes.
	 * Each code pairs with a name there; for example, "P" gives "9" here and "Decimal" there, and
	 * unknown codes give "1", matching "Text".
	 */
	public String convertSapLayoutTypeToNum(String native_type) {

		if ("b".equals(native_type)) {
			return "2";
		} else if ("s".equals(native_type)) {
			return "2";
		} else if ("I".equals(native_type)) {
			return "2";
		} else if ("C".equals(native_type)) {
			return "1";
		} else if ("N".equals(native_type)) {
			return "1";
		} else if ("P".equals(native_type)) {
			return "9";
		} else if ("D".equals(native_type)) {
			return "3";
		} else if ("T".equals(native_type)) {
			return "3";
		} else if ("F".equals(native_type)) {
			return "2";
		} else if ("X".equals(native_type)) {
			return "6";
		} else if ("g".equals(native_type)) {
			return "1";
		} else if ("y".equals(native_type)) {
			return "6";
		} else {
			return "1";
		}
	}

}
