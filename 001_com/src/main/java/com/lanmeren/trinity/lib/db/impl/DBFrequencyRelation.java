package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFrequencyRelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Link rows between Frequency and FrequencyCategory. A frequency may be linked to several
 * categories.
 */
public class DBFrequencyRelation implements IDBFrequencyRelation
{
	/**
	 * Insert a record to table of FrequencyRelation
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was inserted to table
	 */	
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		int ret = 0;
				
		String sqltext = DBUtility.getINSERTStatement("FrequencyRelation", COLUMN_NAMES);	
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			// Both uids bind by position, so the map values must follow COLUMN_NAMES order.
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
     * Delete the records of a frequency from table
     * @param String  - frequency uid to identify the objects to be deleted.
     * @param Connection - a database connection
     * @return int - the number of rows was deleted in table
     */	
	public int deleteByFreqUid(Connection con, String uid) throws SQLException
	{
		int ret = 0;
		// Removes all category links of one frequency, not the links of a category, and returns
		// the number removed.
		String sqltext = "DELETE FROM frequencyrelation WHERE frequencyuid = ?";
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			s.setString(1, uid);
		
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
     * Get all records in table
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */		
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("FrequencyRelation", COLUMN_NAMES);
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }
}
