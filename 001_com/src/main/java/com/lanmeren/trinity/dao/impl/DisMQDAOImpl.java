/*
 * Gives callers one entry point for reading and writing MQ job queues, MQ job tables, MQ target
 * servers and their queues, and DIS configuration rows, each kind backed by its own DB-layer
 * class. Every method follows the same shape: it builds a new DB-layer object, takes a fresh
 * connection from ConnectionUtil, and hands that object the connection together with an empty
 * result container or the caller's record. It then closes the connection and returns the filled
 * map or Vector, or the int the DB layer reported. No state is kept between calls, so two calls
 * never share a connection or a transaction through this class. Records travel as maps keyed by
 * column name, and lists as Vectors of such maps.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IDisMQDAO;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.db.dis.IDBDisMQJobQueue;
import com.lanmeren.trinity.db.dis.IDBDisMQJobTable;
import com.lanmeren.trinity.db.dis.IDBDisMQTagrgetQueue;
import com.lanmeren.trinity.db.dis.IDBDisMQTagrgetServer;
import com.lanmeren.trinity.db.dis.impl.DBDisConfig;
import com.lanmeren.trinity.db.dis.impl.DBDisMQJobQueue;
import com.lanmeren.trinity.db.dis.impl.DBDisMQJobTable;
import com.lanmeren.trinity.db.dis.impl.DBDisMQTagrgetQueue;
import com.lanmeren.trinity.db.dis.impl.DBDisMQTagrgetServer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds no fields, so an instance carries nothing from one call to the next.
 */
public class DisMQDAOImpl implements IDisMQDAO {
	/* MQ Job Queue */
	@Override
	public Map<String, Object> getMQJobQueueRecord(String jquuid) throws Exception {
		// The map starts empty and the DB layer fills it in place; what an unknown jquuid leaves
		// in it is decided by DBDisMQJobQueue.getRecord, not here.
		Map<String, Object> ret = new HashMap<String, Object>();
		IDBDisMQJobQueue mqJobQueue = new DBDisMQJobQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The finally block closes the connection even when the lookup throws, and the
			// exception still reaches the caller.
			mqJobQueue.getRecord(conn, jquuid, ret);
		} finally {
			conn.close();
		}
		
		return ret;
	}
	
	@Override
	public Vector<Map<String, Object>> getMQJobQueueRecords() throws Exception{
		// getRecords appends rows into this Vector in place; Vector is the type the interface
		// returns.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBDisMQJobQueue mqJobQueue = new DBDisMQJobQueue();
		Connection conn = ConnectionUtil.getConnection();
		mqJobQueue.getRecords(conn, records);
		conn.close();
		
		return records;
	}
	
	@Override
	public int insertDISMQJobQueue(Map<String, Object> record) throws Exception{
		IDBDisMQJobQueue mqJobQueue = new DBDisMQJobQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The return value is computed before the finally block runs, so the DB layer's count
			// is returned after the connection has been closed.
			return mqJobQueue.insert(conn, record);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int updateDISMQJobQueue(Map<String, Object> record) throws Exception{
		IDBDisMQJobQueue mqJobQueue = new DBDisMQJobQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The whole record map is handed over; which entries it reads is up to
			// DBDisMQJobQueue.update.
			return mqJobQueue.update(conn, record);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int deleteDISMQJobQueue(String tquid) throws Exception {
		IDBDisMQJobQueue mqJobQueue = new DBDisMQJobQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqJobQueue.delete(conn, tquid);
		} finally {
			conn.close();
		}
	}
	
	/* MQ Job Table */
	@Override
	public Map<String, Object> getMQJobTableRecord(String mqjobuid) throws Exception {
		// Filled in place by getRecord for mqjobuid, with the same empty-map contract as
		// getMQJobQueueRecord.
		Map<String, Object> record = new HashMap<String, Object>();
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		mqJobTable.getRecord(conn, mqjobuid, record);
		conn.close();
		return record;
	}
	
	@Override
	public Vector<Map<String, Object>> getMQJobTableRecords(String jquuid) throws Exception {
		// Lists the job-table rows that belong to one job queue, selected by jquuid.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		mqJobTable.getRecords(conn, jquuid, records);
		conn.close();
		return records;
	}
	
	@Override
	public int insertDISMQJobTable(Map<String,Object> record) throws Exception {
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqJobTable.insert(conn, record);
		} finally {
			conn.close();
		}
	}
	

	@Override
	public int updateDISMQJobTable(Map<String,Object> record) throws Exception {
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqJobTable.update(conn, record);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int deleteDISMQJobTable(String tuid) throws Exception {
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqJobTable.delete(conn, tuid);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int deleteDISMQJobTableByUuid(String tquid) throws Exception {
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Uses deleteBytTQuid, a different DB-layer call from the delete in
			// deleteDISMQJobTable, keyed by tquid instead of tuid.
			return mqJobTable.deleteBytTQuid(conn, tquid);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public String getConnectionXMLData(String connectionuid) throws Exception {
		IDBDisMQJobTable mqJobTable = new DBDisMQJobTable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The connection XML is fetched through the job-table DB class, keyed by
			// connectionuid, and returned as the String that class produces.
			return mqJobTable.getConnectionXMLData(conn, connectionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Map<String, Object> getMQOutputServerRecord(String tsuuid) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// Output servers and target servers are both served by DBDisMQTagrgetServer, so this
		// method and getMQTargetServerRecords read through the same DB class.
		IDBDisMQTagrgetServer mqTargetServer = new DBDisMQTagrgetServer();
		Connection conn = ConnectionUtil.getConnection();
		mqTargetServer.getRecord(conn, tsuuid, data);
		conn.close();
		return data;
	}

	@Override
	public int insertDISMQOutputServer(Map<String, Object> record) throws Exception {
		IDBDisMQTagrgetServer mqTargetServer = new DBDisMQTagrgetServer();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqTargetServer.insert(conn, record);
		} finally {
			conn.close();
		}
	}

	@Override
	public int updateDISMQOutputServer(Map<String, Object> record) throws Exception {
		IDBDisMQTagrgetServer mqTargetServer = new DBDisMQTagrgetServer();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqTargetServer.update(conn, record);
		} finally {
			conn.close();
		}
	}
	
	@Override
	public Map<String, Object> getMQOutputServerQueueRecord(String tquuid) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// Uses the same DB class and call as getMQTargetQueueRecord, so the two lookups differ
		// only in the name of the parameter.
		IDBDisMQTagrgetQueue mqTargetServerQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		mqTargetServerQueue.getRecord(conn, tquuid, data);
		conn.close();
		return data;
	}

	@Override
	public int insertDISMQOutputServerQueue(Map<String, Object> record) throws Exception {
		IDBDisMQTagrgetQueue mqTargetServerQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqTargetServerQueue.insert(conn, record);
		} finally {
			conn.close();
		}
	}

	@Override
	public int updateDISMQOutputServerQueue(Map<String, Object> record) throws Exception {
		IDBDisMQTagrgetQueue mqTargetServerQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqTargetServerQueue.update(conn, record);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getMQTargetServerRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBDisMQTagrgetServer mqTargetServer = new DBDisMQTagrgetServer();
		Connection conn = ConnectionUtil.getConnection();
		mqTargetServer.getRecords(conn, records);
		conn.close();
		return records;
	}
	
	@Override
	public int deleteDISMQTargetServerBySid(String sid) throws Exception{
		IDBDisMQTagrgetServer mqTargetServer = new DBDisMQTagrgetServer();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Calls only the server DB class; queues tied to sid go through
			// deleteDISMQTargetQueueBySid, which opens its own connection, so this class does not
			// group the two deletes in one transaction.
			return mqTargetServer.delete(conn, sid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Map<String, Object> getMQTargetQueueRecord(String qid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBDisMQTagrgetQueue mqTargetQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		mqTargetQueue.getRecord(conn, qid, record);
		conn.close();
		return record;
	}

	@Override
	public Vector<Map<String, Object>> getMQTargetQueueRecords(String sid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBDisMQTagrgetQueue mqTargetQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		// Lists the queues of one target server, selected by sid.
		mqTargetQueue.getRecords(conn, sid, records);
		conn.close();
		return records;
	}

	@Override
	public int deleteDISMQTargetQueue(String tquid) throws Exception {
		IDBDisMQTagrgetQueue mqTargetQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			return mqTargetQueue.delete(conn, tquid);
		} finally {
			conn.close();
		}
	}

	@Override
	public int deleteDISMQTargetQueueBySid(String sid) throws Exception {
		IDBDisMQTagrgetQueue mqTargetQueue = new DBDisMQTagrgetQueue();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Deletes target queues by their server id, where deleteDISMQTargetQueue deletes by
			// the queue key.
			return mqTargetQueue.deleteBySid(conn, sid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDISConfigRecords() throws Exception{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBDisConfig discfg = new DBDisConfig();
		Connection conn = ConnectionUtil.getConnection();
		// Returns every row the config DB class yields; no filtering happens here.
		discfg.getRecords(conn, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDISConfigByPrefixRecords(String module, String configPrefix) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBDisConfig discfg = new DBDisConfig();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// module and configPrefix are passed unchanged to getRecordsByPrefix, which decides
			// how the prefix matches.
			discfg.getRecordsByPrefix(conn, module, configPrefix, records);
		} finally {
			conn.close();
		}
		return records;
	}
}
