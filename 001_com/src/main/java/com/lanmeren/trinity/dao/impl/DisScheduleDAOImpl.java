/*
 * Wraps two schedule stores, the DIS schedule and the meta-table schedule, so that each read,
 * insert, update or delete runs on its own connection from ConnectionUtil. Each method builds a
 * new DB-layer object and passes it the connection together with an empty map or the caller's
 * record. It then returns that map or the int the DB layer reports. Nothing is kept between calls.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IDisScheduleDAO;
import com.lanmeren.trinity.db.IDBMetaTableSchedule;
import com.lanmeren.trinity.db.dis.IDBDisSchedule;
import com.lanmeren.trinity.db.dis.impl.DBDisSchedule;
import com.lanmeren.trinity.db.impl.DBMetaTableSchedule;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class DisScheduleDAOImpl implements IDisScheduleDAO{

	@Override
	public Map<String, Object> getScheduleByUid(String uid) throws Exception {
		// The map starts empty and DBDisSchedule.getRecord fills it in place; the caller gets this
		// same map back.
		Map<String, Object> record = new HashMap<String,Object>();
		IDBDisSchedule schedule = new DBDisSchedule();
		Connection con = ConnectionUtil.getConnection();
		try {
			schedule.getRecord(con, uid, record);
		} finally {
			con.close();
		}
		return record;
	}

	@Override
	public int insertSchedule(Map<String, Object> record) throws Exception {
		IDBDisSchedule schedule = new DBDisSchedule();
		Connection con = ConnectionUtil.getConnection();
		// rs is assigned inside the try and returned after the finally block, so the connection is
		// closed before the count leaves the method.
		int rs;
		try {
			rs = schedule.insert(con, record);
		} finally {
			con.close();
		}
		return rs;
	}

	@Override
	public int updateSchedule(Map<String, Object> record) throws Exception {
		IDBDisSchedule schedule = new DBDisSchedule();
		Connection con = ConnectionUtil.getConnection();
		int rs;
		try {
			rs = schedule.update(con, record);
		} finally {
			con.close();
		}
		return rs;
	}

	@Override
	public int deleteSchedule(String uid) throws Exception {
		IDBDisSchedule schedule = new DBDisSchedule();
		Connection con = ConnectionUtil.getConnection();
		int rs;
		try {
			rs = schedule.delete(con, uid);
		} finally {
			con.close();
		}
		return rs;
	}

	@Override
	public Map<String, Object> getMetatableSchedule(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String,Object>();
		// Meta-table schedules come from DBMetaTableSchedule, a different DB class from the DIS
		// schedule above, though both are looked up by uid.
		IDBMetaTableSchedule schedule = new DBMetaTableSchedule();
		Connection con = ConnectionUtil.getConnection();
		schedule.getRecord(con, uid, record);
		con.close();
		return record;
	}

	@Override
	public int insertMetatableSchedule(Map<String, Object> record) throws Exception {
		IDBMetaTableSchedule schedule = new DBMetaTableSchedule();
		Connection con = ConnectionUtil.getConnection();
		int rs;
		try {
			rs = schedule.insert(con, record);
		} finally {
			con.close();
		}
		return rs;
	}

	@Override
	public int updateMetatableSchedule(Map<String, Object> record) throws Exception {
		IDBMetaTableSchedule schedule = new DBMetaTableSchedule();
		Connection con = ConnectionUtil.getConnection();
		int rs = schedule.update(con, record);
		con.close();
		return rs;
	}

}
