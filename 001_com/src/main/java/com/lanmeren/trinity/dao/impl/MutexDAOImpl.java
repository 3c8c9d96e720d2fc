/*
 * Implements IMutexDAO for mutex records and the jobs linked to each mutex, and the @Service
 * annotation registers it as a Spring bean. Each method opens a connection with
 * ConnectionUtil.getConnection(), makes one call on a new DBMutex or DBMutexJob helper, closes the
 * connection and returns what the helper produced. The class has no fields, so calls share nothing
 * except what ConnectionUtil hands out.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IMutexDAO;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexJob;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

@SuppressWarnings("unchecked")
@Service
public class MutexDAOImpl implements IMutexDAO{
	
	/**
	 * Reads the mutex rows with no filter into a new Vector; the finally block closes the
	 * connection whether or not the helper throws.
	 */
	public Vector<Map<String, Object>> getDBMutexRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>> ();
		IDBMutex mutex = new DBMutex() ;
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	mutex.getRecords(conn, records) ;
	    } finally {
	    	conn.close() ;
	    }
	    
		return records;
	}

	/**
	 * The map is never null; it is empty unless the helper puts entries into it.
	 */
	public Map<String, Object> getDBMutexRecordByUid(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>() ;
		IDBMutex mutex = new DBMutex() ;
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	mutex.getRecordByUid(conn, uid, record);
	    } finally {
	    	conn.close() ;
	    }
	    
		return record;
	}

	public void updateDBMutex(Map<String, Object> record) throws Exception {
		IDBMutex mutex = new DBMutex() ;
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	mutex.update(conn, record);
	    } finally {
	    	conn.close() ;
	    }
	    
	}

	public int insertDBMutex(Map<String, Object> record) throws Exception {
		IDBMutex mutex = new DBMutex() ;
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = mutex.insert(conn, record);
	    } finally {
	    	conn.close() ;
	    }
	    
		return ret;
	}

	public int deleteDBMutex(String mutexUid) throws Exception {
		IDBMutex mutex = new DBMutex() ;
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = mutex.delete(conn, mutexUid);
	    } finally {
	    	conn.close() ;
	    }
	    
		return ret;
	}

	/**
	 * Name check with no uid; the overload below also passes a mutex uid to the helper's
	 * isNameExisting.
	 */
	public boolean isDBMutexNameExisting(String mutexName) throws Exception {
		IDBMutex dbmutex = new DBMutex();
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmutex.isNameExisting(conn, mutexName);
	    conn.close();
	    
		return ret;
	}

	public boolean isDBMutexNameExisting(String mutexUid, String mutexName) throws Exception {
		IDBMutex dbmutex = new DBMutex();
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmutex.isNameExisting(conn, mutexUid, mutexName);
	    conn.close();
	    
		return ret;
	}

	/**
	 * Lists the job rows linked to one mutex uid into a new Vector.
	 */
	public Vector<Map<String, Object>> getDBMutexJobsByMutex(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>> ();
		IDBMutexJob mutexJob = new DBMutexJob() ;
	    Connection conn = ConnectionUtil.getConnection(); 
	    mutexJob.getJobsByMutex(conn, uid, records);
	    conn.close();
	    
		return records;
	}

	/**
	 * Returns a Vector, not a single map, for one job uid, holding whatever detail rows the helper
	 * adds.
	 */
	public Vector<Map<String, Object>> getDBMutexJobDetailByJobUid(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    mutexJob.getJobDetailByJobUid(conn, uid, records);
	    conn.close();
	    
		return records;
	}

	/**
	 * Inserts one job link from a prepared map; the overload below hands the mutex uid and a whole
	 * list of job maps to the helper in one call.
	 */
	public void insertDBMutexJob(Map<String, Object> record) throws Exception {
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    mutexJob.insert(conn, record);
	    conn.close();
	    
	}

	public void insertDBMutexJob(String mutexUid, List<Map<String, String>> jobList) throws Exception {
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	mutexJob.insert(conn, mutexUid, jobList);
	    } finally {
	    	conn.close();
	    }
	    
	}
	
	/**
	 * Passes the mutex uid and the full job list to the helper's update in one call on one
	 * connection, which the finally block then closes.
	 */
	public void updateDBMutexJob(String mutexUid, List<Map<String, String>> jobList) throws Exception {
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	mutexJob.update(conn, mutexUid, jobList);
	    } finally {
	    	conn.close();
	    }
	    
	}

	/**
	 * Deletes job links by mutex uid. The next two methods narrow the delete to listed job uids
	 * under one mutex, or to one job uid with no mutex given.
	 */
	public void deleteDBMutexJobByMutex(String uid) throws Exception {
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    mutexJob.deleteByMutex(conn, uid);
	    conn.close();
	    
	}

	public void deleteDBMutexJobByJobUidList(String mutexUid, List<String> joblist) throws Exception {
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	mutexJob.deleteByJobUidList(conn, mutexUid, joblist);
	    } finally {
	    	conn.close();
	    }
	    
	}

	public void deleteDBMutexJobByJobUid(String jobUid) throws Exception {
		IDBMutexJob mutexJob = new DBMutexJob();
	    Connection conn = ConnectionUtil.getConnection(); 
	    mutexJob.deleteByJobUid(conn, jobUid);
	    conn.close();
		
	}

}
