/*
 * Reads plugin, plugin category and license data from the database and checks plugin licenses
 * against LicenseUtilImpl. Many public methods follow one pattern: open a connection from
 * ConnectionUtil, hand it and an empty collection to a DB helper that fills it, close the
 * connection and return the collection. getPluginInitData drives the largest path: it loads
 * category records, then for each category reads its plugin IDs and each plugin's license-joined
 * record, validating keys and collecting failure messages. A key of "*" is accepted without
 * validation, while a null key never counts as licensed.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.ILicenseUtil;
import com.lanmeren.trinity.dao.IPluginDAO;
import com.lanmeren.trinity.db.IDBPlugin;
import com.lanmeren.trinity.db.IDBPluginCategory;
import com.lanmeren.trinity.db.IDBPluginCategoryList;
import com.lanmeren.trinity.db.IDBPluginProperty;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.db.dis.impl.DBDisConfig;
import com.lanmeren.trinity.db.impl.DBPlugin;
import com.lanmeren.trinity.db.impl.DBPluginCategory;
import com.lanmeren.trinity.db.impl.DBPluginCategoryList;
import com.lanmeren.trinity.db.impl.DBPluginProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class PluginDAOImpl implements IPluginDAO {
	/**
	 * Fills the vector with plugin rows joined to their license data, limited by the given type.
	 */
	public Vector<Map<String, Object>> getDBPluginRecords(
			String type) throws Exception {
		Vector<Map<String, Object>> pluginRecords = new Vector<Map<String, Object>>();
		IDBPlugin dbplugin = new DBPlugin();
		Connection conn = ConnectionUtil.getConnection();
		dbplugin.getRecordsJoinLicense(conn, type, pluginRecords);
		conn.close();
		return pluginRecords;
		
	}
	public Map<String, Object> getDBPluginRecord(
			String pluginId) throws Exception {
		Map<String, Object> pluginRecords = new HashMap<String, Object>();
		IDBPlugin dbplugin = new DBPlugin();
		Connection conn = ConnectionUtil.getConnection();
		dbplugin.getRecordJoinLicense(conn, pluginId, pluginRecords);
		conn.close();
		return pluginRecords;
		
	}
	// Uses the caller's connection and leaves it open
	private Map<String, Object> getDBPluginRecord(
			String pluginId, Connection conn) throws Exception {
		Map<String, Object> pluginRecords = new HashMap<String, Object>();
		IDBPlugin dbplugin = new DBPlugin();
		dbplugin.getRecordJoinLicense(conn, pluginId, pluginRecords);
		return pluginRecords;
	}
	public Vector<Map<String, Object>> getDBPluginPropertyRecords() throws Exception{
		Vector<Map<String, Object>> pluginAttrRecords = new Vector<Map<String, Object>>();
		IDBPluginProperty dbpluginprop = new DBPluginProperty();
		Connection conn = ConnectionUtil.getConnection();
		dbpluginprop.getRecords(conn, pluginAttrRecords);
		conn.close();
		return pluginAttrRecords;
	}
	/**
	 * Unlike getDBPluginPropertyRecords, which loads every property row, this restricts the rows
	 * to one plugin ID.
	 */
	public Vector<Map<String, Object>> getDBPluginPropertyRecord(
			String pluginId) throws Exception {
		Vector<Map<String, Object>> pluginAttrRecords = new Vector<Map<String, Object>>();
		IDBPluginProperty dbpluginprop = new DBPluginProperty();
		Connection conn = ConnectionUtil.getConnection();
		dbpluginprop.getRecords(conn, pluginId, pluginAttrRecords);
		conn.close();
		return pluginAttrRecords;
	}
	
	public Map<String, Object> getDBPluginCategoryRecord(
			String pluginName) throws Exception {
		Map<String, Object> pluginRecords = new HashMap<String, Object>();
		IDBPluginCategory dbplugincat = new DBPluginCategory();
		Connection conn = ConnectionUtil.getConnection();
		dbplugincat.getRecord(conn, pluginName, pluginRecords);
		conn.close();
		return pluginRecords;
	}
	
	public Vector<Map<String, Object>> getDBPluginCategoryRecords() throws Exception {
		Vector<Map<String, Object>> pluginRecords = new Vector<Map<String, Object>>();
		IDBPluginCategory dbplugincat = new DBPluginCategory();
		Connection conn = ConnectionUtil.getConnection();
		// Only categories whose type is one of these seven codes are returned, so any other
		// category never reaches getPluginInitData.
		dbplugincat.getRecordsByType(conn, pluginRecords, new String []{"B", "D", "H", "O", "R", "N", "C"});
		conn.close();
		return pluginRecords;
	}

	/**
	 * Opens its own connection rather than reusing the one initPluginByIDs passes around, so two
	 * connections are open during that call.
	 */
	private Vector<Map<String, Object>> getDBPluginCategoryListRecords(String pluginName) throws Exception {
		Vector<Map<String, Object>> pluginRecords = new Vector<Map<String, Object>>();
		IDBPluginCategoryList dbplugincat = new DBPluginCategoryList();
		Connection conn = ConnectionUtil.getConnection();
		dbplugincat.getRecordsByPluginName(conn, pluginRecords, pluginName);
		conn.close();
		return pluginRecords;
	}

	/**
	 * The LinkedHashMap keeps keys in the order the category records arrive. A category whose
	 * Activate is "0" is stored under its name plus "_Status", e.g. "Report" becomes
	 * "Report_Status"; any other value uses the bare name. Each value is the {"Data", "Msg"} map
	 * from initPluginByIDs. The single connection shared by every category is closed in the
	 * finally block even if validation throws.
	 */
	public Map<String, Object> getPluginInitData() throws Exception {
		Map<String, Object> ret = new LinkedHashMap<>();
		Vector<Map<String, Object>> records = getDBPluginCategoryRecords();
		ILicenseUtil licenseUtil = new LicenseUtilImpl();
		Connection conn = ConnectionUtil.getConnection();
		try {
			for(Map<String, Object> record : records) {
				String activate = (String) record.get("Activate");
				String pluginName = (String) record.get("PluginName");
				if(activate.equals("0")) {
					ret.put(pluginName + "_Status", initPluginByIDs(pluginName, licenseUtil, conn));
				} else {
					ret.put(pluginName, initPluginByIDs(pluginName, licenseUtil, conn));
				} 
			}
		} finally {
			conn.close();
		}
		return ret;
	}
	/**
	 * Each plugin ID in the category is resolved to its license-joined record over the caller's
	 * connection. A null key drops the plugin from Data, and "*" adds it without validation. Any
	 * other key is validated, and a status other than "OK" appends "(name) status<br>" to the
	 * message, but the plugin is still added to Data. The message is always wrapped in html tags,
	 * so a category with no failures yields "<html></html>".
	 */
	private Map<String, Object> initPluginByIDs(String pluginName, ILicenseUtil licenseUtil, Connection conn) throws Exception {
		Map<String, Object> ret = new HashMap<>();
		List<Map<String, Object>> retList = new LinkedList<>();
		Vector<Map<String, Object>> pluginids = getDBPluginCategoryListRecords(pluginName);
		String msg = "<html>";
		for(Map<String, Object> record : pluginids) {
			 String pluginId = (String) record.get("PluginId");
			 Map<String, Object> plg = getDBPluginRecord(pluginId, conn);
			 String licensegroup = (String) plg.get("LicenseGroup");
			 String key = (String) plg.get("LicenseKey");
			 if(key == null) {
				 continue;
			 } else {
				 if(key.equals("*")) {
					 retList.add(plg);
					 continue;
				 }
				 // A non-empty license group replaces the plugin ID for validation, e.g. plugin
				 // "P1" in group "G" is checked as validateLicense("G", key).
				 if(licensegroup != null && !licensegroup.isEmpty()) {
					 pluginId = licensegroup;
				 }
				 Map<String, String> rest = licenseUtil.validateLicense(pluginId, key);
				 if(!"OK".equals(rest.get("PluginStatus"))) {
					 msg += "(" + plg.get("PluginName") + ") " + rest.get("PluginStatus") + "<br>";
				 }
				 retList.add(plg);
			 }
		}
		msg += "</html>";
		ret.put("Data", retList);
		ret.put("Msg", msg);
		return ret;
	}

	/**
	 * The lc/np.type setting picks where the key comes from: when it is 1 the key is read through
	 * getDBPluginLicense, which opens a second connection; otherwise it is the LicenseKey of the
	 * joined record. No license-group substitution happens here, so the key is always validated
	 * under pluginID itself. Null gives false, "*" gives true, anything else is true only when the
	 * status is "OK".
	 */
	public boolean validatePlugin(String pluginID) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			ILicenseUtil licenseUtil = new LicenseUtilImpl();
			String key = null;
			Integer type = getNPType(conn);
			if(type != null && type.intValue() == 1) {
				key = getDBPluginLicense(pluginID);
			} else {
				Map<String, Object> plg = getDBPluginRecord(pluginID, conn);
				key = (String) plg.get("LicenseKey");
			}
			if(key == null) {
				return false;
			} else {
				if(key.equals("*")) {
					return true;
				}
				Map<String, String> rest = licenseUtil.validateLicense(pluginID, key);
				if(!"OK".equals(rest.get("PluginStatus"))) {
					return false;
				}
				return true;
			}
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Applies the same null, "*" and "OK" rules as validatePlugin to a key already in hand,
	 * without touching the database; the three config-based checks below delegate to it.
	 */
	public boolean validateLicense(String module, String license) throws Exception {
		ILicenseUtil licenseUtil = new LicenseUtilImpl();
		if(license == null) {
			return false;
		} else {
			if(license.equals("*")) {
				return true;
			}
			Map<String, String> rest = licenseUtil.validateLicense(module, license);
			if(!"OK".equals(rest.get("PluginStatus"))) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * The record map starts empty, so if the helper stores no "Value" for module "dm" and config
	 * "license", the license is null and the result is false.
	 */
	public boolean validateDmLicense() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		IDBDisConfig dis = new DBDisConfig();
		Map<String, Object> record = new HashMap<>();
		try {
			dis.getRecordsByPK(conn, "dm", "license", record);
			String license = (String) record.get("Value");
			return validateLicense("dm", license);
		} finally {
			conn.close();
		}
	}

	/**
	 * Same lookup and rules as validateDmLicense, for module "bigdata".
	 */
	public boolean validateBigDataLicense() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		IDBDisConfig dis = new DBDisConfig();
		Map<String, Object> record = new HashMap<>();
		try {
			dis.getRecordsByPK(conn, "bigdata", "license", record);
			String license = (String) record.get("Value");
			return validateLicense("bigdata", license);
		} finally {
			conn.close();
		}
	}

	/**
	 * Same lookup and rules as validateDmLicense, for module "metamanserver".
	 */
	public boolean validateMetamanLicense() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		IDBDisConfig dis = new DBDisConfig();
		Map<String, Object> record = new HashMap<>();
		try {
			dis.getRecordsByPK(conn, "metamanserver", "license", record);
			String license = (String) record.get("Value");
			return validateLicense("metamanserver", license);
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Groups category plugin names by their Type, e.g. rows (A, "B"), (C, "B"), (D, "H") give {B:
	 * [A, C], H: [D]}. The first row whose type is null or the text "null" makes the whole method
	 * return null rather than an empty or partial map.
	 */
	public Map<String, List<String>> getPluginBarByType() throws Exception {
		Vector<Map<String, Object>> pluginRecords = new Vector<Map<String, Object>>();
		IDBPluginCategory dbplugincat = new DBPluginCategory();
		Connection conn = ConnectionUtil.getConnection();
		dbplugincat.getRecords(conn, pluginRecords);
		conn.close();
		Map<String, List<String>> retMap = new HashMap<>();
		Iterator<Map<String, Object>> it = pluginRecords.iterator();
		while(it.hasNext()) {
			Map<String, Object> data = it.next();
			String type = (String) data.get("Type");
			if(type == null || "null".equals(type)) {
				return null;
			}
			String pluginName = (String) data.get("PluginName");
			List<String> pluginList = retMap.get(type);
			if(pluginList == null) {
				pluginList = new LinkedList<>();
				retMap.put(type, pluginList);
			}
			pluginList.add(pluginName);
		}
		return retMap;
	}

	/**
	 * Maps each plugin class name to its category's plugin name. If a class appears under several
	 * categories, put overwrites, so the last row read wins, and the query has no ORDER BY to fix
	 * which row that is.
	 */
	public Map<String, String> getDMPluginMappingData() throws Exception {
		Map<String, String> retMap = new HashMap<>();
		Connection conn = ConnectionUtil.getConnection();
		String sql = "SELECT pl.pluginname, p.classname FROM plugin p JOIN plugincategorylist pl ON p.pluginid = pl.pluginid ";
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			String pluginName = rs.getString("pluginname");
			String className = rs.getString("classname");
			retMap.put(className, pluginName);
		}
		conn.close();
		return retMap;
	}
	public String getDBPluginLicense(String pluginId) throws Exception{
		IDBPlugin dbplugin = new DBPlugin();
		Connection conn = ConnectionUtil.getConnection();
		String license = dbplugin.getPluginLicense(conn, pluginId);
		conn.close();
		return license;
	}

	/**
	 * Returns null when the lc/np.type row is missing, its value is not an integer, or the query
	 * fails, since errors are printed rather than thrown. The statement and result set are closed
	 * here, but the connection is left open for the caller.
	 */
	private Integer getNPType(Connection conn) throws Exception {
		Integer ret = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select value from disconfig where module = ? and configname = ?");
			ps.setString(1, "lc");
			ps.setString(2, "np.type");
			rs = ps.executeQuery();
			if (rs.next()) {
				try {
					// Integer.valueOf throws NumberFormatException for a null or non-numeric
					// value, and the empty catch leaves ret null in that case.
					ret = Integer.valueOf(rs.getString(1));
				} catch (NumberFormatException ex) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
