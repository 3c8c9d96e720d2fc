/*
 * Reads and writes job and table metadata records over one JDBC connection that the caller hands
 * in at construction. Each method makes a new helper from the db.impl package and gives it that
 * shared connection. Most methods also pass an empty HashMap or Vector for the helper to fill,
 * then return that container; the rest return the helper's int or string. The class never opens,
 * commits or closes the connection, so the caller decides when to commit and must close it after
 * the last call. Every call made through one instance runs on that same connection.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMetaLookupTable;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTable;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMetaLookupTable;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Hides the compiler's unchecked generic conversion warnings for the whole class; it has no effect
 * at run time.
 */
@SuppressWarnings("unchecked")
public class MetadataDAOSignleConn {
	/**
	 * Set only by the constructor and read by every method. No method replaces or closes it, so
	 * its lifetime belongs to whoever built this object.
	 */
	private Connection conn = null;
	
	public MetadataDAOSignleConn(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * The map is created empty here and filled by the helper, so the caller gets an empty map,
	 * never null, unless the helper adds entries.
	 */
	public Map<String, Object> getDBMetaLookupTableRecord(String refuid) throws Exception {
		Map<String, Object> record = new HashMap<String,Object>() ;
		IDBMetaLookupTable dblookup = new DBMetaLookupTable();	
		dblookup.getRecord(conn, refuid,record) ;
		return record ;
	}
	
	/**
	 * Collects the lookup records for the given database uid into a new Vector; if the helper adds
	 * nothing, an empty Vector comes back rather than null.
	 */
	public Vector<Map<String, Object>>  getDBMetaLookupTableRecordsByDB(String uid ) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>() ;
		IDBMetaLookupTable dblookup = new DBMetaLookupTable();	
		dblookup.getRecordsByDB(conn, uid,records);	
		return records ;
	}
	
	/**
	 * Passes the helper's string straight through, so whatever it yields for an unmatched refuid,
	 * null included, reaches the caller unchanged.
	 */
	public String getDBLookupName(String refuid) throws Exception {
		IDBMetaLookupTable dblookup = new DBMetaLookupTable();	
		String ret = dblookup.getDBLookupName(conn, refuid) ;	
		return ret ;
	}
	
	/**
	 * The record map is passed on as given, so it must already carry every key the helper reads;
	 * the helper's int is returned unchanged.
	 */
	public int insertDBMetaLookupTable(Map<String, Object> record ) throws Exception {
		IDBMetaLookupTable dblookup = new DBMetaLookupTable();	
		int ret = dblookup.insert(conn, record) ;	
		return ret ;
	}
	
	/**
	 * This wrapper returns nothing, so a caller learns of a failed update only through an
	 * exception.
	 */
	public void updateDBMetaLookupTable(Map<String, Object> record ) throws Exception {
		IDBMetaLookupTable dblookup = new DBMetaLookupTable();	
		dblookup.update(conn, record) ;	
	}
	
	public int deleteDBMetaLookupTable(String uid) throws Exception {
		IDBMetaLookupTable dblookup = new DBMetaLookupTable();	
		int ret = dblookup.delete(conn, uid) ;	
		return ret ;
	}
	
	
	public Map<String,Object> getDBMetaTableRecord(String uid) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		IDBMetaTable dbmetatab = new DBMetaTable() ;		
		dbmetatab.getRecord(conn,uid,data);	
		return data ;
	}
	
	public Vector<Map<String,Object>>  getDBMetaTableRecordsByDB(String dbuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBMetaTable dbmetatab = new DBMetaTable() ;		
		dbmetatab.getRecordsByDB(conn, dbuid,records);	
		return records ;
	}
	
	public void updateDBMetaTable(Map<String, Object> record ) throws Exception {
		IDBMetaTable dbmetatab = new DBMetaTable() ;		
		dbmetatab.update(conn,record);	
	}
	
	/**
	 * Gathers the layout rows for one meta table uid into a new Vector that is returned even when
	 * it stays empty.
	 */
	public Vector<Map<String, Object>> getDBMetaTableLayoutRecords(String metaTableUID) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBMetaTableLayout metaLayout = new DBMetaTableLayout();
		metaLayout.getRecords(conn, metaTableUID, records);
		return records;
	}

	public Map<String, Object> getDBMetaDatabaseRecord(String metaDatabaseUID) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>() ;
		IDBMetaDatabase metaDb = new DBMetaDatabase();
		metaDb.getRecord(conn, metaDatabaseUID, record);
		return record;
	}
	
	/**
	 * Takes no key: the helper gets only the connection and the new Vector, and the Vector holds
	 * whatever it adds.
	 */
	public Vector<Map<String, Object>> getDBMetaDatabaseRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>() ;
		IDBMetaDatabase metaDb = new DBMetaDatabase();
		metaDb.getRecords(conn, records);
		return records;
	}
	
	/**
	 * Calls the helper's getRecords, while the next method calls getRecordsByJob with the same
	 * jobuid; each builds its own Vector, so the two results never share a container.
	 */
	public Vector<Map<String, Object>> getDBJobSourceMetaTableRecords(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobSourceMetaTable dbfrom = new DBJobSourceMetaTable();
		dbfrom.getRecords(conn, jobuid, records);
		return records;
	}
	
	public Vector<Map<String, Object>> getDBJobSourceMetaTableRecordsByJob(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobSourceMetaTable dbfrom = new DBJobSourceMetaTable();
		dbfrom.getRecordsByJob(conn, jobuid, records);
		return records;
	}
	
	public int insertDBJobSourceMetaTable(Map<String, Object> record ) throws Exception {
		IDBJobSourceMetaTable dbjsmeta = new DBJobSourceMetaTable();	
		int ret = dbjsmeta.insert(conn, record) ;	
		return ret ;
	}
	
	/**
	 * Hands the whole Vector to the helper in a single call on the shared connection, instead of
	 * looping over insertDBJobSourceMetaTable here.
	 */
	public void insertDBJobSourceMetaTableMany(Vector<Map<String, Object>> records) throws Exception {
		IDBJobSourceMetaTable dbjsmeta = new DBJobSourceMetaTable();	
		dbjsmeta.insertMany(conn, records) ;	
	}
	
	public int updateDBJobSourceMetaTable(Map<String, Object> record) throws Exception {
		IDBJobSourceMetaTable dbjsmeta = new DBJobSourceMetaTable();
		int ret = dbjsmeta.update(conn, record);
		return ret;
	}
	
	/**
	 * Deletes by the pair of job uid and meta table uid, whereas deleteDBJobSourceMetaTableByJob
	 * passes only the job uid.
	 */
	public int deleteDBJobSourceMetaTable(String jobuid, String metatableuid) throws Exception {
		IDBJobSourceMetaTable dbjsmeta = new DBJobSourceMetaTable();
		int ret = dbjsmeta.delete(conn, jobuid, metatableuid);
		return ret;
	}
	
	public int deleteDBJobSourceMetaTableByJob(String jobuid) throws Exception {
		IDBJobSourceMetaTable dbjsmeta = new DBJobSourceMetaTable();
		int ret = dbjsmeta.deleteByJob(conn, jobuid);
		return ret;
	}
	
	/**
	 * Unlike getDBJobTargetMetaTableRecordEx, the caller supplies the map to fill and gets the
	 * helper's int back, so the caller must interpret that int itself.
	 */
	public int getDBJobSourceMetaTableRecordEx(String jobuid, String metatableuid, Map<String,Object> record) throws Exception {
		IDBJobSourceMetaTable dbjsmetatable = new DBJobSourceMetaTable();
		int ret = dbjsmetatable.getRecordEx(conn, jobuid, metatableuid, record);
		return ret ;
	}
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableRecords(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobTargetMetaTable dbjsmetatable = new DBJobTargetMetaTable();
		dbjsmetatable.getRecords(conn, jobuid, records);
		return records;
	}
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableRecordsByJob(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobTargetMetaTable dbjsmetatable = new DBJobTargetMetaTable();
		dbjsmetatable.getRecordsByJob(conn, jobuid, records);
		return records;
	}
	
	public int insertDBJobTargetMetaTable(Map<String, Object> record ) throws Exception {
		IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();	
		int ret = dbjtmeta.insert(conn, record) ;	
		return ret ;
	}

	/**
	 * Like the source-side batch insert, the whole Vector goes to the helper in one call on the
	 * shared connection.
	 */
	public void insertDBJobTargetMetaTableMany(Vector<Map<String, Object>> records) throws Exception {
		IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();	
		dbjtmeta.insertMany(conn, records) ;	
	}
	
	public int updateDBJobTargetMetaTable(Map<String, Object> record) throws Exception {
		IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();
		int ret = dbjtmeta.update(conn, record);
		return ret;
	}
	
	public int deleteDBJobTargetMetaTable(String jobuid, String metatableuid) throws Exception {
		IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();
		int ret = dbjtmeta.delete(conn, jobuid, metatableuid);
		return ret;
	}
	
	public int deleteDBJobTargetMetaTableByJob(String jobuid) throws Exception {
		IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();
		int ret = dbjtmeta.deleteByJob(conn, jobuid);
		return ret;
	}

	/**
	 * Returns the filled map only when the helper reports exactly 1. Any other value, such as 0 or
	 * 2, yields null, so callers must check for null rather than for an empty map.
	 */
	public Map<String,Object> getDBJobTargetMetaTableRecordEx(String jobuid, String metatableuid) throws Exception {
		Map<String,Object> record = new HashMap<String,Object>();
		IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();
		int ret = dbjtmeta.getRecordEx(conn, jobuid, metatableuid, record) ;	
		if (ret == 1) {
		    return record;
		}
		
		// Anything the helper put into the map before returning a value other than 1 is dropped
		// here.
		return null ;
	}

}
