/*
 * Reads the structure of forms and views from a Notes database and records it as meta-table and
 * layout rows in a relational store. Connection settings arrive as an XML string. Each Notes read
 * parses that string, decrypts the password and opens a new Notes session, then finds a form or
 * view by name. The insert path creates a table row at version 1 plus one layout row per field or
 * column. The update path bumps the version, copies the current layout rows into history under the
 * old version, deletes them and writes fresh ones. Each write method uses one JDBC connection and
 * closes it in finally.
 */
package com.lanmeren.trinity.lib.metadata;

import com.lanmeren.notes.driver.NotesDriver;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.notes.NotesFormComparator;
import com.lanmeren.trinity.lib.notes.NotesViewComparator;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import de.bea.domingo.DDatabase;
import de.bea.domingo.DForm;
import de.bea.domingo.DView;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class MetaDataNotesService {

	/**
	 * Parses xmlData into a key/value map, decrypts the stored password, and opens a Notes session
	 * with the host, IOR, server and database name from that map. A null or empty string returns
	 * null without connecting. Any failure from the driver is rethrown wrapped in
	 * JCSRuntimeException. Every Notes read in this class comes through here, so each public read
	 * opens its own session.
	 */
	private DDatabase getNotesConnection(String xmlData) throws SQLException {
		if (xmlData != null && xmlData.getBytes().length > 0) {

			HashMap<String, String> tempMetaDBMap = new XMLDataUtility().parseXMLDataToHashMap(xmlData);

			String user = tempMetaDBMap.get("username");
			String pwd = Crypto.getDecryptString(tempMetaDBMap.get("password"));
			String notesHostIP = tempMetaDBMap.get("notesHostIP");
			String notesServerName = tempMetaDBMap.get("notesServerName");
			String notesDBName = tempMetaDBMap.get("notesDBName");
			String notesIor = tempMetaDBMap.get("notesIor");
			try {
				return NotesDriver.connect(notesHostIP, notesIor, user, pwd, notesServerName, notesDBName);
			} catch (Exception e) {
				throw new JCSRuntimeException(e);
			}

		} else {
			return null;
		}
	}

	private DForm getNotesFormByName(List<DForm> formList, String tableName) {
		return NotesDriver.getNotesFormByName(formList, tableName);
	}

	/**
	 * Opens a new session on each call, so a caller that needs both the fields and the aliases of
	 * one form connects twice.
	 */
	private List<DForm> getNotesFormList(String xmlData) throws SQLException {

		DDatabase ddb = this.getNotesConnection(xmlData);
		try {
			return NotesDriver.getNotesFormList(ddb);
		} catch (Exception e1) {
			throw new JCSRuntimeException(e1);
		}
	}

	private DView getNotesViewByName(List<DView> viewList, String tableName) {
		return NotesDriver.getNotesViewByName(viewList, tableName);
	}

	private Map<String, String> getNotesViewDetail(DView view) {
		return NotesDriver.getNotesViewDetail(view);
	}

	private List<DView> getNotesViewList(String xmlData) throws SQLException {
		DDatabase ddb = this.getNotesConnection(xmlData);
		try {
			return NotesDriver.getNotesViewList(ddb);
		} catch (Exception e1) {
			throw new JCSRuntimeException(e1);
		}
	}

	// maps Notes item types (text, date/time, number) to layout type codes
	private String convertNotesLayoutTypeToNum(int native_type) {
		// Any native type other than the three listed yields "0", which convertLayoutType maps to
		// "Others".
		if (1280 == native_type)
			return "1";
		else if (1024 == native_type)
			return "5";
		else if (768 == native_type)
			return "2";
		else
			return "0";
	}

	/**
	 * Returns one map per form field, in the order form.getFields() yields them, with the keys
	 * Field and LayoutType. LayoutType is the code from convertNotesLayoutTypeToNum, so a field of
	 * native type 768 is stored as "2", which convertLayoutType later turns into "Number".
	 */
	public List<Map<String, String>> getFormFields(String xmlData, String tableName) throws SQLException {
		List<Map<String, String>> retList = new LinkedList<Map<String, String>>();
		List<DForm> formList = this.getNotesFormList(xmlData);
		DForm form = this.getNotesFormByName(formList, tableName);
		for (String field : form.getFields()) {
			String layoutTypeValue = convertNotesLayoutTypeToNum(form.getFieldType(field));
			Map<String, String> map = new HashMap<String, String>();
			map.put("Field", field);
			map.put("LayoutType", layoutTypeValue);
			retList.add(map);
		}
		return retList;
	}

	/**
	 * Looks up the named view in a fresh view list and returns NotesDriver's detail map. The
	 * insert and update paths use each key of that map as a layout name and its value as the
	 * description.
	 */
	public Map<String, String> getNotesViewDetail(String xmlData, String tableName) throws SQLException {

		List<DView> viewList = this.getNotesViewList(xmlData);
		DView view = this.getNotesViewByName(viewList, tableName);
		return this.getNotesViewDetail(view);
	}

	/**
	 * Returns the aliases the form reports; insertMetaTableAndLayout joins them into the table
	 * description.
	 */
	public List<String> getFormAlias(String xmlData, String tableName) throws SQLException {

		List<DForm> formList = this.getNotesFormList(xmlData);
		DForm form = this.getNotesFormByName(formList, tableName);
		return form.getAliases();
	}

	public List<String> getNotesViewNameList(String xmlData) throws SQLException {
		List<String> ret = new LinkedList<String>();
		List<DView> viewList = this.getNotesViewList(xmlData);

		// The sort works on a copy, so the list returned by NotesDriver is not reordered, and the
		// names come back in NotesViewComparator order.
		List<DView> newViewList = new LinkedList<DView>();
		newViewList.addAll(viewList);
		Collections.sort(newViewList, new NotesViewComparator());

		for (DView view : newViewList) {
			ret.add(view.getName());
		}
		return ret;
	}

	public List<String> getNotesFormNameList(String xmlData) throws SQLException {
		List<DForm> formList = this.getNotesFormList(xmlData);

		// As with views, the form list is copied before sorting and the names follow
		// NotesFormComparator order.
		List<DForm> newFormList = new LinkedList<DForm>();
		newFormList.addAll(formList);
		Collections.sort(newFormList, new NotesFormComparator());

		List<String> ret = new LinkedList<String>();
		for (DForm form : newFormList) {
			ret.add(form.getName());
		}
		return ret;
	}

	/**
	 * Rebuilds the stored layout of an existing meta table from the current Notes form (notesType
	 * "F") or view ("V"), with connection settings taken from the XMLData entry of dbRecord. The
	 * steps run on one connection in this order: read the table row, read Notes, bump the version,
	 * copy each layout row into history, delete the layout rows, insert new ones. With any other
	 * notesType, the version is still bumped and the old rows are archived and deleted, but no new
	 * rows are inserted.
	 */
	public void updateMetaTableAndLayout(String metaDbUID, String tableName, String metaSchemaUID, String notesType,
			Map<String, Object> dbRecord) throws SQLException {
		Connection conn = null;
		try {
			String xmlData = (String) dbRecord.get("XMLData");
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBMetaTableLayoutHistory dbLayoutHis = new DBMetaTableLayoutHistory();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> tempSchData = new HashMap<String, Object>();
			// getRecord fills tempSchData in place with the current table row, and the same map,
			// with its version changed, is written back by update.
			dbTable.getRecord(conn, metaSchemaUID, tempSchData);
			// VersionNumber must be present as an Integer, or unboxing fails before anything is
			// updated. For example, version 3 makes the table 4, while the history rows below are
			// stored under 3.
			// The Notes form or view is read before anything is changed, so an unreachable server
			// or a missing form fails while the table and its layout are still intact.
			List<Map<String, String>> formFieldsList = null;
			Map<String, String> columnMap = null;
			if ("F".equals(notesType)) {
				formFieldsList = this.getFormFields(xmlData, tableName);
			} else if ("V".equals(notesType)) {
				columnMap = this.getNotesViewDetail(xmlData, tableName);
			}
			int origin_version = (Integer) tempSchData.get("VersionNumber");
			tempSchData.put("VersionNumber", origin_version + 1);
			dbTable.update(conn, metaSchemaUID, tempSchData);

			// Holds the layout rows as they stand before the rebuild. Each one is copied field by
			// field into a history row keyed by MetaTableUID and the old version.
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
				// A failed history insert stops the update before the old layout rows are
				// deleted.
				try {
					dbLayoutHis.insert(conn, metaSchLayHisForm);
				} catch (Exception e) {
					throw new JCSRuntimeException(e);
				}
			}
			// delete old records and save the records into the table
			dbLayout.deleteByTableUid(conn, metaSchemaUID);

			// Form fields are numbered from LayoutSeq 1 in the order getFormFields returned them.
			// DBType comes from convertLayoutType, so code "0" gives "Others" and "5" gives
			// "Datetime". MinLength 0, MaxLength 128 and Nullable "1" are fixed defaults for every
			// row.
			if (notesType.equals("F")) {
				int i = 1;
				for (Map<String, String> fieldMap : formFieldsList) {
					String field = fieldMap.get("Field");
					String layoutTypeValue = fieldMap.get("LayoutType");
					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaSchemaUID);
					schLayoutForm.put("LayoutName", field);
					schLayoutForm.put("Description", "");
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", layoutTypeValue);
					schLayoutForm.put("DBType", this.convertLayoutType(layoutTypeValue));
					schLayoutForm.put("KeyCol", "0");
					schLayoutForm.put("MinLength", 0);
					schLayoutForm.put("MaxLength", 128);
					schLayoutForm.put("Nullable", "1");
					schLayoutForm.put("XMLData", "");
					schLayoutForm.put("Scale", 0);
					schLayoutForm.put("FixedLength", "0");

					dbLayout.insert(conn, schLayoutForm);
					i++;
				}
			} else if (notesType.equals("V")) {
				// Every view column gets LayoutType "0" and DBType "Others", the same pair
				// convertLayoutType gives for "0". LayoutSeq follows the entry order of columnMap.
				int i = 1;
				for (Map.Entry<String, String> entry : columnMap.entrySet()) {
					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaSchemaUID);
					schLayoutForm.put("LayoutName", entry.getKey());
					schLayoutForm.put("Description", entry.getValue());
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", "0");
					schLayoutForm.put("DBType", "Others");
					schLayoutForm.put("KeyCol", "0");
					schLayoutForm.put("MinLength", 0);
					schLayoutForm.put("MaxLength", 128);
					schLayoutForm.put("Nullable", "1");
					schLayoutForm.put("XMLData", "");
					dbLayout.insert(conn, schLayoutForm);
					i++;
				}
			}
		} finally {
			// Failures while closing are ignored, so an exception thrown in the try body is the
			// one the caller sees.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	// insert meta table and layout
	public void insertMetaTableAndLayout(String dbUid, String tableName, String notesType, Map<String, Object> dbRecord)
			throws SQLException {
		// Creates a new meta table under dbUid with a random UUID, VersionNumber 1 and TableType
		// equal to notesType, then adds one layout row per form field or view column. For any
		// notesType other than "F" or "V", a connection is opened and closed and nothing is
		// written.
		String xmlData = (String) dbRecord.get("XMLData");
		Connection conn = null;
		try {
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			conn = ConnectionUtil.getConnection();
			// The form branch reads Notes twice, once for fields and once for aliases, before
			// anything is inserted.
			if (notesType.equals("F")) {
				List<Map<String, String>> formFieldsList = this.getFormFields(xmlData, tableName);
				String desc = "";
				List<String> fAlias = this.getFormAlias(xmlData, tableName);
				// Aliases are joined with ", " after an "Alias : " prefix, and the trailing
				// separator is cut off: aliases a and b give "Alias : a, b". A form with no
				// aliases keeps an empty description.
				if (fAlias.size() != 0) {
					desc = "Alias : ";
					for (String alias : fAlias) {
						desc += alias + ", ";
					}
					desc = desc.substring(0, desc.length() - 2);
				}
				// The generated UID links every layout row below to this table row.
				String metaSchemeUID = UUID.randomUUID().toString();
				Map<String, Object> metaSchemeData = new HashMap<String, Object>();
				metaSchemeData.put("MetaTableUID", metaSchemeUID);
				metaSchemeData.put("MetaTableName", tableName);
				metaSchemeData.put("MetaDatabaseUID", dbUid);
				metaSchemeData.put("Description", desc);
				metaSchemeData.put("TableType", notesType);
				metaSchemeData.put("VersionNumber", 1);
				metaSchemeData.put("XMLData", "");

				// run scheme insert sql
				dbTable.insert(conn, metaSchemeData);

				int i = 1;
				for (Map<String, String> fieldMap : formFieldsList) {
					String field = fieldMap.get("Field");
					String layoutTypeValue = fieldMap.get("LayoutType");
					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaSchemeUID);
					schLayoutForm.put("LayoutName", field);
					schLayoutForm.put("Description", "");
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", layoutTypeValue);
					schLayoutForm.put("DBType", this.convertLayoutType(layoutTypeValue));
					schLayoutForm.put("KeyCol", "0");
					schLayoutForm.put("MinLength", 0);
					schLayoutForm.put("MaxLength", 128);
					schLayoutForm.put("Nullable", "1");
					schLayoutForm.put("XMLData", "");
					schLayoutForm.put("Scale", 0);
					schLayoutForm.put("FixedLength", "");

					dbLayout.insert(conn, schLayoutForm);
					i++;
				}
			} else if (notesType.equals("V")) {
				// The view is read from Notes before the table row is inserted, as in the form
				// branch.
				Map<String, String> columnMap = this.getNotesViewDetail(xmlData, tableName);
				String metaSchemeUID = UUID.randomUUID().toString();
				Map<String, Object> metaSchemeData = new HashMap<String, Object>();
				metaSchemeData.put("MetaTableUID", metaSchemeUID);
				metaSchemeData.put("MetaTableName", tableName);
				metaSchemeData.put("MetaDatabaseUID", dbUid);
				metaSchemeData.put("Description", "");
				metaSchemeData.put("TableType", notesType);
				metaSchemeData.put("VersionNumber", 1);
				metaSchemeData.put("XMLData", "");

				// run scheme insert sql
				dbTable.insert(conn, metaSchemeData);
				
				int i = 1;
				for (Map.Entry<String, String> entry : columnMap.entrySet()) {
					Map<String, Object> schLayoutForm = new HashMap<String, Object>();
					schLayoutForm.put("MetaTableUID", metaSchemeUID);
					schLayoutForm.put("LayoutName", entry.getKey());
					schLayoutForm.put("Description", entry.getValue());
					schLayoutForm.put("LayoutSeq", i);
					schLayoutForm.put("LayoutType", "0");
					schLayoutForm.put("DBType", "Others");
					schLayoutForm.put("KeyCol", "0");
					schLayoutForm.put("MinLength", 0);
					schLayoutForm.put("MaxLength", 128);
					schLayoutForm.put("Nullable", "1");
					schLayoutForm.put("XMLData", "");
					dbLayout.insert(conn, schLayoutForm);
					i++;
				}
			}
		} finally {
			// As in the update path, a failure to close is ignored so it cannot replace an earlier
			// exception.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Maps a layout code to its DB type name. Codes "1" to "9", "0", "A" and "B" each have a name,
	 * and null or any other code falls back to "Text". The codes produced by
	 * convertNotesLayoutTypeToNum are "1", "5", "2" and "0", which give Text, Datetime, Number and
	 * Others.
	 */
	public String convertLayoutType(String native_type) {
		if ("1".equals(native_type)) {
			return "Text";
		} else if ("2".equals(native_type)) {
			return "Number";
		} else if ("3".equals(native_type)) {
			return "Date";
		} else if ("4".equals(native_type)) {
			return "Time";
		} else if ("5".equals(native_type)) {
			return "Datetime";
		} else if ("6".equals(native_type)) {
			return "BLOB";
		} else if ("7".equals(native_type)) {
			return "CLOB";
		} else if ("8".equals(native_type)) {
			return "Timestamp";
		} else if ("9".equals(native_type)) {
			return "Decimal";
		} else if ("0".equals(native_type)) {
			return "Others";
		} else if ("A".equals(native_type)) {
			return "Float";
		} else if ("B".equals(native_type)) {
			return "Double";
		}
		return "Text";
	}

}
