/*
 * Reads and writes rows of the streamjob.broker table over a caller-supplied JDBC Connection,
 * which is never closed here. One lazily created instance is reached through getInstance. Queries
 * are built by StreamDBUtil from the table name and the BROKER_COLUMN_NAMES array inherited from
 * IDBStreamBroker, and values are bound as placeholders. Each row comes back as a column-keyed
 * map. Every failure, including bad casts of record values, is rethrown as a SQLException that
 * wraps the cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStreamBroker implements IDBStreamBroker {
	
	/**
	 * Holds the shared instance, set on the first getInstance call and reused afterwards.
	 */
	private static DBStreamBroker dbStreamBroker;
	
	private DBStreamBroker() {}
	
	public static DBStreamBroker getInstance() {
		if(dbStreamBroker == null) {
			dbStreamBroker = new DBStreamBroker();
		}
		return dbStreamBroker;
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String)record.get(BROKER_COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(BROKER_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(BROKER_COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(BROKER_COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(BROKER_COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(BROKER_COLUMN_NAMES[5]));
			s.setInt(7, (Integer)record.get(BROKER_COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(BROKER_COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(BROKER_COLUMN_NAMES[8]));
			return s.executeUpdate();
		} catch(Exception e) {
			throw new SQLException(e);
		} finally {
			// The statement is closed even when binding or execution fails, and an error from
			// close is dropped so it cannot replace the original exception.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsActived(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		// Keeps only rows whose activate column holds the string '1'.
		builder.append(" WHERE activate = '1' ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Map<String, Object> getRecord(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
			// A miss yields a new empty map rather than null, so callers test isEmpty. If several
			// rows match, only the first is returned.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Map<String, Object> getRecordByIpAndPort(Connection con, String brokerip, Integer brokerport) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		builder.append(" WHERE brokerip = ? AND brokerport = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), brokerip, brokerport);
			// Both brokerip and brokerport must match. An empty map means no broker is registered
			// at that address.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByUids(Connection con, Set<String> brokeruids) throws SQLException {
		// Returning early avoids building an empty "IN ()" list, which would not be valid SQL.
		if (brokeruids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		builder.append(" WHERE brokeruid IN (");
		// Adds one placeholder per uid. For three uids the text becomes "IN (?,?,?," here, then
		// "IN (?,?,?" after the trailing comma is cut, then "IN (?,?,?);".
		brokeruids.forEach(brokeruid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		try {
			// toArray yields exactly as many values as placeholders were appended, so the bind
			// count matches whatever order the set iterates in.
			return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByClusterUid(Connection con, String clusterUid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		builder.append(" WHERE clusteruid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), clusterUid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int edit(Connection con, String brokeruid, Map<String, Object> record) throws SQLException {
		// The update text comes from StreamDBUtil. The bindings below set columns 1 to 8 of
		// BROKER_COLUMN_NAMES as placeholders 1 to 8 and put brokeruid in placeholder 9, so column
		// 0 is never written from record.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES, 1);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String)record.get(BROKER_COLUMN_NAMES[1]));
			s.setString(2, (String)record.get(BROKER_COLUMN_NAMES[2]));
			s.setString(3, (String)record.get(BROKER_COLUMN_NAMES[3]));
			s.setString(4, (String)record.get(BROKER_COLUMN_NAMES[4]));
			s.setString(5, (String)record.get(BROKER_COLUMN_NAMES[5]));
			s.setInt(6, (Integer)record.get(BROKER_COLUMN_NAMES[6]));
			s.setString(7, (String)record.get(BROKER_COLUMN_NAMES[7]));
			s.setString(8, (String)record.get(BROKER_COLUMN_NAMES[8]));
			// The ninth placeholder selects the row to change, so a uid with no row updates
			// nothing and returns 0.
			s.setString(9, brokeruid);
			int ret = s.executeUpdate();
			s.clearParameters();
			return ret;
		} catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int delete(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.broker");
		builder.append(" WHERE brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);
			// Returns the number of deleted rows: 0 if the uid is absent.
			return s.executeUpdate();
		} catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String brokername) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		builder.append(" WHERE brokername = ? ");
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokername);
			// Any matching row makes the name count as taken. No column value is read.
			r = s.executeQuery();
			if (r.next()) {
				return true;
			}
			return false;
		}catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int getRecordsCount(Connection con) throws SQLException {
		String sqlText = "SELECT COUNT(*) FROM streamjob.broker";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sqlText);
			rs = ps.executeQuery();
			// COUNT(*) always produces exactly one row, so next() is called once without checking
			// its result before reading the first column.
			rs.next();
			return rs.getInt(1);
		}catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int getActivatedRecordsCount(Connection con) throws SQLException {
		// Uses the same activate = '1' filter as getRecordsActived, so the two stay consistent.
		String sqlText = "SELECT COUNT(*) FROM streamjob.broker WHERE activate = '1' ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sqlText);
			rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public Map<String, Object> getRecordByName(Connection con, String brokername) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
		builder.append(" WHERE brokername = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), brokername);
			// Like getRecord, this returns an empty map when the name is unknown and the first row
			// when several share the name.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public void getNameByUids(Connection con, List<String> uidList,Map<String,String> records) throws SQLException {
		if(uidList == null || uidList.size() == 0)
			return;
		
		String uids = "";
		for(String uid : uidList){
			// Each uid adds "? ,". For two uids this gives "? ,? ,", and the substring below cuts
			// the final comma to leave "? ,? ".
			uids += "? ,";
		}
		if(uids.length() > 0 && uids.lastIndexOf(",") != -1){
			uids = uids.substring(0, uids.length() -1);
		}
		
		String sqltext = "SELECT brokeruid, brokername  FROM streamjob.broker WHERE brokeruid IN (" + uids + ")";
		
		try{
			String[] columns = new String[]{"brokeruid", "brokername"};
			// Duplicate uids in the list each get a placeholder but collapse into one map key when
			// the results are stored.
			List<Map<String,Object>> result = StreamDBUtil.executeSELECT(con, sqltext, uidList.toArray());
			for(Map<String,Object> map : result){
				records.put((String)map.get(columns[0]),
						(String)map.get(columns[1]));
			}
			
			// the built-in broker is not stored in the table
			if(uidList.contains("StreamBroker"))
				records.put("StreamBroker", "StreamBroker");
		}catch(SQLException e){
			throw e;
		}
	}
}
