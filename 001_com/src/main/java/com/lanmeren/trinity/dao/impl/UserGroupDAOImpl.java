/*
 * Wraps each DBUserGroup operation (list, get, insert, update and delete) in a connection from
 * ConnectionUtil. Every method closes that connection in a finally block, so it is released even
 * when the database call throws.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IUserGroupDAO;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.impl.DBUserGroup;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * IUserGroupDAO implementation 
 *
 */
public class UserGroupDAOImpl implements IUserGroupDAO {

	/**
	 * Returns all user group rows in the vector that getRecords fills, or an empty vector if it
	 * adds none.
	 */
	@Override
	public Vector<Map<String, Object>> getDBUserGroupRecords() throws Exception {
		Vector<Map<String, Object>> vec = new Vector<Map<String, Object>>();
		IDBUserGroup dbentity = new DBUserGroup();
		
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbentity.getRecords(conn, vec);
		} finally {
			conn.close();
		}
		
		return vec;
	}

	/**
	 * Returns the map that getRecord fills for the uid, in whatever state that call leaves it.
	 */
	@Override
	public Map<String, Object> getDBUserGroupRecord(String uid) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		IDBUserGroup dbentity = new DBUserGroup();
		
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbentity.getRecord(conn, uid, map);
		} finally {
			conn.close();
		}
		
		return map;
	}

	@Override
	public int insertDBUserGroup(Map<String, Object> map) throws Exception {
		IDBUserGroup dbentity = new DBUserGroup();
		
		Connection conn = ConnectionUtil.getConnection();
		// ret is declared outside the try so that it can be returned after the finally block. It
		// is only returned when the call has assigned it without throwing.
		int ret;
		try {
			ret = dbentity.insert(conn, map);
		} finally {
			conn.close();
		}
		
		return ret;
	}

	@Override
	public int updateDBUserGroup(Map<String, Object> map) throws Exception {
		IDBUserGroup dbentity = new DBUserGroup();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret;
		try {
			ret = dbentity.update(conn, map);
		} finally {
			conn.close();
		}
		
		return ret;
	}

	/**
	 * Returns the int result of DBUserGroup.delete for the group uid unchanged.
	 */
	@Override
	public int deleteDBUserGroup(String groupuid) throws Exception {
		IDBUserGroup dbentity = new DBUserGroup();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret;
		try {
			ret = dbentity.delete(conn, groupuid);
		} finally {
			conn.close();
		}
		
		return ret;
	}

}
