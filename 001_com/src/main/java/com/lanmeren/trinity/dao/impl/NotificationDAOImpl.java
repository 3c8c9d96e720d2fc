/*
 * Gives callers notification and notification-list database operations without handling JDBC
 * themselves. Each method asks ConnectionUtil for a connection, builds a fresh DBNotification or
 * DBNotificationList helper, makes one helper call with the connection and its own arguments, and
 * closes the connection before returning. The class keeps no fields, so calls share no state and
 * need no particular order. Read methods create an empty Vector, pass it to the helper to fill,
 * and return that same Vector.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.INotificationDAO;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NotificationDAOImpl implements INotificationDAO{
	
	@Override
	public Vector<Map<String, Object>> getDBNotificationRecordByTarget(String uid) throws Exception
	{
		// The helper receives this Vector as an argument rather than returning rows. If it adds
		// nothing, the caller gets an empty Vector, never null.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The argument order here is connection, output vector, key. getRecordByUid below
			// takes the key before the output.
			nfc.getRecordsByTargetUid( conn, records,uid );
		} finally {
			// The finally block closes the connection whether the lookup completes or throws, and
			// any exception still propagates to the caller.
			conn.close();
		}
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBNotificationRecordByUid(String uid) throws Exception
	{
		// Although the lookup is by a single uid, the result comes back as a Vector of row maps,
		// empty if the helper adds none.
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		// The key comes before the output vector here, the reverse of getRecordsByTargetUid.
		nfc.getRecordByUid( conn,uid ,record);
		conn.close();
		return record;
	}
	
	@Override
	public void updateDBNotification(Map<String, Object> record) throws Exception
	{
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		try {
			nfc.update( conn, record );
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int insertDBNotification(Map<String, Object> record) throws Exception
	{
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		// ret is declared outside the try so it can be returned after finally. Definite assignment
		// holds because an exception from insert skips the return entirely.
		int ret;
		try {
			// Whatever int the helper reports is passed through unchanged; DBNotification decides
			// what it means.
			ret = nfc.insert( conn, record );
		} finally {
			conn.close();
		}
		return ret;
	}
	
	@Override
	public void deleteDBNotification(String nfcUid) throws Exception
	{
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		try {
			nfc.delete( conn, nfcUid );
		} finally {
			conn.close();
		}
	}
	
	@Override
	public boolean isDBNotificationNameExisting(String targetUid,String nfcName) throws Exception
	{
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = nfc.isNameExisting( conn, targetUid,nfcName );
		conn.close();
		return ret;
	}
	
	/**
	 * This overload does the same name check but also forwards nfcUid. The helper decides how that
	 * extra uid affects the match.
	 */
	@Override
	public boolean isDBNotificationNameExisting(String targetUid, String nfcUid, String nfcName) throws Exception
	{
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = nfc.isNameExisting( conn, targetUid,nfcUid,nfcName );
		conn.close();
		return ret;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBNotificationListByNotification(String uid, String notificationType) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		// notificationType is forwarded as the last helper argument, after the output vector,
		// while uid comes before the vector.
		nfcList.getUserGroupByNotification( conn,uid, records, notificationType);
		conn.close();
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBNotificationListUserDetailByUserUid(String uid) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getUserDetailByUserUid( conn,uid, records );
		conn.close();
		return records;
	}
	
	@Override
	public void insertDBNotificationList(Map<String, Object> record) throws Exception
	{	
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.insert( conn,record);
		conn.close();
	}
	
	@Override
	public void insertDBNotificationListByList(String nfcUid,List<List<String>> usergroupList, String notificationType) throws Exception
	{	
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The whole nested list goes to one insertByList call, so every row is written through
			// this single connection, which finally closes even if one row fails.
			nfcList.insertByList( conn,nfcUid,usergroupList, notificationType);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public void deleteDBNotificationList(String uid) throws Exception
	{
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.delete( conn,uid);
		conn.close();
	}
	
	@Override
	public void deleteDBNotificationListByUserUidList(String nfcUid, List<String> usergroupList) throws Exception
	{
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		// This overload has no type argument; the overload further down forwards a
		// notificationType as well.
		nfcList.deleteByUserUidList( conn,nfcUid,usergroupList);
		conn.close();
	}
	
	@Override
	public void updateDBNotificationListByList(String nfcUid,List<List<String>> record) throws Exception
	{
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The nested record list is handed over as is. Each inner List<String> is interpreted
			// by DBNotificationList.updateByList, not here.
			nfcList.updateByList( conn,nfcUid,record);
		} finally {
			conn.close();
		}
	}

	@Override
	public void updateByUidAndType(Map<String, Object> record) throws Exception {
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The whole map is forwarded, so whichever keys updateByUidAndType reads must already
			// be present in record.
			nfc.updateByUidAndType( conn,record);
		} finally {
			conn.close();
		}
		
	}

	@Override
	public void deleteDBNotificationListByUserUidList(String nfcUid, List<String> usergroupList, String notificationType) throws Exception {
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		// The same delete as the two-argument overload, with notificationType appended as the
		// final helper argument.
		nfcList.deleteByUserUidList( conn,nfcUid,usergroupList, notificationType );
		conn.close();
		
	}

	@Override
	public void updateDBNotificationListByList(String nfcUid, List<List<String>> record, String notificationType) throws Exception {
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		// This overload forwards notificationType after the record list.
		nfcList.updateByList(conn,nfcUid,record, notificationType);
		conn.close();
	}

	@Override
	public void deleteDBNotification(String nfcUid, String notificationType) throws Exception {
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		// Calls the helper's three-argument delete, which takes the notification uid and type.
		nfc.delete( conn, nfcUid, notificationType );
		conn.close();
		
	}

	@Override
	public void deleteDBNotificationList(String uid, String notificationType) throws Exception {
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.delete( conn,uid,notificationType);
		conn.close();
		
	}

	@Override
	public void updateByUidAndTypeB(Map<String, Object> record) throws Exception {
		IDBNotification nfc = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		// Delegates to the helper's updateByUidAndTypeB with the caller's map unchanged.
		nfc.updateByUidAndTypeB( conn,record);
		conn.close();
		
	}

	@Override
	public void updateTypeBByList(String nfcUid, List<List<String>> record, String notificationType) throws Exception {
		IDBNotificationList nfcList = new DBNotificationList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Forwards all three arguments to updateTypeBByList. finally closes the connection
			// even when the update throws.
			nfcList.updateTypeBByList( conn,nfcUid,record, notificationType);
		} finally {
			conn.close();
		}
		
	}

}
