/*
 * Reads and writes the Frequency table over a Connection the caller supplies, and also runs
 * lookups that join it to FrequencyRelation and FrequencyCategory. Queries are built as SQL text,
 * often with DBUtility helpers and COLUMN_NAMES. They are handed to DBUtility.executeSELECT or
 * DBUtility.executeSystemFunction together with the values for their placeholders, and results
 * land in the Vector or Map the caller passes in. Writes use a PreparedStatement that is closed in
 * a finally block, and they return the row count from executeUpdate. No state is kept between
 * calls, so the connection and any transaction on it belong to the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFrequency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBFrequency implements IDBFrequency {

	/* 
	 *  ===========================Case in which a DB process method return a recordset is special=============================
	 *  ===========================Because ResultSet should be read and closed during here,                ===========================
	 *  ===========================But has a different data set to return to the caller.                   ===========================
	 *  ===========================So data set is reformat and return through a Vector argument, whose data type is a Map. ===========================
	 *  ===========================Any change to a argument variable in a method return back to caller too.============================
	 *  ===========================So the caller may prepare a vector argument and pass it to this function.===========================
	 *  ===========================Reference - IDBFrequency.java                                           ===========================
	 */   
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Frequency", COLUMN_NAMES);
		// The ORDER BY is appended after the generated SELECT, so rows come back sorted by
		// FrequencyName.
		sqltext += " ORDER BY FrequencyName";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch(SQLException e)
		{
			// The SQLException is rethrown unchanged; nothing is logged or wrapped here.
			throw e;
		}
	}
	
	@Override
	public void getRecordsByCategory(Connection con, Vector<Map<String, Object>> records, String fcUID) throws SQLException {
		// Only frequencies linked to category fcUID through a FrequencyRelation row are returned,
		// sorted by name. The select list is written out by hand while COLUMN_NAMES is passed for
		// reading, so a column change here must match that array.
		String sqltext = "SELECT F.FrequencyUID ,F.FrequencyName , F.Description ,F.Activate ,F.LastCheckDateTime, F.ManuallyEdit, F.ByWCalendar, F.WCalendarUID, F.Xmldata "
				+ "FROM FrequencyRelation FR, Frequency F "
				+ "WHERE FR.FrequencyUID = F.FrequencyUID "
				+ "AND FR.FreqCategoryUID = ?" 
				+ " ORDER BY F.FrequencyName";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, fcUID);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecordsWithoutCategory(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Returns the frequencies that have no row at all in FrequencyRelation, i.e. that belong
		// to no category, sorted by name.
		String sqltext = "SELECT A.FrequencyUID, A.FrequencyName, A.Description, A.Activate, A.LastCheckDateTime, A.ManuallyEdit, A.ByWCalendar, A.WCalendarUID, A.Xmldata " 
							+"FROM Frequency A "
							+" WHERE A.FrequencyUID NOT IN" 
							+" (SELECT B.FrequencyUID FROM FrequencyRelation B" 
							+") ORDER BY A.FrequencyName";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void getRecord(Connection con, String freqUid, Map<String, Object> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("Frequency", COLUMN_NAMES);
		// freqUid fills the single placeholder, and the row is written into the caller's Map
		// instead of a Vector.
		sqltext += " WHERE FrequencyUID = ?";
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, freqUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void getRecordByName(Connection con, String name, Map<String, Object> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("Frequency", COLUMN_NAMES);
		sqltext += " WHERE FrequencyName = ?";
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, name);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public boolean isNameExisting(Connection con, String name) throws Exception
	{
		String sqltext = "SELECT 1 FROM Frequency WHERE FrequencyName = ?";
		
		String result = DBUtility.executeSystemFunction(con, sqltext, name);		
		// Counts as existing only when the result is non-null and ends in "1", the constant the
		// query selects; null or any other value means no match.
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isNameExisting(Connection con, String fUid, String name) throws Exception
	{
		// Excluding the record's own UID lets an edited record keep its name. For fUid "A" named
		// "Daily", a different row "B" also named "Daily" gives true, but row "A" alone gives
		// false.
		String sqltext = "SELECT 1 FROM Frequency WHERE FrequencyUID <> ? AND FrequencyName = ?";
				
		String result = DBUtility.executeSystemFunction(con, sqltext, fUid, name);		
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
			
		return false;
	}
	
	@Override
	public int delete(Connection con, String fUid) throws Exception {
		String sqltext = "DELETE FROM Frequency WHERE FrequencyUID = ?";
			
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
	       	s.setString(1, fUid);
			
	       	// Returns 0 when no row has this UID, so a missing record does not raise.
	       	int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// A failure to close is reported through ErrorReport and swallowed, so it never
			// replaces the returned count or the original SQLException.
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws Exception
	{
		// The nine bindings below follow COLUMN_NAMES index order, which must also be the
		// placeholder order of the generated INSERT. Each value is cast to String, so it must be a
		// String or null, or a ClassCastException is raised before the insert runs.
		String sqltext = DBUtility.getINSERTStatement("Frequency", COLUMN_NAMES);
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
	       	s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(COLUMN_NAMES[8]));
			
	       	int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
	}
	
	@Override
	public int update(Connection con, Map<String, Object> record) throws Exception
	{
		// LastCheckDateTime is not in the SET list, so an update leaves it as stored. FrequencyUID
		// is bound last because it appears only in the WHERE clause.
		String sqltext = "UPDATE Frequency SET FrequencyName = ?"
							+ ", Description = ?, Activate = ?, ManuallyEdit = ?, ByWCalendar = ?, WCalendarUID = ?, Xmldata = ?"
							+ " WHERE FrequencyUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
	       	s.setString(1, (String)record.get("FrequencyName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("Activate"));
			s.setString(4, (String)record.get("ManuallyEdit"));
			s.setString(5, (String)record.get("ByWCalendar"));
			s.setString(6, (String)record.get("WCalendarUID"));
			s.setString(7, (String)record.get("Xmldata"));
			s.setString(8, (String)record.get("FrequencyUID"));
	       	int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
	}

	@Override
	public boolean isReferenceByJob(Connection con, String fUid) throws Exception {
		
		String sqltext = "SELECT 1 FROM Job WHERE FrequencyUID = ? ";
		
		// Job, JobFlow and JobDAG are each checked the same way: true only when the SELECT 1 for
		// fUid comes back as a non-null string ending in "1".
		String result = DBUtility.executeSystemFunction(con, sqltext, fUid);		
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
			
		return false;
	}

	@Override
	public boolean isReferenceByJobFlow(Connection con, String fUid) throws Exception {
		
		String sqltext = "SELECT 1 FROM JobFlow WHERE FrequencyUID = ? ";
				
		String result = DBUtility.executeSystemFunction(con, sqltext, fUid);		
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
			
		return false;
	}

	@Override
	public boolean isReferenceByJobDAG(Connection con, String fUid) throws Exception {
		
		String sqltext = "SELECT 1 FROM JobDAG WHERE FrequencyUID = ? ";
				
		String result = DBUtility.executeSystemFunction(con, sqltext, fUid);		
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
			
		return false;
	}
	
	@Override
	public void getRecordsByWCalendar(Connection con, String wUid, Vector<Map<String, Object>> records) throws Exception {
		// The left joins keep frequencies that have no category, with a null freqcategoryname. A
		// frequency linked to several categories appears once per category.
		String sqltext = "select fc.freqcategoryname, f.frequencyname, f.description from frequency f "
						+ "left join frequencyrelation fr on f.frequencyuid = fr.frequencyuid "
						+ "left join frequencycategory fc on fr.freqcategoryuid = fc.freqcategoryuid "
						+ "where wcalendaruid = ? ";
		
		String[] columns = {"freqcategoryname", "frequencyname", "description"};
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, columns, records, wUid);
		}
		catch(SQLException e)
		{	
			throw e;
		}
	}

	@Override
	public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
		
		// A null or empty list returns at once and leaves records untouched; without this check
		// the IN clause would be empty.
		if (uidList == null || uidList.size() == 0)
			return;
	
		// one placeholder per uid
		String uids = "";
		// Builds one placeholder per uid. For three uids the text is "? ,? ,? ,", and the step
		// below drops the final comma to give "? ,? ,? ".
		for(String uid : uidList){
			uids += "? ,";
		}
		if (uids.length()>0 && uids.lastIndexOf(",") !=-1)
			uids = uids.substring(0,uids.length()-1); 
		
		String sqltext = "SELECT frequencyuid, frequencyname "
				 		+ " FROM Frequency "
				 		+ "WHERE frequencyuid IN (" + uids + ")";
		
		try {
			String[] columns = {"frequencyuid", "frequencyname"};
			Vector<Map<String,Object>> result = new Vector<Map<String,Object>>();	
			// The whole uidList is passed, so its values fill the placeholders in list order.
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
		
			for(Map<String, Object> map : result){
				// Each row becomes a uid-to-name entry in the caller's map; entries under other
				// keys stay, and a uid already present is overwritten.
				records.put((String)map.get(columns[0]), (String)map.get(columns[1]));
			}
		} catch (SQLException e) {
			throw e;
		}
	}
}
