/*
 * Reads and writes rows of the streamjob.apistatistic table, where each row is found by the pair
 * apiuid and brokeruid, through one lazily created shared instance. Queries and deletes get their
 * SQL text from the StreamDBUtil builders, append a WHERE clause, and pass the bound values to
 * StreamDBUtil, which returns rows as column-name maps or an update count. Inserts and updates
 * prepare their statement here instead and bind the seven COLUMN_NAMES entries by position: the
 * first two as strings and the other five as integers. Every method works on a Connection supplied
 * by the caller.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApiStatistic;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Class name: DBApiStatistic
 * Description: The class implements interface IDBApiStatistic.
 *
 */
public class DBApiStatistic implements IDBApiStatistic {
	
	/**
	 * To implement a singleton object
	 */
	private static DBApiStatistic dbApiStatistic = null;
	
	/**
	 * private constructor
	 */
	private DBApiStatistic() {
		
	}
	
	/**
	 * getInstance:To get a single instance of DBApiStatistic.
	 */
	public static DBApiStatistic getInstance(){
		
		if (dbApiStatistic == null){
			dbApiStatistic = new DBApiStatistic();
		}
		return dbApiStatistic;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#get(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public Map<String, Object> get(Connection con, String apiuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), apiuid, brokeruid);
		// Only the first matching row is returned; when nothing matches, the result is a new empty
		// map rather than null, so callers can test isEmpty().
		return recordList.size() > 0 ? recordList.get(0) : new HashMap<String, Object>();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#getAll(java.sql.Connection)
	 */
	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		// There is no WHERE clause, so every row of the table is returned.
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#getByApi(java.sql.Connection, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getByApi(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeSELECT(con, builder.toString(), apiuid);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#getByBroker(java.sql.Connection, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		// Every statistic row for this broker is returned, across all apis.
		return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#getByBroker(java.sql.Connection, java.util.Set)
	 */
	@Override
	public List<Map<String, Object>> getByBroker(Connection con, Set<String> brokeruids) throws SQLException {
		// The early return is needed because an empty set would add no placeholders, and the trim
		// below would then cut the '(' and leave 'in )' in the SQL.
		if (brokeruids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		builder.append(" WHERE brokeruid in (");
		// This adds one '?,' per uid, so three uids give '?,?,?,'. The next line drops the
		// trailing comma to give '?,?,?'. An IN list ignores order; only the placeholder count has
		// to equal the toArray() length.
		brokeruids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(") ");
		return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruids.toArray());
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#insert(java.sql.Connection, java.util.Map)
	 */
	@Override
	public int insert(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			// Values are bound by position against COLUMN_NAMES: indexes 0 and 1 as strings and 2
			// to 6 as integers. A missing or null integer entry fails with NullPointerException on
			// unboxing, and a value of another type fails with ClassCastException.
			ps.setString(1, (String)row.get(COLUMN_NAMES[0]));
			ps.setString(2, (String)row.get(COLUMN_NAMES[1]));
			ps.setInt(3, (Integer)row.get(COLUMN_NAMES[2]));
			ps.setInt(4, (Integer)row.get(COLUMN_NAMES[3]));
			ps.setInt(5, (Integer)row.get(COLUMN_NAMES[4]));
			ps.setInt(6, (Integer)row.get(COLUMN_NAMES[5]));
			ps.setInt(7, (Integer)row.get(COLUMN_NAMES[6]));
			// Only the statement is closed by the try block; the connection stays with the caller.
			return ps.executeUpdate();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#batchInsert(java.sql.Connection, java.util.List)
	 */
	@Override
	public int batchInsert(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apistatistic", COLUMN_NAMES);
		
		// One prepared statement is reused for every row, and all rows go to the database in a
		// single batch.
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			
			for (Map<String, Object> row : rows) {
				ps.setString(1, (String)row.get(COLUMN_NAMES[0]));
				ps.setString(2, (String)row.get(COLUMN_NAMES[1]));
				ps.setInt(3, (Integer)row.get(COLUMN_NAMES[2]));
				ps.setInt(4, (Integer)row.get(COLUMN_NAMES[3]));
				ps.setInt(5, (Integer)row.get(COLUMN_NAMES[4]));
				ps.setInt(6, (Integer)row.get(COLUMN_NAMES[5]));
				ps.setInt(7, (Integer)row.get(COLUMN_NAMES[6]));
				ps.addBatch();
			}
			// The result is the number of batched commands (the length of the executeBatch array),
			// not a sum of affected rows.
			return ps.executeBatch().length;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#update(java.sql.Connection, java.util.Map)
	 */
	@Override
	public int update(Connection con, Map<String, Object> row) throws SQLException {
		
		// The argument 2 and the binding order below assume that the builder puts columns 2 to 6
		// in the SET list and the two string columns 0 and 1 in the WHERE clause. So parameters 1
		// to 5 are the integer counters and 6 to 7 are the key.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apistatistic", COLUMN_NAMES, 2);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {			
			ps.setInt(1, (Integer)row.get(COLUMN_NAMES[2]));
			ps.setInt(2, (Integer)row.get(COLUMN_NAMES[3]));
			ps.setInt(3, (Integer)row.get(COLUMN_NAMES[4]));
			ps.setInt(4, (Integer)row.get(COLUMN_NAMES[5]));
			ps.setInt(5, (Integer)row.get(COLUMN_NAMES[6]));
			ps.setString(6, (String)row.get(COLUMN_NAMES[0]));
			ps.setString(7, (String)row.get(COLUMN_NAMES[1]));	
			return ps.executeUpdate();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#batchUpdate(java.sql.Connection, java.util.List)
	 */
	@Override
	public int batchUpdate(Connection con, List<Map<String, Object>> rows) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apistatistic", COLUMN_NAMES, 2);
		// The statement layout is the same as in update, so parameters 6 and 7 must stay the key
		// columns. Every row joins one batch.
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			
			for (Map<String, Object> row : rows) {
				ps.setInt(1, (Integer)row.get(COLUMN_NAMES[2]));
				ps.setInt(2, (Integer)row.get(COLUMN_NAMES[3]));
				ps.setInt(3, (Integer)row.get(COLUMN_NAMES[4]));
				ps.setInt(4, (Integer)row.get(COLUMN_NAMES[5]));
				ps.setInt(5, (Integer)row.get(COLUMN_NAMES[6]));
				ps.setString(6, (String)row.get(COLUMN_NAMES[0]));
				ps.setString(7, (String)row.get(COLUMN_NAMES[1]));	
				ps.addBatch();
			}
			// As in batchInsert, this counts batched commands rather than updated rows.
			return ps.executeBatch().length;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#delete(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public int delete(Connection con, String apiuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apistatistic");
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		// Only rows matching both apiuid and brokeruid are removed; the update count from
		// StreamDBUtil is returned.
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuid, brokeruid);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#deleteByApi(java.sql.Connection, java.lang.String)
	 */
	@Override
	public int deleteByApi(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apistatistic");
		builder.append(" WHERE apiuid = ?");
		// This matches on apiuid alone, so the rows of every broker for this api are removed.
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuid);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBApiStatistic#deleteByBroker(java.sql.Connection, java.lang.String)
	 */
	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apistatistic");
		builder.append(" WHERE brokeruid = ? ");
		// This matches on brokeruid alone, so the rows of every api for this broker are removed.
		return StreamDBUtil.executeUPDATE(con, builder.toString(), brokeruid);
	}
	
}
