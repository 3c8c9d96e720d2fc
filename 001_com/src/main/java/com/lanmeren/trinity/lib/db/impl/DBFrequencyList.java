package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFrequencyList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

/**
 * FrequencyList rows are tied to a frequency uid. One frequency may own several rows, which delete
 * and getRecordsByFreqUid handle together.
 */
@Repository
public class DBFrequencyList implements IDBFrequencyList
{
	/**
	 * Insert a record to table of FrequencyList
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was inserted to table
	 */	
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		int ret = 0;
				
		String sqltext = DBUtility.getINSERTStatement("FrequencyList", COLUMN_NAMES);	
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			// Columns 2 to 8 are cast to Integer and unboxed by setInt. A missing key or null
			// value throws NullPointerException, a non-Integer value throws ClassCastException,
			// and SQL NULL can never be stored there.
			s.setInt(2, (Integer) record.get(COLUMN_NAMES[1]));
			s.setInt(3, (Integer) record.get(COLUMN_NAMES[2]));
			s.setInt(4, (Integer) record.get(COLUMN_NAMES[3]));
			s.setInt(5, (Integer) record.get(COLUMN_NAMES[4]));
			s.setInt(6, (Integer) record.get(COLUMN_NAMES[5]));
			s.setInt(7, (Integer) record.get(COLUMN_NAMES[6]));
			s.setInt(8, (Integer) record.get(COLUMN_NAMES[7]));
									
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
	public int delete(Connection con, String uid) throws SQLException
	{
		int ret = 0;
		// Deletes every row of the frequency and returns how many went; 0 when it had none.
		String sqltext = "DELETE FROM frequencylist WHERE frequencyuid = ?";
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
		String sqltext = DBUtility.getSELECTStatement("FrequencyList", COLUMN_NAMES);
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }
    
    /**
     * Get records from table by frequency uid
     * @param String  - frequency uid to identify the objects to be retrieved.
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */		
    public void getRecordsByFreqUid(Connection con, String freqUid, Vector<Map<String, Object>> records) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("FrequencyList", COLUMN_NAMES);
		sqltext += " WHERE FrequencyUID = ?";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, freqUid);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }
}
