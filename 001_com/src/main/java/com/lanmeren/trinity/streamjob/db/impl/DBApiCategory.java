/*
 * Stores API categories in streamjob.apicategory, supporting lookup by uid or by name, a full
 * listing, single-row insert, update and delete, and a name-existence check. Queries come from
 * StreamDBUtil builders fed with COLUMN_NAMES. Writes bind the first three entries of
 * COLUMN_INSERT_OR_UPDATE as strings, the first entry being the category key.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApiCategory;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance is handed out by getInstance; the methods keep no state between calls.
 */
public class DBApiCategory implements IDBApiCategory{

	private static DBApiCategory dbApicategory;
	/**
	 * COLUMN_NAMES without its last entry; insert and update read indexes 0 to 2, so at least
	 * three must remain.
	 */
	private static final String[] COLUMN_INSERT_OR_UPDATE = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);
	
	private DBApiCategory() {}
	
	public static DBApiCategory getInstance() {
		if (dbApicategory == null) {
			dbApicategory = new DBApiCategory();
		}
		return dbApicategory;		
	}

	@Override
	public Map<String, Object> get(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apicategory", COLUMN_NAMES);
		
		builder.append(" WHERE categoryuid = ? ");
		
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), categoryuid);
		
		// Returns an empty map rather than null when no category has this uid.
		return recordList.size() > 0? recordList.get(0): new HashMap<String, Object>();
	}

	@Override
	public Map<String, Object> getByName(Connection con, String categoryname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apicategory", COLUMN_NAMES);
		
		builder.append((" WHERE categoryname = ? "));
		
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), categoryname);
		
		// Returns an empty map when nothing matches; if names repeat, only the first returned row
		// is kept.
		return recordList.size() > 0? recordList.get(0): new HashMap<String, Object>();
	}
	
	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apicategory", COLUMN_NAMES);
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}

	@Override
	public int insert(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apicategory", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
			ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
			ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
			
			return ps.executeUpdate();
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> row) throws SQLException {
		// With a key count of 1, entries 1 and 2 are bound first and the uid in entry 0 last, so
		// parameters 1, 2, 3 hold entries 1, 2, 0.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apicategory", COLUMN_INSERT_OR_UPDATE, 1);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
			ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
			ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
			
			return ps.executeUpdate();
		}
	}

	@Override
	public int delete(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apicategory");
		
		builder.append(" WHERE categoryuid = ? ");
		
		return StreamDBUtil.executeUPDATE(con, builder.toString(), categoryuid);
	}

	@Override
	public boolean isNameExisting(Connection con, String categoryname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apicategory", COLUMN_NAMES);
		
		builder.append(" WHERE categoryname = ? ");
		
		// Loads whole rows only to check that at least one row has this name.
		return StreamDBUtil.executeSELECT(con, builder.toString(), categoryname).size() > 0;
		
	}
}
