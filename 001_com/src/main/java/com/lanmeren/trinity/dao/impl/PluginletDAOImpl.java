/*
 * Wraps the plugin, category, check-out status, relation and user table helpers behind one DAO
 * API. Every public method opens its own connection from ConnectionUtil, creates a new helper
 * object, makes the calls it needs, and closes the connection in a finally block. No fields are
 * kept, so calls share no state. Reads return Vectors or Maps that the helper fills in place. The
 * category listing also merges check-out details into each row. Plugin inserts and updates store
 * an MD5 of the plugin XML along with the row.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.tool.PluginletUtil;
import com.lanmeren.trinity.dao.IPluginletDAO;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBPluginletCheckOutStatus;
import com.lanmeren.trinity.db.IDBPluginletRelation;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBPluginletCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBPluginletRelation;
import com.lanmeren.trinity.db.impl.DBUser;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class PluginletDAOImpl implements IPluginletDAO {
	/**
	 * ret starts empty and is filled by the helper, so a query that adds nothing returns an empty
	 * Vector rather than null.
	 */
	public Vector<Map<String, Object>> getDBPluginletRecords() throws Exception {
		Vector<Map<String, Object>> ret = new Vector<Map<String, Object>>();
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			p.getRecords(conn, ret);
		} finally {
			// Closing in finally releases the connection even when the helper throws. The
			// exception still reaches the caller.
			conn.close();
		}
		return ret;
	}

	/**
	 * Returns an empty map, not null, when getRecordByUid adds no entries for the uid.
	 */
	public Map<String, Object> getDBPluginletRecordByUid(String uid)
			throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			p.getRecordByUid(conn, uid, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * One connection serves the category query and every per-row check-out and user lookup. The
	 * rows are changed in place before they are returned.
	 */
	public Vector<Map<String, Object>> getDBPluginletRecordsByCategory(
			String uid) throws Exception {
		Vector<Map<String, Object>> ret = new Vector<Map<String, Object>>();
		IDBPluginlet p = new DBPluginlet();
		IDBPluginletCheckOutStatus dbfcos = new DBPluginletCheckOutStatus();
		IDBUser dbuser = new DBUser();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			p.getRecordByCategory(conn, uid, ret);
			for (Map<String, Object> data : ret) {
				String pluginletuid = (String) data.get("PluginletUID");
				// Status is read as a String and must be non-null, because equalsIgnoreCase is
				// called on it below.
				String status = (String) data.get("Status");
				if ("I".equalsIgnoreCase(status)) {
					status = "C";
				}
				String checkoutuseruid = null;
				String checkoutusername = null;
				String checkoutip = null;
				// Only a Status equal to O, ignoring case, triggers the check-out lookup. Any
				// other value, including I (mapped to C above), leaves all three check-out values
				// null.
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobfCOS = new HashMap<String, Object>();
					// The check-out record is keyed by the plugin uid. The user name is then
					// looked up from the CheckOutUserUID that this record holds.
					dbfcos.getRecord(conn, pluginletuid, jobfCOS);
					checkoutuseruid = (String) jobfCOS.get("CheckOutUserUID");
					checkoutip = (String) jobfCOS.get("FromIp");
					checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
				}
				// All three keys are written to every row, so callers can read them without
				// checking. For example, a row with Status C gets CheckOutUserUID, FromIp and
				// CheckOutUserName all set to null.
				data.put("CheckOutUserUID", checkoutuseruid);
				data.put("FromIp", checkoutip);
				data.put("CheckOutUserName", checkoutusername);
			}
		} finally {
			conn.close();
		}
		return ret;
	}

	public String getDBPluginletName(String uid) throws Exception {
		IDBPluginlet dbpluginlet = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// Returning inside try still runs the finally block, so the connection is closed
			// before the name reaches the caller.
			return dbpluginlet.getPluginletName(conn, uid);
		} finally {
			conn.close();
		}
	}

	public void updateDBPluginlet(Map<String, Object> data) throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// The caller's map is changed: an MD5 entry computed from PluginletXML is added before
			// the update. The connection is already open here, so the finally block closes it even
			// if hashing fails.
			String xmldata = (String) data.get("PluginletXML");
			String xmlMD5 = PluginletUtil.getPluginletMD5(xmldata);
			data.put("MD5", xmlMD5);
			p.update(conn, data);
		} finally {
			conn.close();
		}
	}

	public void updateDBPluginletStatus(String status, String uid)
			throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			p.updateStatus(conn, status, uid);
		} finally {
			conn.close();
		}
	}

	public int insertDBPluginlet(Map<String, Object> data) throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			String xmldata = (String) data.get("PluginletXML");
			// Same MD5 step as the update path, so inserted rows carry a hash of their XML. The
			// int result comes straight from the helper's insert.
			String xmlMD5 = PluginletUtil.getPluginletMD5(xmldata);
			data.put("MD5", xmlMD5);
			return p.insert(conn, data);
		} finally {
			conn.close();
		}
	}

	public int insertDBPluginletFromVC(Map<String, Object> data)
			throws Exception {
		IDBPluginlet dbpluginlet = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// Unlike insertDBPluginlet, no MD5 is computed here, and the map goes to insertFromVC
			// unchanged.
			return dbpluginlet.insertFromVC(conn, data);
		} finally {
			conn.close();
		}
	}

	public int deleteDBPluginlet(String uid) throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return p.delete(conn, uid);
		} finally {
			conn.close();
		}
	}

	public boolean isDBPluginletNameExisting(String name) throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// The one-argument form checks the name alone. The overload below also passes a uid to
			// the helper's isNameExisting.
			return p.isNameExisting(conn, name);
		} finally {
			conn.close();
		}
	}

	public boolean isDBPluginletNameExisting(String uid, String name)
			throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return p.isNameExisting(conn, uid, name);
		} finally {
			conn.close();
		}
	}

	public List<String> hasJobUseDBPluginlet(String pluginletUid)
			throws Exception {
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// The List comes back directly from the helper's hasJobUse call.
			return p.hasJobUse(conn, pluginletUid);
		} finally {
			conn.close();
		}
	}

	public Vector<Map<String, Object>> hasJobUseDetailDBPluginlet(
			String pluginletUid) throws Exception {
		Vector<Map<String, Object>> ret = new Vector<Map<String, Object>>();
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// The detail variant fills a fresh Vector instead of returning the helper's own
			// collection.
			p.hasJobUseDetail(conn, pluginletUid, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public Vector<Map<String, Object>> getDBPluginletRecordsByType(String type)
			throws Exception {
		Vector<Map<String, Object>> ret = new Vector<Map<String, Object>>();
		IDBPluginlet p = new DBPluginlet();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			p.getRecordsByType(conn, type, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public Map<String, Object> getDBPluginletCheckOutStatusRecord(String uid)
			throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		IDBPluginletCheckOutStatus dbfcos = new DBPluginletCheckOutStatus();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// Returns an empty map when the helper finds nothing for this uid.
			dbfcos.getRecord(conn, uid, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public int insertDBPluginletCheckOutStatus(Map<String, Object> data)
			throws Exception {
		IDBPluginletCheckOutStatus dbfcos = new DBPluginletCheckOutStatus();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// Insert and delete of check-out status return whatever int the helper reports.
			return dbfcos.insert(conn, data);
		} finally {
			conn.close();
		}
	}

	public int deleteDBPluginletCheckOutStatus(String pluginlet_uid)
			throws Exception {
		IDBPluginletCheckOutStatus dbfcos = new DBPluginletCheckOutStatus();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return dbfcos.delete(conn, pluginlet_uid);
		} finally {
			conn.close();
		}
	}

	public Vector<Map<String, Object>> getDBPluginletCategoryRecords()
			throws Exception {
		Vector<Map<String, Object>> ret = new Vector<Map<String, Object>>();
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			pluginletcate.getRecords(conn, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public Map<String, Object> getDBPluginletCategoryRecord(String uid)
			throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			pluginletcate.getRecord(conn, uid, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public boolean isDBPluginletCategoryNameExisting(String name)
			throws Exception {
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.isNameExisting(conn, name);
		} finally {
			conn.close();
		}
	}

	public boolean isDBPluginletCategoryNameExisting(String uid, String name)
			throws Exception {
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.isNameExisting(conn, uid, name);
		} finally {
			conn.close();
		}
	}

	public boolean isDBPluginletCategoryContainPluginlet(String uid)
			throws Exception {
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// Delegates to the category helper's isContainCategory with the category uid.
			return pluginletcate.isContainCategory(conn, uid);
		} finally {
			conn.close();
		}
	}

	public int insertDBPluginletCategory(Map<String, Object> data)
			throws Exception {
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.insert(conn, data);
		} finally {
			conn.close();
		}
	}

	public int updateDBPluginletCategory(Map<String, Object> data)
			throws Exception {
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.update(conn, data);
		} finally {
			conn.close();
		}
	}

	public int deleteDBPluginletCategory(String uid) throws Exception {
		IDBPluginletCategory pluginletcate = new DBPluginletCategory();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.delete(conn, uid);
		} finally {
			conn.close();
		}
	}

	public Vector<Map<String, Object>> getDBPluginletRelation() throws Exception {
		Vector<Map<String, Object>> ret = new Vector<Map<String, Object>>();
		IDBPluginletRelation pluginletcate = new DBPluginletRelation();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			pluginletcate.getRecords(conn, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public Map<String, Object> getDBPluginletRelationRecordByPluginlet(
			String pluginletuid) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		IDBPluginletRelation pluginletcate = new DBPluginletRelation();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// The relation row for a plugin is read into a fresh map, which stays empty if the
			// helper adds nothing.
			pluginletcate.getRecordByPluginlet(conn, pluginletuid, ret);
		} finally {
			conn.close();
		}
		return ret;
	}

	public int insertDBPluginletRelation(Map<String, Object> data)
			throws Exception {
		IDBPluginletRelation pluginletcate = new DBPluginletRelation();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.insert(conn, data);
		} finally {
			conn.close();
		}
	}

	public int deleteDBPluginletRelation(String uid) throws Exception {
		IDBPluginletRelation pluginletcate = new DBPluginletRelation();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			return pluginletcate.delete(conn, uid);
		} finally {
			conn.close();
		}
	}

	public int moveDBPluginletRelation(String oldcategoryUid,
			String newcategoryUid, String pluginletUid) throws Exception {
		IDBPluginletRelation pluginletcate = new DBPluginletRelation();
		Connection conn = com.lanmeren.trinity.lib.util.ConnectionUtil
				.getConnection();
		try {
			// Arguments are passed to move in the order old category, new category, plugin uid.
			return pluginletcate.move(conn, oldcategoryUid, newcategoryUid,
					pluginletUid);
		} finally {
			conn.close();
		}
	}
}
