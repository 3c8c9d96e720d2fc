package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBAccessRight;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBAccessRight implements IDBAccessRight {
	/**
	 * get the record from 'AccessRight' table by 'peopleUid' & 'objectUid'
	 * @param con database connection
	 * @param peopleUid the people uid
	 * @param objectUid the object uid
	 * @param record map(column name(string) -> column value(string))
	 */
	@Override
	public void getRecord(Connection con, String peopleUid, String objectUid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("AccessRight", COLUMN_NAMES);
		// Values bind in placeholder order: peopleUid first, then objectUid.
		sqltext += " WHERE PeopleUID = ? and ObjectUID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, peopleUid, objectUid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * get records from 'AccessRight' table
	 * @param con database connection
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("AccessRight", COLUMN_NAMES);
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * get records from 'AccessRight' table by objectuid
	 * @param con database connection
	 * @param objectuid the object uid
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecordsByObject(Connection con, String objectuid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("AccessRight", COLUMN_NAMES);
		sqltext += " WHERE ObjectUID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, objectuid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * get records from 'AccessRight' table by peopleuid
	 * @param con database connection
	 * @param peopleuid the people uid
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecordsByPeople(Connection con, String peopleuid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("AccessRight", COLUMN_NAMES);
		sqltext += " WHERE PeopleUID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, peopleuid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * delete records from 'AccessRight' table by objectuid
	 * @param con database connection
	 * @param objectuid the object uid
	 */
	@Override
	public void deleteByObject(Connection con, String objectuid)
			throws SQLException {
		String sqltext = "DELETE FROM AccessRight WHERE ObjectUID = ?";
		try
		{
			DBUtility.executeSQL(con, sqltext, objectuid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	@Override
	/**
	 * delete records from 'AccessRight' table by peopleuid
	 * @param con database connection
	 * @param peopleuid the people uid
	 */
	public void deleteByPeople(Connection con, String peopleuid)
			throws SQLException {
		String sqltext = "DELETE FROM AccessRight WHERE PeopleUID = ?";
		try
		{
			DBUtility.executeSQL(con, sqltext, peopleuid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	@Override
	/**
	 * delete records from 'AccessRight' table by objectuid & peopleuid
	 * @param con database connection
	 * @param objectuid the object uid
	 * @param peopleuid the people uid
	 */
	public void deleteBy(Connection con, String objectuid, String peopleuid)
			throws SQLException {
		// objectuid binds to the first placeholder and peopleuid to the second, in the same order
		// as the parameters.
		String sqltext = "DELETE FROM AccessRight WHERE ObjectUID = ? AND PeopleUID = ?";
		try
		{
			DBUtility.executeSQL(con, sqltext, objectuid, peopleuid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	/**
	 * insert the data into 'AccessRight' table
	 * @param con database connection
	 * @param record map(column name(string) -> column value(string))
	 * @return 1 if execute succeed
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("AccessRight", COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			// Placeholder i+1 gets the value of COLUMN_NAMES[i], so these ten calls must follow
			// the column order used by getINSERTStatement. A key missing from the map binds null,
			// and a value that is not a String throws ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(COLUMN_NAMES[8]));
			s.setString(10, (String)record.get(COLUMN_NAMES[9]));
			int ret = s.executeUpdate();	
			return ret;
		}
		catch(SQLException e)
		{
		     throw e;
		}
		finally
		{
			// s is still null if prepareStatement threw, so close is skipped. A failed close is
			// reported, not thrown, so it does not replace the insert's result or its exception.
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}
	}

	@Override
	public void getRecordsByPeopleUidList(Connection con, List<String> uidList,
			Vector<Map<String, Object>> records) throws SQLException {
		// Returns before any SQL is built when the list is null or empty, so "IN ( )" is never
		// sent and records is left as it was.
		if(uidList == null || uidList.size() == 0) return;
		// one placeholder per uid
		String uids = "";
		for (String uid : uidList) {
			uids += "? ,";
		}
		// Worked example: three uids build "? ,? ,? ,", and dropping the last character leaves "?
		// ,? ,? ", so the IN list holds exactly one placeholder per element of uidList.
		if(uids.length()>0 && uids.lastIndexOf(",")!=-1){
			uids = uids.substring(0, uids.length()-1);
		}
		String sqltext = DBUtility.getSELECTStatement("AccessRight", COLUMN_NAMES);
		// Rows are sorted by the first column in COLUMN_NAMES, so callers get them in a fixed
		// order.
		sqltext += " WHERE peopleuid IN ( "+uids+" ) ORDER BY " + COLUMN_NAMES[0];
		try
		{
			// The whole list is passed, and its elements bind to the IN placeholders in list
			// order.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uidList);
		}
		catch(SQLException e)
		{
		     throw e;
		}
		
	}
}
