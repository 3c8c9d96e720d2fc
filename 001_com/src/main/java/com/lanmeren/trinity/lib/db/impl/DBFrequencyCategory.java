package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFrequencyCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Data access for the FrequencyCategory table on the caller's connection. Only statements prepared
 * here are closed.
 */
public class DBFrequencyCategory implements IDBFrequencyCategory
{
	/**
	 * Insert a record to table of FrequencyCategory
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was inserted to table
	 */	
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		int ret = 0;
				
		// Parameter i+1 takes COLUMN_NAMES[i], so all three values must follow COLUMN_NAMES order
		// and be Strings.
		String sqltext = DBUtility.getINSERTStatement("FrequencyCategory", COLUMN_NAMES);	
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			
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
	 * Update a record by giving uid in the table of FrequencyCategory
	 * @param String - uid to identify the object to be updated
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was updated to table
	 */	
	public int update(Connection con, String uid, Map<String, Object> record) throws SQLException						 
	{
		int ret = 0;		
		
		// Only name and description change, and a missing map key binds null. The uid binds third
		// for the WHERE clause.
		String sqltext = "UPDATE FrequencyCategory SET " +
							 "FreqCategoryName = ?, " +
							 "Description = ? "+
							 "WHERE FreqCategoryUID = ?";
			PreparedStatement s = null;
			
			try
			{
				s = con.prepareStatement(sqltext);			
				s.setString(1, (String) record.get("FreqCategoryName"));
				s.setString(2, (String) record.get("Description"));
				s.setString(3, uid);
							
				// 0 when no category has that uid.
				ret = s.executeUpdate();		
				return ret;			
			} catch (SQLException sqle)
			{
				throw sqle;
			} finally
			{
				// A failure while closing is swallowed so it cannot replace the row count or the
				// exception already in flight.
				if (s != null)
					try 
					{
						s.close();
					} catch (SQLException e) { }
			}		
	}
	
    /**
     * Delete a record from table
     * @param String  - uid to identify the object to be deleted.
     * @param Connection - a database connection
     * @return int - the number of rows was deleted in table
     */		
	public int delete(Connection con, String uid) throws SQLException
	{
		int ret = 0;
		// Removes only the category row. FrequencyRelation rows pointing at it are not touched
		// here; isReferenceFrequency reports whether any exist.
		String sqltext = "DELETE FROM FrequencyCategory WHERE FreqCategoryUID = ?";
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
     * Get a record from table by PK value
     * @param String  - uid to identify the object to be retrieved.
     * @param Map<String, Object> - a map instance which receives the record's column values.
     * @param Connection - a database connection
     */		
    public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("FrequencyCategory", COLUMN_NAMES);
		sqltext += " WHERE freqcategoryuid = ?";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }    
	
    /**
     * Get all records in table
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */		
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("FrequencyCategory", COLUMN_NAMES);
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }
    
 	/**
 	 * Is a object identified by an UID existing in the table?
     * @param String - uid to identify the object want to be checked. 
 	 * @param Connection - a database connection
 	 * @return boolean - true if the object is existing
 	 */
    public boolean isUidExisting(Connection con, String uid) throws SQLException
    {
    	boolean ret = false;
    	String sqltext = "SELECT 1 FROM frequencycategory WHERE freqcategoryuid = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, uid);	

    	// true only when the returned text is non-null and ends with 1.
    	if ((result != null) && result.endsWith("1"))
    	{
    		ret = true;
    	}
    	
    	return ret;
    }
    
 	/**
 	 * Is a object identified by a category Name existing in the table?
     * @param String - Name to identify the object want to be checked. 
 	 * @param Connection - a database connection
 	 * @return boolean - true if the object is existing
 	 */
    public boolean isNameExisting(Connection con, String name) throws SQLException
    {
    	boolean ret = false;
    	String sqltext = "SELECT 1 FROM frequencycategory WHERE freqcategoryname = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, name);	

    	if ((result != null) && result.endsWith("1"))
    	{
    		ret = true;
    	}
    	
    	return ret;
    }    
    
    /**
     * Check if the frequency category is referenced in frequency relation.
     * @param  Connection - a database connection
     * @param  String - uid of the frequency category
     * @return boolean - true if the frequency category is a reference to frequency relation.
     */
	public boolean isReferenceFrequency(Connection con, String uid) throws SQLException
	{
		boolean ret = false;
		
		// Any relation row with this category uid counts, whichever frequency it links.
		String sqltext = "SELECT 1 FROM frequencyrelation WHERE freqcategoryuid = ?";
			
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);			

		if ((result != null) && result.endsWith("1"))
		{
			ret = true;
		}
			
		return ret;
	}
	
}
