package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBBusEntityCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * implementation class for interface IDBBusEntityCategory 
 */
public class DBBusEntityCategory implements IDBBusEntityCategory
{
	/**
	 * get records from view View_BusEntityCategory
	 * @param con database connection
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = "SELECT BusEntityUID, BusEntityName, CategoryUID, CategoryName FROM View_BusEntityCategory";
		try
		{
			String[] colname = { "BusEntityUID", "BusEntityName", "CategoryUID", "CategoryName" };
			DBUtility.executeSELECT(con, sqltext, colname, records);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * get records from View_BusEntityCategory by category uid
	 * @param con database connection
	 * @param uid the category uid
	 * @param record map(column name(string) -> column value(string))
	 */
	@Override
	public void getRecordByCategory(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		// Only the four names in colname are copied into record, whatever else the view returns.
		String sqltext = "SELECT * FROM View_BusEntityCategory WHERE categoryuid = ? ;";
		try
		{
			String[] colname = { "BusEntityUID", "BusEntityName", "CategoryUID", "CategoryName" };
			DBUtility.executeSELECT(con, sqltext, colname, record, uid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}
	
	/**
	 * get record from 'BusEntityCategory' table by the uid of a job, flow or DAG
	 * @param con database connection
	 * @param uid the object uid
	 * @param record map(column name(string) -> column value(string))
	 * @param objectType "job", "flow" or "DAG"
	 */
	@Override
	public void getRecordsBySEntityCategory(Connection con, String uid,
			Map<String, Object> record, String objectType) throws SQLException {
				
		String sqltext = null;
		// objectType picks the table the subquery reads. "job" and "flow" must match exactly,
		// while "DAG" matches in any case. The subquery finds that object's category, and then the
		// BusEntityCategory rows for that category are read.
		if(objectType.equals("job")){
			sqltext = "SELECT * FROM busentitycategory WHERE categoryuid IN (SELECT categoryuid FROM job WHERE jobuid= ? )";
		}else if(objectType.equals("flow")){
			sqltext = "SELECT * FROM busentitycategory WHERE categoryuid IN (SELECT categoryuid FROM jobflow WHERE jobflowuid= ? )";
		}else if(objectType.equalsIgnoreCase("DAG")){
			sqltext = "SELECT * FROM busentitycategory WHERE categoryuid IN (SELECT categoryuid FROM jobdag WHERE jobdaguid= ? )";
		}
		try
		{
			// Although the query uses SELECT *, values are copied into record under the
			// COLUMN_NAMES keys, so the table's columns must carry those names.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	/**
	 * get records from 'BusEntityCategory' table by entityuid
	 * @param con database connection
	 * @param uid the business entity uid
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getRecordsByEntity(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		// For each category linked to the entity, only its uid and name are returned.
		String sqltext = "SELECT CategoryUID, CategoryName FROM View_BusEntityCategory WHERE BusEntityUID = ? ";
		try
		{
			String[] colname = { "CategoryUID", "CategoryName" };
			DBUtility.executeSELECT(con, sqltext, colname, records, uid);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	/**
	 * insert the data into 'BusEntityCategory' table
	 * @param con database connection
	 * @param record map(column name(string) -> column value(string))
	 * @return 1 if the execute succeed
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("BusEntityCategory", COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			// The two values bind in COLUMN_NAMES order, which must match the column order from
			// getINSERTStatement.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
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
	 * delete records from 'BusEntityCategory' table by category uid
	 * @param con database connection
	 * @param cateuid the category uid
	 * @return 1 if the execute succeed
	 */
	@Override
	public int delete(Connection con, String cateuid) throws SQLException {
		// This removes every entity link for the category, so the count can be more than 1 or 0.
		String sqltext = "DELETE FROM BusEntityCategory WHERE CategoryUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, cateuid);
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
	 * delete records from 'BusEntityCategory' table by category uid & business entity uid
	 * @param con database connection
	 * @param entityuid the business entity uid
	 * @param cateuid the category uid
	 * @return 1 if the execute succeed
	 */
	@Override
	public int delete(Connection con, String entityuid, String cateuid)
			throws SQLException {
		// A row is removed only when both the entity uid and the category uid match.
		String sqltext = "DELETE FROM BusEntityCategory WHERE BusEntityUID = ? AND CategoryUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, entityuid);
			s.setString(2, cateuid);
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
	 * move the data from 'oldentityuid' to the 'newentityuid' from 'BusEntityCategory' table 
	 * @param con database connection
	 * @param oldentityuid the old business entity uid
	 * @param newentityuid the new business entity uid
	 * @param cateuid the category uid
	 * @return 1 if the execute succeed
	 */
	@Override
	public int move(Connection con, String oldentityuid, String newentityuid,
			String cateuid) throws SQLException {
		// Only this category's row under the old entity is moved. The values bind as new uid, old
		// uid, then category, following SET and then WHERE, and 0 is returned when no such row
		// exists.
		String sqltext = "UPDATE BusEntityCategory SET BusEntityUID = ?"
			+ " WHERE BusEntityUID = ? AND CategoryUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, newentityuid);
			s.setString(2, oldentityuid);
			s.setString(3, cateuid);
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
}
