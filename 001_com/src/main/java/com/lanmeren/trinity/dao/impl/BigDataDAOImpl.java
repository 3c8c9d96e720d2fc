/*
 * Reads big-data object, job, job-property, library and plugin records through the db layer. Each
 * reader opens its own connection from ConnectionUtil, fills a Vector of row maps and closes the
 * connection in a finally block. getPluginInitData is the multi-step path: it loads plugin
 * categories of type "S", and for each category gathers its plugins, joins each with its license
 * row and validates non-wildcard keys through LicenseUtilImpl. getLibPath builds on getDBLib to
 * return a comma-separated list of system-library paths.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IBigDataDAO;
import com.lanmeren.trinity.dao.ILicenseUtil;
import com.lanmeren.trinity.db.IDBBDJobProp;
import com.lanmeren.trinity.db.IDBBDLib;
import com.lanmeren.trinity.db.IDBBDObj;
import com.lanmeren.trinity.db.IDBBDObjJob;
import com.lanmeren.trinity.db.IDBPluginCategory;
import com.lanmeren.trinity.db.IDBPluginCategoryList;
import com.lanmeren.trinity.db.impl.DBBDJobProp;
import com.lanmeren.trinity.db.impl.DBBDLib;
import com.lanmeren.trinity.db.impl.DBBDObj;
import com.lanmeren.trinity.db.impl.DBBDObjJob;
import com.lanmeren.trinity.db.impl.DBPluginCategory;
import com.lanmeren.trinity.db.impl.DBPluginCategoryList;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BigDataDAOImpl implements IBigDataDAO {

	@Override
	public Vector<Map<String, Object>> getDBObjRecords(String type)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBDObj bdobj = new DBBDObj();
		Connection conn = ConnectionUtil.getConnection();
		try {
			bdobj.getRecords(conn, type, records);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Categories are read over a connection that is closed before the second one, used for every
	 * per-plugin license join, is opened.
	 */
	@Override
	public Map<String, Object> getPluginInitData() throws Exception {

		Map<String, Object> ret = new HashMap<String, Object>();
		
		
		Vector<Map<String, Object>> records = this.getDBPluginCategoryRecords();

		ILicenseUtil licenseUtil = new LicenseUtilImpl();
		Connection conn = ConnectionUtil.getConnection();
		try {
			for (Map<String, Object> record: records) {
				String activate = (String) record.get("Activate");
				String pluginName = (String) record.get("PluginName");
				
				// When Activate is "0", the result goes under name+"_Status"; otherwise it goes
				// under the bare name. For example, plugin X with Activate "0" is stored as
				// "X_Status".
				if(activate.equals("0")){
					ret.put(pluginName+"_Status", this.initPluginByName(pluginName, licenseUtil, conn));
				}else{
					ret.put(pluginName, this.initPluginByName(pluginName, licenseUtil, conn));
				}		
			}
		} finally{
			conn.close();
		}

		return ret;

	}

	private Vector<Map<String, Object>> getDBPluginCategoryRecords()
			throws Exception {
		Vector<Map<String, Object>> pluginRecords = 
				new Vector<Map<String, Object>>();
		IDBPluginCategory dbplugincat = new DBPluginCategory(); 	
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Only categories of type "S" are loaded.
			dbplugincat.getRecordsByType(conn, pluginRecords, new String[]{"S"});
		} finally {
			conn.close();
		}
		return pluginRecords;
	}

	private Vector<Map<String, Object>> getDBPluginCategoryListRecords(String pluginName)
			throws Exception {
		Vector<Map<String, Object>> pluginRecords = 
				new Vector<Map<String, Object>>();
		IDBPluginCategoryList dbplugincat = new DBPluginCategoryList(); 	
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbplugincat.getRecordsByPluginName(conn, pluginRecords, pluginName);
		} finally {
			conn.close();
		}
		return pluginRecords;
	}

	/**
	 * Returns a map with "Data", the list of joined plugin rows, and "Msg", an HTML string of
	 * license problems. The caller's connection serves the joins, while the plugin id list comes
	 * over a separate connection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> initPluginByName(String pluginName, 
			ILicenseUtil licenseUtil, Connection conn) throws Exception{

		Map<String, Object> ret = new HashMap<String, Object>();
		List<Map<String, Object>> retList = new LinkedList<Map<String, Object>>();


		Vector<Map<String, Object>> pluginids = 
				getDBPluginCategoryListRecords(pluginName);

		String msg = "<html>";

		IDBBDObj bdobj = new DBBDObj();

		for (Map<String, Object> record : pluginids) {

			String pluginId = (String) record.get("PluginId");

			Map<String, Object> plg = new HashMap<String, Object>(); 
			bdobj.getRecordJoinLicense(conn, pluginId, plg);

			String key = (String) plg.get("LicenseKey");
				
			// A plugin with no LicenseKey in its joined row is left out of Data entirely.
			if ( key == null )
				continue;

			// The key "*" is accepted without validation.
			if ( key.equals("*") ){
				retList.add(plg);
				continue;
			}

			Map<String, String> rest = licenseUtil.validateLicense(pluginId, key);

			// Plugins whose status is not "OK" are still added to Data. They differ only by a line
			// in Msg, such as "(Name) STATUS<br>", built from BDObjName and the returned status.
			if ("OK".equals(
					rest.get("PluginStatus")) ){						
				retList.add(plg);
			}else{
				retList.add(plg);
				msg += "("+plg.get("BDObjName")+") "+ rest.get("PluginStatus") + "<br>";
			}

		}

		// With no failing licenses, Msg is just "<html></html>".
		msg += "</html>";

		ret.put("Data", retList);
		ret.put("Msg", msg);

		return ret;
	}

	@Override
	public Vector<Map<String, Object>> getDBObjJobRecords(String cat)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBDObjJob bdobj = new DBBDObjJob();
		Connection conn = ConnectionUtil.getConnection();
		try {
			bdobj.getRecords(conn, cat, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBObjJobPropRecords(String jobId)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBDJobProp bdobj = new DBBDJobProp();
		Connection conn = ConnectionUtil.getConnection();
		try {
			bdobj.getDBJobPropRecords(conn, jobId, records);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * The LinkedHashMap keeps the row order; a repeated BDJobName keeps its first position but
	 * takes its last value.
	 */
	@Override
	public Map<String, String> getToolBarData() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBDJobProp bdobj = new DBBDJobProp();
		Connection conn = ConnectionUtil.getConnection();
		try {
			bdobj.getToolBarData(conn, records);
		} finally {
			conn.close();
		}
		Map<String, String> retMap = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			String id = (String) rec.get("BDJobName");
			String value = (String) rec.get("BDJobPropValue");
			retMap.put(id, value);
		}
		return retMap;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBLib(String objId, String version)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBDLib bdobj = new DBBDLib();
		Connection conn = ConnectionUtil.getConnection();
		try {
			bdobj.getRecords(conn, objId, version, records);
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
		return records;
	}
	
	/**
	 * Only rows of type "system-library" count. Each path is preceded by a comma, the leading
	 * comma is dropped, and every "lib/bigdata/" is removed. For example, lib/bigdata/a.jar and
	 * lib/bigdata/b.jar give "a.jar,b.jar".
	 */
	@Override
	public String getLibPath(String objId, String version) {
		StringBuilder sb = new StringBuilder();
		try {
			Vector<Map<String, Object>> records = this.getDBLib(objId, version);
			for (Map<String, Object> map : records) {
				if ("system-library".equals(map.get("BDLibType"))) {
					sb.append(",");
					sb.append(map.get("BDLibPath"));					
				}
			}
		} catch (Exception e) {
			// lookup failures yield an empty path
		}
		// No matching rows, or a lookup that failed before any match, give an empty string.
		return sb.length() > 0 ? sb.substring(1).replaceAll("lib/bigdata/", "") : "";
	}

}
