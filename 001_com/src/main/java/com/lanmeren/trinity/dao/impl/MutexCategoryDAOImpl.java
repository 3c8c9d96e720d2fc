/*
 * Backs the IMutexCategoryDAO operations on mutex categories, the mutexes in them and the
 * relations between the two. Every method opens its own connection through
 * ConnectionUtil.getConnection() and creates a new DBMutexCategory, DBMutex or DBMutexRelation
 * helper. It runs one helper call, closes the connection and returns the helper's result or the
 * container it filled. No state is kept between calls, so each method works on a separate
 * connection. Nothing here groups several calls into one transaction.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IMutexCategoryDAO;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBMutexRelation;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBMutexRelation;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class MutexCategoryDAOImpl implements IMutexCategoryDAO {
	
	/**
	 * Fetches relation rows with no filter: the helper receives only the connection and a new
	 * Vector.
	 */
	public Vector<Map<String, Object>> getDBMutexRelationRecords() throws Exception {
		Vector<Map<String, Object>> recordsMutexRelation = new Vector<Map<String, Object>> ();
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmxrelation.getRecords(conn, recordsMutexRelation) ;
	    // The Vector already holds the helper's maps when the connection is closed, so the
	    // returned rows remain usable afterwards.
	    conn.close();
	    
		return recordsMutexRelation;
	}
	
	public Vector<Map<String, Object>> getDBMutexRelationRecordsByMutexCategory(String mxcategoryuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>> ();
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmxrelation.getRecordsByMutexCategory(conn, mxcategoryuid, records);
	    conn.close();
	    
		return records;
	}
	
	/**
	 * Fills one map, not a Vector, from the job uid and the type argument; the map is empty unless
	 * the helper adds entries.
	 */
	public Map<String, Object> getDBMutexRelationRecordsByMutexRelation(String jobuid, String type) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>() ;
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmxrelation.getRecordsByMutexRelation(conn, jobuid, record, type);
	    conn.close();
	    
		return record;
	}

	public int insertDBMutexRelation(Map<String, Object> record) throws Exception {
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    // The finally block closes the connection even when the insert throws, so the exception
	    // reaches the caller without leaving this connection open.
	    try {
	    	ret = dbmxrelation.insert(conn, record);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
		
	}

	/**
	 * Removes relations by mutex uid alone and returns the helper's int.
	 */
	public int deleteDBMutexRelationByMutex(String mutexuid) throws Exception {
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmxrelation.delete(conn, mutexuid);
	    } finally {
	    	conn.close();
	    }
		return ret;
		
	}

	/**
	 * Needs both the category uid and the mutex uid, so the delete is limited to that one pairing;
	 * the helper's outcome is not passed back.
	 */
	public void deleteDBMutexRelation(String mxcategoryuid, String mutexuid) throws Exception {
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmxrelation.delete(conn, mxcategoryuid, mutexuid);
	    conn.close();
		
	}

	/**
	 * Moves one mutex from the old category uid to the new one in a single helper call on one
	 * connection, returning the helper's int.
	 */
	public int moveDBMutexRelation(String oldmxcategoryuid, String newmxcategoryuid,String mutexuid) throws Exception {
		IDBMutexRelation dbmxrelation = new DBMutexRelation() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmxrelation.move(conn, oldmxcategoryuid, newmxcategoryuid, mutexuid);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
	}
	
	public Vector<Map<String, Object>> getDBMutexCategoryRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>> ();
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmxcategory.getRecords(conn, records);
	    conn.close();
	    
		return records;
	}
	
	public Map<String, Object> getDBMutexCategoryRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>() ;
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmxcategory.getRecord(conn, uid, record);
	    conn.close();
	    
		return record;
	}

	/**
	 * Checks the name with no uid given; the overload below also passes a category uid to the
	 * helper's isNameExisting.
	 */
	public boolean isDBMutexCategoryNameExisting(String mxcategoryName) throws Exception {
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmxcategory.isNameExisting(conn, mxcategoryName);
	    conn.close();
	    
		return ret;
		
	}

	public boolean isDBMutexCategoryNameExisting(String mxcategoryUid, String mxcategoryName) throws Exception {
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmxcategory.isNameExisting(conn, mxcategoryUid, mxcategoryName);
	    conn.close();
	    
		return ret;
		
	}

	/**
	 * Returns the boolean from the helper's isContainCategory for this category uid, unchanged.
	 */
	public boolean isDBMutexCategoryContainMutex(String mxcategoryuid) throws Exception {
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmxcategory.isContainCategory(conn, mxcategoryuid);
	    conn.close();
	    
		return ret;
		
	}

	public int insertDBMutexCategory(Map<String, Object> record) throws Exception {
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmxcategory.insert(conn, record);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
		
	}

	public int updateDBMutexCategory(Map<String, Object> record) throws Exception {
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmxcategory.update(conn, record);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
		
	}

	public int deleteDBMutexCategory(String mxcategoryuid) throws Exception {
		IDBMutexCategory dbmxcategory = new DBMutexCategory();
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmxcategory.delete(conn, mxcategoryuid);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
		
	}
	
	/**
	 * Reads one mutex by uid inside try/finally; the map is returned as the helper left it, empty
	 * if the helper added nothing.
	 */
	public Map<String, Object> getDBMutexRecord(final String mutexUID) throws Exception {
		Map<String, Object> record = new HashMap<String, Object> ();
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	dbmutex.getRecordByUid(conn, mutexUID, record);
	    } finally {
	    	conn.close();
	    }
	    
		return record;
	}
	
	/**
	 * This overload passes a map as the filter to the helper's getRecordsByMutexCategory, after
	 * the Vector. The String overload below instead calls getRecordByMutexCategory with the uid
	 * first.
	 */
	public Vector<Map<String, Object>> getDBMutexRecordsByMutexCategory(Map<String, Object> record) throws Exception {
		Vector<Map<String, Object>> recordsCate = new Vector<Map<String, Object>> ();
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmutex.getRecordsByMutexCategory(conn, recordsCate, record);
	    conn.close();
	    
		return recordsCate;
	}
	
	public Vector<Map<String, Object>> getDBMutexRecordsByMutexCategory(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>> ();
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    dbmutex.getRecordByMutexCategory(conn, uid, records);
	    conn.close();
	    
		return records;
	}
	
	/**
	 * The name check is scoped by the category uid; the three-argument overload below also passes
	 * a mutex uid to the helper.
	 */
	public boolean isDBMutexNameExisting(String mxcategoryUID, String mutexName) throws Exception {
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmutex.isNameExisting(conn, mxcategoryUID, mutexName);
	    conn.close();
	    
		return ret;
	}
	
	public boolean isDBMutexNameExisting(String mxcategoryUID, String mutexUID, String mutexName) throws Exception {
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    boolean ret = dbmutex.isNameExisting(conn, mxcategoryUID, mutexUID, mutexName);
	    conn.close();
	    
		return ret;
	}
	
	public int insertDBMutex(Map<String, Object> record) throws Exception {
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmutex.insert(conn, record);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
	}
	
	/**
	 * Returns nothing, so only an exception tells the caller the update failed; the finally block
	 * closes the connection in either case.
	 */
	public void updateDBMutex(Map<String, Object> record) throws Exception {
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    try {
	    	dbmutex.update(conn, record);
	    } finally {
	    	conn.close();
	    }
	}
	
	public int deleteDBMutex(String mutexuid) throws Exception {
		IDBMutex dbmutex = new DBMutex() ;	
	    Connection conn = ConnectionUtil.getConnection(); 
	    int ret;
	    try {
	    	ret = dbmutex.delete(conn, mutexuid);
	    } finally {
	    	conn.close();
	    }
	    
		return ret;
	}

}
