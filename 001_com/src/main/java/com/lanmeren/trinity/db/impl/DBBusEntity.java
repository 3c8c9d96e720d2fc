package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBBusEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * implementation class for interface IDBBusEntity
 */
public class DBBusEntity implements IDBBusEntity
{	
	/**
	 * get the record from 'BusEntity' table
	 * @param con database connection
	 * @param uid the business entity uid
	 * @param record map(column name(string) -> column value(string))
	 */
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		sqltext += " WHERE BusEntityUID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * get records from 'BusEntity' table
	 * @param con database connection
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		sqltext += " ORDER BY BusEntityName";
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
	 * get records from 'BusEntity' table by name pattern
	 * @param con database connection
	 * @param pattern the business entity name pattern (LIKE)
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		// The pattern is passed as given, so the caller must supply any LIKE wildcards.
		sqltext += " WHERE BusEntityName LIKE ? ORDER BY BusEntityName";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	/**
	 * insert the data into 'BusEntity' table
	 * @param con database connection
	 * @param record map(column name(string) -> column value(string))
	 * @return 1 if execute succeed
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("BusEntity", COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			// The four values bind in COLUMN_NAMES order, which must match the column order from
			// getINSERTStatement.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			int ret = s.executeUpdate();	
			return ret;
		}
		catch(SQLException e)
		{
		     throw e;
		}
		finally
		{
			// s is null if prepareStatement failed. A close failure is only reported, so the
			// update count or the original exception still reaches the caller.
			if(s != null)
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
		}
	}
	
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException
	{
		String sqltext;
		sqltext = "UPDATE BusEntity SET BusEntityName = ?, Description = ?, XMLData = ?"
				+ " WHERE BusEntityUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			// These bindings use literal column names, not COLUMN_NAMES, so the map must use
			// exactly these keys. The uid binds last to match the WHERE clause, and 0 is returned
			// when no row has that uid.
			s.setString(1, (String)record.get("BusEntityName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("XMLData"));
			s.setString(4, (String)record.get("BusEntityUID"));				
			int ret = s.executeUpdate();
			return ret;
		}
		catch(SQLException e)
		{
		     throw e;
		}
		finally
		{
			if(s != null)
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
		}
	}
	
	/**
	 * contain category or not?
	 * @param con database connection
	 * @param entityuid the business entity uid
	 * @return yes or no
	 */
	@Override
	public boolean isContainCategory(Connection con, String entityuid) throws SQLException
	{
		String sqltext = "SELECT 1 FROM BusEntityCategory WHERE BusEntityUID = ?";
		try
		{
			// The query selects only the literal 1, so any row found makes the result end in "1".
			// A null result, or any other value, gives false.
			String result = DBUtility.executeSystemFunction(con, sqltext, entityuid);
			if(result != null && result.endsWith("1"))
				return true;
			else
				return false;
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * delete the business entity with uid 'entityuid' from 'BusEntity' table
	 * @param con database connection
	 * @param entityuid the business entity uid
	 * @return 1 if execute succeed
	 */
	@Override
	public int delete(Connection con, String entityuid) throws SQLException
	{
		String sqltext = "DELETE FROM BusEntity WHERE BusEntityUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, entityuid);
			// The returned row count is 0 when no entity has this uid.
			int ret = s.executeUpdate();	
			return ret;
		}
		catch(SQLException e)
		{
		     throw e;
		}
		finally
		{
			if(s != null)
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
		}
	}
	
	/**
	 * check whether the business entity name is already exist in 'BusEntity' table
	 * @param con database connection
	 * @param name the business entity name
	 * @return yes or no
	 */
	@Override
	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM BusEntity WHERE BusEntityName = ?";
		try
		{
			String result = DBUtility.executeSystemFunction(con, sqltext, name);
			if(result != null && result.endsWith("1"))
				return true;
			else
				return false;
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * check whether the business entity name is already exist in 'BusEntity' table
	 * @param con database connection
	 * @param uid the business entity uid
	 * @param name the business entity name
	 * @return yes or no
	 */
	@Override
	public boolean isNameExisting(Connection con, String uid, String name)
			throws SQLException {
		// The entity's own row is excluded, so saving an entity under its current name does not
		// count as a duplicate.
		String sqltext = "SELECT 1 FROM BusEntity WHERE BusEntityUID <> ? AND BusEntityName = ?";
		try
		{
			String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
			if(result != null && result.endsWith("1"))
				return true;
			else
				return false;
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	@Override
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		sqltext += " WHERE BusEntityName = ? ORDER BY BusEntityName";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	@Override
	public void getBusEntityNameByUids(Connection con, List<String> uidList,
			Map<String, String> records) throws SQLException {
		// An empty or null list returns before any SQL is built and leaves records unchanged.
		if(uidList == null || uidList.size() == 0) return;
		// one placeholder per uid
		String uids = "";
		for (String uid : uidList) {
			uids += "? ,";
		}
		// Worked example: two uids build "? ,? ,", and trimming the last character leaves "? ,? ",
		// one placeholder per uid.
		if(uids.length()>0 && uids.lastIndexOf(",")!=-1){
			uids = uids.substring(0, uids.length()-1);
		}
		String sqltext = "SELECT " +COLUMN_NAMES[0] +", "+ COLUMN_NAMES[1]
				+ " FROM BusEntity WHERE " + COLUMN_NAMES[0] + " IN (" + uids + ")";
		try
		{
			// The first column is the one matched against the uids and becomes the map key. The
			// second column becomes the value.
			String []columns = {COLUMN_NAMES[0],COLUMN_NAMES[1]};
			Vector<Map<String,Object>> result = new Vector<Map<String,Object>>();
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			for(Map<String,Object> map:result){
				String key = (String)map.get(columns[0]);
				String value = (String)map.get(columns[1]);
				// Both key and value are trimmed, so callers must look names up by the trimmed
				// uid.
				records.put(key.trim(), value.trim());
			}
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
}
