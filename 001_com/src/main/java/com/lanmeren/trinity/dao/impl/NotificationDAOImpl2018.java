/*
 * Provides notification and notification-list database access over the DBNotification2018 and
 * DBNotificationList2018 helpers. Each method opens a connection through ConnectionUtil, creates a
 * new helper, makes one helper call and closes the connection; nothing is stored between calls.
 * Lookups by target and by user detail return a Vector of row maps. The lookup by uid returns a
 * single HashMap filled by the helper, and none of the list methods take a notificationType
 * argument.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.INotificationDAO2018;
import com.lanmeren.trinity.db.IDBNotification2018;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBNotification2018;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NotificationDAOImpl2018 implements INotificationDAO2018 {

	@Override
	public Vector<Map<String, Object>> getDBNotificationRecordByTarget(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The output vector is passed before the uid, and finally closes the connection even
			// if the query throws.
			nfc.getRecordsByTargetUid( conn, records,uid );
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Map<String, Object> getDBNotificationRecordByUid(String uid) throws Exception {
		// The helper writes into this map. The caller gets it back empty, not null, if nothing is
		// put in.
		Map<String, Object> record = new HashMap<String, Object>();
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		nfc.getRecordByUid( conn,uid ,record);
		conn.close();
		return record;
	}

	@Override
	public void updateDBNotification(Map<String, Object> record) throws Exception {
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		try {
			nfc.update( conn, record );
		} finally {
			conn.close();
		}
		
	}

	@Override
	public int insertDBNotification(Map<String, Object> record) throws Exception {
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The int is computed first; finally then closes the connection before the value
			// reaches the caller.
			int ret = nfc.insert( conn, record );
			return ret;
		} finally {
			conn.close();
		}
	}

	@Override
	public void deleteDBNotification(String nfcUid) throws Exception {
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		try {
			nfc.delete( conn, nfcUid );
		} finally {
			conn.close();
		}
		
	}

	@Override
	public boolean isDBNotificationNameExisting(String targetUid, String nfcName) throws Exception {
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		// Passes only the target uid and the name to the helper.
		boolean ret = nfc.isNameExisting( conn, targetUid,nfcName );
		conn.close();
		return ret;
	}

	@Override
	public boolean isDBNotificationNameExisting(String targetUid, String nfcUid, String nfcName) throws Exception {
		IDBNotification2018 nfc = new DBNotification2018();
		Connection conn = ConnectionUtil.getConnection();
		// This overload also forwards nfcUid, and the helper decides how that extra uid affects
		// the name match.
		boolean ret = nfc.isNameExisting( conn, targetUid,nfcUid,nfcName );
		conn.close();
		return ret;
	}

	@Override
	public Vector<Map<String, Object>> getDBNotificationListByNotification(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		// There is no type filter here: only the uid and the output vector are handed to the
		// helper.
		nfcList.getUserGroupByNotification( conn, uid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBNotificationListUserDetailByUserUid(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getUserDetailByUserUid( conn,uid, records );
		conn.close();
		return records;
	}

	@Override
	public void insertDBNotificationList(Map<String, Object> record) throws Exception {
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.insert( conn,record);
		conn.close();
		
	}

	@Override
	public void insertDBNotificationListByList(String nfcUid, List<List<String>> usergroupList) throws Exception {
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The whole nested list goes to one insertByList call, so all rows use this single
			// connection, which finally closes even if an insert throws.
			nfcList.insertByList( conn,nfcUid,usergroupList);
		} finally {
			conn.close();
		}
		
	}

	@Override
	public void deleteDBNotificationList(String uid) throws Exception {
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.delete( conn,uid);
		conn.close();
		
	}

	@Override
	public void deleteDBNotificationListByUserUidList(String nfcUid, List<String> usergroupList) throws Exception {
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		// Forwards the notification uid together with the list of user-group uids in one helper
		// call.
		nfcList.deleteByUserUidList( conn,nfcUid,usergroupList);
		conn.close();
		
	}

	@Override
	public void updateDBNotificationListByList(String nfcUid, List<List<String>> record) throws Exception {
		IDBNotificationList2018 nfcList = new DBNotificationList2018();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Each inner List<String> in record is interpreted by
			// DBNotificationList2018.updateByList. finally closes the connection whether or not
			// the update succeeds.
			nfcList.updateByList( conn,nfcUid,record);
		} finally {
			conn.close();
		}
		
	}

}
