package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBGroupMember;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Membership rows pairing a group uid with a user uid. The pair is what isPKsExisting checks.
 */
public class DBGroupMember implements IDBGroupMember
{
	/**
	 * Insert a record to table of GroupMember
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was inserted to table
	 */	
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		int ret = 0;
				
		String sqltext = DBUtility.getINSERTStatement("GroupMember", COLUMN_NAMES);	
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			// Both uids bind by position, so the map values must follow COLUMN_NAMES order and be
			// Strings.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
									
			ret = s.executeUpdate();			
			return ret;			
		} catch (SQLException sqle)
		{
			throw sqle;
		} finally
		{
			if (s != null)
				try 
				{
					s.close();
				} catch (SQLException e) { }
		}		
	}
		
    /**
     * Delete a record from table by group uid.
     * @param String  - uid to identify the object to be deleted.
     * @param Connection - a database connection
     * @return int - the number of rows was deleted in table
     */	
	public int deleteByGroupUid(Connection con, String groupuid) throws SQLException
	{
		int ret = 0;
		// Removes every member of the group in one statement.
		String sqltext = "DELETE FROM Groupmember WHERE groupuid = ?";
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			s.setString(1, groupuid);
		
			ret = s.executeUpdate();					
			return ret;			
		} catch (SQLException sqle)
		{
			throw sqle;
		} finally
		{
			if (s != null)
				try 
				{
					s.close();
				} catch (SQLException e) { }
		}		
	}
	

	
    /**
     * Delete a record from table by user uid.
     * @param String  - uid to identify the object to be deleted.
     * @param Connection - a database connection
     * @return int - the number of rows was deleted in table
     */	
	public int deleteByUserUid(Connection con, String useruid) throws SQLException
	{
		int ret = 0;
		// Removes the user from every group it belongs to.
		String sqltext = "DELETE FROM Groupmember WHERE useruid = ?";
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			s.setString(1, useruid);
		
			ret = s.executeUpdate();					
			return ret;			
		} catch (SQLException sqle)
		{
			throw sqle;
		} finally
		{
			if (s != null)
				try 
				{
					s.close();
				} catch (SQLException e) { }
		}		
	}
	
    /**
     * Delete a record from table by group and user uid.
     * @param String - group uid
     * @param String  - user uid
     * @param Connection - a database connection
     * @return int - the number of rows was deleted in table
     */	
	public int deleteByGroupUidAndUserUid(Connection con, String groupuid, String useruid) throws SQLException
	{
		int ret = 0;
		// Both uids must match, so only that single membership goes; 0 if the user was not in the
		// group.
		String sqltext = "DELETE FROM Groupmember WHERE groupuid = ? And useruid = ?";
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			// Group uid binds first and user uid second, following the placeholder order in the
			// WHERE clause.
			s.setString(1, groupuid);
			s.setString(2, useruid);
		
			ret = s.executeUpdate();					
			return ret;			
		} catch (SQLException sqle)
		{
			throw sqle;
		} finally
		{
			if (s != null)
				try 
				{
					s.close();
				} catch (SQLException e) { }
		}		
	}
	    
    /**
     * Get a group's members from table by group uid.
     * @param String  - group uid.
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */		
    public void getRecordsByGroupUid(Connection con, String groupUid, Vector<Map<String, Object>> records) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("GroupMember", COLUMN_NAMES);
		sqltext += " WHERE Groupuid = ?";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, groupUid);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }
    
    /**
     * Get groups from table by user uid.
     * @param String  - user uid
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */		
      public void getRecordsByUserUid(Connection con, String userUid, Vector<Map<String, Object>> records) throws SQLException
      {
  		String sqltext = DBUtility.getSELECTStatement("GroupMember", COLUMN_NAMES);
  		sqltext += " WHERE UserUID = ?";
  				
  		try
  		{
  			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, userUid);
  		} catch (SQLException sqle)
  		{
  			throw sqle;
  		}	    	
      }
      
      
   	/**
 	 * Is a object identified by the Primary Keys existing in the table?
 	 * @param String - group uid
 	 * @param String - user uid
 	 * @param Connection - a database connection
 	 * @return boolean - true if the object is existing
 	 */
    public boolean isPKsExisting(Connection con, String groupUid, String userUid) throws SQLException
    {
    	boolean ret = false;
    	String sqltext = "SELECT 1 FROM GroupMember WHERE GroupUid = ? And UserUid = ?";
    	
    	// Arguments follow placeholder order: group uid, then user uid.
    	String result = DBUtility.executeSystemFunction(con, sqltext, groupUid, userUid);	

    	// true only when the returned text is non-null and ends with 1.
    	if ((result != null) && result.endsWith("1"))
    	{
    		ret = true;
    	}
    	
    	return ret;
    }
}
