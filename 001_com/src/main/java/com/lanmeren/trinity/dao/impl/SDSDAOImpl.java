/*
 * Reads and writes job records for the SDS screens by opening a connection from ConnectionUtil,
 * handing it to a DBCDSJob, DBJobCheckOutStatus or DBUser object, closing it and returning that
 * object's result. Every method opens its own connection, so no state is shared between calls. The
 * category listing is the one place where the layers combine: it loads the jobs, then adds each
 * job's check-out owner, IP and user name from the check-out status and user tables.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.ISDSDAO;
import com.lanmeren.trinity.db.IDBCDSJob;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBCDSJob;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBUser;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * ISDSDAO implementation 
 *
 */
public class SDSDAOImpl implements ISDSDAO {

	/**
	 * Builds an empty map and lets DBCDSJob.getRecord fill it. The map is returned in whatever
	 * state getRecord leaves it, and the connection is closed in the finally block even when
	 * getRecord throws.
	 */
	@Override
	public Map<String, Object> getSDSJobRecord(String jobuid) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		IDBCDSJob db = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		try {
			db.getRecord(conn, jobuid, map);
		} finally {
			conn.close();
		}
		
		return map;
	}

	/**
	 * Returns every job in the category with three extra keys added to each map: CheckOutUserUID,
	 * FromIp and CheckOutUserName. Only jobs whose Status is "O" or "o" get non-null values, and
	 * the user lookup runs on the same connection as the job query.
	 */
	@Override
	public Vector<Map<String, Object>> getSDSJobRecordsByCategory(String uid) throws Exception {
		Vector<Map<String, Object>> vec = new Vector<Map<String, Object>>();
		IDBCDSJob dbjob = new DBCDSJob();
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus(); 
		IDBUser dbuser = new DBUser();
		
		Connection conn = ConnectionUtil.getConnection();
		try {
		dbjob.getRecordsByCategory(conn, uid, vec);
		
		// Each job map is changed in place, so the vector that is returned holds the enriched
		// maps.
		for (Map<String, Object> job : vec) {
			String jobuid = (String) job.get("JobUID");
			String status = (String) job.get("Status");
			if (status.equals("0")) status = "C"; //Normalize status flag "0" to "C"
			String checkoutuseruid = null;
			String checkoutusername = null;
			
			String checkoutip = null;
			// Because the test ignores case, "o" is also treated as checked out. A Status of "0"
			// has already become "C" and skips this branch. The local status is used only for this
			// test, so the job map's own Status entry keeps the value that was read.
			if (status.equalsIgnoreCase("O")) {
				status = "O";
				Map<String, Object> jobCOS = new HashMap<String, Object>();
				dbcos.getRecord(conn, jobuid, jobCOS);
				// The map that the checks below use is the one returned by
				// getDBJobCheckOutStatusRecord, which reads the check-out record for this job
				// through a connection of its own.
				jobCOS = getDBJobCheckOutStatusRecord(jobuid);
				// An empty map means there is no check-out row, so all three fields stay null.
				if (!jobCOS.isEmpty()) {
					checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
					checkoutip = (String) jobCOS.get("FromIp");
					checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
				}
			}
			
			// These puts run for every job, so callers can rely on the three keys being present
			// even when their values are null.
			job.put("CheckOutUserUID", checkoutuseruid);
			job.put("FromIp", checkoutip);
			job.put("CheckOutUserName", checkoutusername);
		}
		
		} finally {
			conn.close();
		}
		return vec;
	}

	/**
	 * Returns whatever DBCDSJob.getJobName gives for the uid on a connection of its own.
	 */
	@Override
	public String getSDSJobName(String jobuid) throws Exception {
		IDBCDSJob db = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		String ret = db.getJobName(conn, jobuid);
		conn.close();
		
		return ret;
	}

	@Override
	public int insertSDSJob(Map<String, Object> map) throws Exception {
		IDBCDSJob db = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret = db.insert(conn, map);
		conn.close();
		
		return ret;
	}

	@Override
	public int updateSDSJob(Map<String, Object> map) throws Exception {
		IDBCDSJob db = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret = db.update(conn, map);
		conn.close();
		
		return ret;
	}

	/**
	 * Passes the status and uid straight to DBCDSJob.updateStatus and returns nothing, so callers
	 * cannot see how many rows changed.
	 */
	@Override
	public void updateSDSJobStatus(String status, String uid) throws Exception {
		IDBCDSJob dbjob = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		dbjob.updateStatus(conn, status, uid);
		conn.close();
	}

	@Override
	public int deleteSDSJob(String uid) throws Exception {
		IDBCDSJob dbjob = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.delete(conn, uid);
		conn.close();
		
		return ret;
	}

	/**
	 * Also called once for each checked-out job by getSDSJobRecordsByCategory, and each call opens
	 * and closes a connection of its own.
	 */
	@Override
	public Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		
		Connection conn = ConnectionUtil.getConnection();
		dbcos.getRecord(conn, uid, map);
		conn.close();
		
		return map;
	}

	@Override
	public boolean isNameExisting(String categoryuid, String jobname) throws Exception {
		IDBCDSJob dbjob = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbjob.isNameExisting(conn, categoryuid, jobname);
		conn.close();
		
		return ret;
	}

	/**
	 * Same as the two-argument overload, except that jobuid is also passed to
	 * DBCDSJob.isNameExisting.
	 */
	@Override
	public boolean isNameExisting(String categoryuid, String jobuid, String jobname) throws Exception {
		IDBCDSJob dbjob = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbjob.isNameExisting(conn, categoryuid, jobuid, jobname);
		conn.close();
		
		return ret;
	}

	/**
	 * Hands all five values to DBCDSJob.duplicate and returns its int result unchanged.
	 */
	@Override
	public int duplicateSDSJob(String oldjobuid, String newjobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception {
		IDBCDSJob dbjob = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.duplicate(conn, oldjobuid, newjobuid, newjobname, newjobdesc, newcateuid);
		conn.close();
		
		return ret;
	}

	/**
	 * Hands the new name, description and category to DBCDSJob.moveJob for the given job and
	 * returns its int result.
	 */
	@Override
	public int moveSDSJob(String jobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception {
		IDBCDSJob dbjob = new DBCDSJob();
		
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbjob.moveJob(conn, jobuid, newjobname, newjobdesc, newcateuid);
		conn.close();
		
		return ret;
	}
}
