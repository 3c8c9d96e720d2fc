package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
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

/**
 * Data access for the streamjob.jobcategory table. The class holds no state besides its single
 * instance, so every method works only through the connection the caller passes in.
 */
public class DBStreamJobCategory implements IDBStreamJobCategory {
	private static DBStreamJobCategory dbStreamJobCategory;
	
	private DBStreamJobCategory() {}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static DBStreamJobCategory getInstance() {
		if (dbStreamJobCategory == null)
			dbStreamJobCategory = new DBStreamJobCategory();
		
		return dbStreamJobCategory;
	}
	
	/**
	 * Insert new Trinity Job Category
	 * 
	 * @param con	JDBC connection
	 * @param record Trinity Job Category record to be inserted
	 * @return SQL insert return code which indicate success or failure
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// The statement's placeholders follow JOBCATEGORY_COLUMN_NAMES, so the six binds below
		// must stay in that same order. A missing key binds SQL NULL, and a value that is not a
		// String fails the cast and surfaces as SQLException.
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String)record.get(JOBCATEGORY_COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(JOBCATEGORY_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(JOBCATEGORY_COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(JOBCATEGORY_COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(JOBCATEGORY_COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(JOBCATEGORY_COLUMN_NAMES[5]));
			return s.executeUpdate();
		} catch (Exception e) {
			// Every failure, including SQLException itself, is wrapped, so callers find the
			// original exception as the cause.
			throw new SQLException(e);
		} finally {
			if (s != null) {
				// A failure while closing is ignored so it cannot replace the update count or the
				// exception already being thrown.
				try { s.close();	} catch(SQLException e) {};
			}
		}
	}

	/**
	 * Get all Trinity Job Category
	 * 
	 * @param con JDBC connection
	 * @return List of Trinity Job Category or empty list if no record is found
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Get Trinity Job Category record based on category Uid
	 * 
	 * @param con JDBC connection
	 * @param categoryuid Uid of the selected category
	 * @return Trinity Job Category record for the given category uid or empty map if no record is found
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public Map<String, Object> getRecord(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE categoryuid = ? ");
		
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, 
					builder.toString(), categoryuid);
			// Only the first row is returned, and a miss gives a new empty map rather than null.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}
	
	/**
	 * Returns the rows whose categoryuid is in the set, using one placeholder per element; for
	 * example, three uids give "IN (?,?,?);". The set must hold at least one element, because
	 * otherwise the comma trim removes the opening parenthesis.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByUids(Connection con, Set<String> categoryuids) throws SQLException {
		if (categoryuids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		
		builder.append(" WHERE categoryuid IN (");
		
		categoryuids.forEach(brokeruid -> builder.append("?,"));
		
		//remove last comma
		builder.setLength(builder.length() - 1);
		//close WHERE IN clause
		builder.append(");");
		
		try {
			// toArray binds the values in the set's iteration order, which matches the order the
			// placeholders were appended.
			return StreamDBUtil.executeSELECT(con, builder.toString(), categoryuids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}


	/**
	 * Get Trinity Job Category records for the given parentuid
	 * 
	 * @param con JDBC connection
	 * @param parentuid input parentuid
	 * @return list of child category records for the given parentuid
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public List<Map<String, Object>> getRecordsByParent(Connection con, String parentuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		// In SQL, parentuid = NULL is never true, so a null parentuid returns no rows.
		builder.append(" WHERE parentuid = ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con,  builder.toString(), parentuid);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Update the selected category
	 * 
	 * @param con JDBC connection
	 * @param categoryuid category selected to be updated
	 * @param record new values of the category
	 * @return SQL return code which indicate success or failure
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public int edit(Connection con, String categoryuid, Map<String, Object> record) throws SQLException {
		// The binds below skip column index 0 and start at index 1, with categoryuid taking the
		// sixth placeholder. Keep them aligned with the SQL this builder produces for the argument
		// 1.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES, 1);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String)record.get(JOBCATEGORY_COLUMN_NAMES[1]));
			s.setString(2, (String)record.get(JOBCATEGORY_COLUMN_NAMES[2]));
			s.setString(3, (String)record.get(JOBCATEGORY_COLUMN_NAMES[3]));
			s.setString(4, (String)record.get(JOBCATEGORY_COLUMN_NAMES[4]));
			s.setString(5, (String)record.get(JOBCATEGORY_COLUMN_NAMES[5]));
			s.setString(6, categoryuid);

			int ret = s.executeUpdate();
			s.clearParameters();
			return ret;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try { s.close();	} catch(SQLException e) {};
			}
		}
	}

	/**
	 * Delete selected category 
	 * 
	 * @param con JDBC connection
	 * @param categoryuid selcted category Uid
	 * @return SQL return code which indicate success or failure
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public int delete(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobcategory");
		builder.append(" WHERE categoryuid = ? ");
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1,  categoryuid);
			return s.executeUpdate();
		} catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try { s.close(); } catch(SQLException e) {};
			}
		}
	}

	/**
	 * Check the category name exists
	 * 
	 * @param con JDBC connection
	 * @param categoryname name to be check
	 * @return true if the parentuid & categoryname exists in the database
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public boolean isNameExisting(Connection con, String parentuid, String categoryname) throws SQLException {
		// Only the existence of a matching row matters; its columns are never read. A null
		// parentuid never matches, since = NULL is not true in SQL.
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE parentuid = ? AND categoryname = ? ");
		
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, parentuid);
			s.setString(2, categoryname);
			r = s.executeQuery();
			
			if (!r.next())
				return false;
			else
				return true;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (r != null) {
				try { r.close(); } catch(SQLException e) {};
			}
			if (s != null) {
				try { s.close(); } catch(SQLException e) {};
			}
		}
	}

	/**
	 * Get the selected category record
	 * 
	 * @param parentuid uid of the parent category
	 * @param categoryname name of the category
	 * @return matching category record or empty map if no record is found
	 */
	@Override
	public Map<String, Object> getRecordByName(Connection con, String parentuid, String categoryname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE parentuid = ? AND categoryname = ? ");
		
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), parentuid, categoryname);
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Get the records for access right
	 * 
	 * @return records
	 */
	@Override
	public List<Map<String, Object>> getRecordsForAccessRight(Connection con) throws SQLException {
		// Only the parent and child uids are selected. Unlike the other methods, errors here
		// propagate unwrapped.
		String [] columns = new String [] {"ParentUID", "CategoryUID" };
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobcategory", columns);
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString());
		
		return recordList;
	}

	/**
	 * Put the category path of each given uid into records
	 */
	@Override
	public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
		// A null or empty list leaves records untouched and runs no query.
		if(uidList == null || uidList.size() == 0) {
			return;
		}
		
		String uids = "";
		
		for (int i = 0; i < uidList.size(); i++) {
			// Builds one placeholder per uid; for three uids, "? ,? ,? ," becomes "? ,? ,? " once
			// the trailing comma is cut.
			uids += "? ,";
		}
		if (uids.length() > 0 && uids.lastIndexOf(",") != -1) {
			uids = uids.substring(0, uids.length() - 1);
		}
		
		String sqltext = "SELECT * FROM streamjob.view_categoryfullpath WHERE categoryuid IN ("  + uids + ")";
		
		try {
			List<Map<String, Object>> result = StreamDBUtil.executeSELECT(con, sqltext, uidList.toArray());
			// Results are added to the caller's map, overwriting any existing entry for the same
			// uid. A uid with no row in the view gets no entry.
			for(Map <String, Object> map : result) {
				records.put((String) map.get("categoryuid"), (String) map.get("categorypath"));
			}
			
			// "StreamJob" maps to itself whether or not the view returned a row for it.
			if(uidList.contains("StreamJob")) {
				records.put("StreamJob", "StreamJob");
			}
		} catch (SQLException e) {
			throw e;
		}

	}

}
