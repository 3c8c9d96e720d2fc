package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFrequency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

/**
 * Data access for the Frequency table. Every method works on the caller's connection, and this
 * class never calls commit or close on it.
 */
@Repository
public class DBFrequency implements IDBFrequency
{
	/**
	 * Insert a record to table of Frequency
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was inserted to table
	 */	
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		int ret = 0;
				
		// Placeholders are bound by position below, so parameter i+1 must take COLUMN_NAMES[i].
		// Reordering COLUMN_NAMES changes which value lands in which column.
		String sqltext = DBUtility.getINSERTStatement("Frequency", COLUMN_NAMES);	
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);	
			// Each value is cast to String, so a map value of another type fails with
			// ClassCastException. An absent key binds null.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));	// FrequencyUID
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));	// FrequencyName
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));	// Description
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));	// Activate
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));	// LastCheckDateTime
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));	// ManuallyEdit
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));	// ByWCalendar
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));	// WCalendarUID
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));	// XMLData
			
			ret = s.executeUpdate();			
			return ret;			
		} catch (SQLException sqle)
		{
			// The exception is rethrown unchanged; the finally block still closes the statement
			// first.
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
	 * Update a record by giving uid in the table of Frequency
	 * @param String - uid to identify the object to be updated
	 * @param Map<String, Object> - a map instance which contains new record's all column values.
	 *            <p> Be attention: All PKs(Primary Keys) Columns must has values in instance.
	 * @param Connection - a database connection
	 * @return int - the number of rows was updated to table
	 */	
	public int update(Connection con, String uid, Map<String, Object> record) throws SQLException
	{
		int ret = 0;
				
		// Every non-key column is overwritten, so the map must hold the full record; a missing key
		// binds null for that column. The uid binds last because WHERE follows the SET list.
		String sqltext = "UPDATE frequency SET " +
						"frequencyname = ? , " +
						"description = ?, " +
						" activate = ? , " +
						"lastcheckdatetime = ? , " +
						"manuallyedit = ? , " +
						"bywcalendar = ? , " +
						"wcalendaruid = ? , " +
						"xmldata = ? " +
						"WHERE FrequencyUID = ?";
		PreparedStatement s = null;		
		
		try
		{
			s = con.prepareStatement(sqltext);					
			// These keys are literal names rather than COLUMN_NAMES entries, so they must match
			// the caller's map keys exactly, including case.
			s.setString(1, (String) record.get("FrequencyName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("LastCheckDateTime"));
			s.setString(5, (String) record.get("ManuallyEdit"));
			s.setString(6, (String) record.get("ByWCalendar"));
			s.setString(7, (String) record.get("WCalendarUid"));
			s.setString(8, (String) record.get("Xmldata"));
			s.setString(9, uid);
						
			// 0 when no row has the given uid.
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
     * Delete a record from table
     * @param String  - uid to identify the object to be deleted.
     * @param Connection - a database connection
     * @return int - the number of rows was deleted in table
     */	
	public int delete(Connection con, String uid) throws SQLException
	{
		int ret = 0;
		String sqltext = "DELETE FROM frequency WHERE frequencyuid = ?";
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
     * Get all records in table, ordered by frequency name
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */		
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("Frequency", COLUMN_NAMES);
		sqltext += " ORDER BY FrequencyName";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException sqle)
		{
			throw sqle;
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
		String sqltext = DBUtility.getSELECTStatement("Frequency", COLUMN_NAMES);
		sqltext += " WHERE frequencyuid = ?";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }
    
	/**
	 * Reads name, description and category name for one frequency, or for all frequencies when uid
	 * is empty. uid must not be null, since equals is called on it.
	 */
	public void getRecordExByUID(Connection con, String uid, Map<String, Object> record) throws SQLException 
	{
		String sqltext = "SELECT A.frequencyname, A.description, C.freqcategoryname FROM frequency A "
				+ " LEFT JOIN frequencyrelation B ON A.frequencyuid = B.frequencyuid"
				+ " LEFT JOIN frequencycategory C ON B.freqcategoryuid = C.freqcategoryuid";
		// An empty uid drops the filter, so every frequency is read.
		if (!uid.equals(""))
			sqltext += " WHERE A.frequencyuid = ?";
	
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			// the parameter only exists when the WHERE clause was added
			if (!uid.equals(""))
				ps.setString(1, uid);
			r = ps.executeQuery();
	
			// Each row overwrites the same three keys, so only the last row survives, and the map
			// is left untouched when nothing matches. The LEFT JOINs keep a frequency with no
			// category (category name null) and give one row per category link. A frequency in
			// several categories therefore ends with whichever category comes last.
			while (r.next()) {
				record.put("frequencyname", r.getString(1));
				record.put("description", r.getString(2));
				record.put("freqcategoryname", r.getString(3));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
    
    /**
     * Get a record from table by frequency name
     * @param String  - name of the object to be retrieved.
     * @param Map<String, Object> - a map instance which receives the record's column values.
     * @param Connection - a database connection
     */		
    public void getRecordByName(Connection con, String pattern, Map<String, Object> record) throws SQLException
    {
		String sqltext = DBUtility.getSELECTStatement("Frequency", COLUMN_NAMES);
		// Equality match, so the value is not treated as a LIKE pattern.
		sqltext += " WHERE FrequencyName = ?";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	    	
    }  
    
    /**
     * Get records from table by frequency category uid value
     * @param1 Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param2 Connection - a database connection
     */
 	public void getRecordsByCategory(Connection con, Vector<Map<String, Object>> records, String fcUID) throws SQLException
	{
 		// The F prefix is needed because FrequencyUID exists in both joined tables. The inner join
 		// leaves out frequencies not linked to fcUID.
 		String sqltext = "SELECT F.FrequencyUID ,F.FrequencyName , F.Description ,F.Activate ,F.LastCheckDateTime "+ 
 						 ",F.ManuallyEdit ,F.ByWCalendar ,F.WCalendarUid ,F.Xmldata "+
 						 "FROM FrequencyRelation FR, Frequency F " +
 						 "WHERE FR.FrequencyUID = F.FrequencyUID " + 
 						 "AND FR.FreqCategoryUID = ?" ;
 		
 	 	try
		{
 	 		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, fcUID);
		} catch (SQLException sqle)
		{
			throw sqle;
		}	 	
	}
    
    /**
     * Get records from table which without any frequency category.
     * @param Vector<Map<String, Object>> - Each instance in vector is a map, which include the record's column name and value pairs 
     * @param Connection - a database connection
     */	 	
 	public void getRecordsWithoutCategory(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
 		// With NOT IN, a NULL FrequencyUID anywhere in FrequencyRelation makes the condition match
 		// no row, so the result would be empty.
 		String sqltext = "SELECT A.FrequencyUID, A.FrequencyName, A.Description, A.Activate, A.LastCheckDateTime "+
						 ", A.ManuallyEdit, A.ByWCalendar, A.WCalendarUid, A.Xmldata "+
						 " FROM Frequency A "+
						 " WHERE A.FrequencyUID NOT IN (SELECT B.FrequencyUID FROM FrequencyRelation B)";
				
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
    	String sqltext = "SELECT 1 FROM frequency WHERE frequencyuid = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, uid);	

    	// true only when the returned text is non-null and ends with 1.
    	if ((result != null) && result.endsWith("1"))
    	{
    		ret = true;
    	}
    	
    	return ret;
    }
    
 	/**
 	 * Is a object identified by a Name existing in the table?
     * @param String - Name to identify the object want to be checked. 
 	 * @param Connection - a database connection
 	 * @return boolean - true if the object is existing
 	 */
    public boolean isNameExisting(Connection con, String name) throws SQLException
    {
    	boolean ret = false;
    	String sqltext = "SELECT 1 FROM frequency WHERE frequencyname = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, name);	

    	if ((result != null) && result.endsWith("1"))
    	{
    		ret = true;
    	}
    	
    	return ret;
    }    
    
    /**
    * Check if the frequency is referenced in job.
    * @param  Connection - a database connection
    * @param  String - uid of the frequency
    * @return boolean - true if the frequency is a reference to job
    */
   public boolean isReferenceJob(Connection con, String uid) throws SQLException
   {
   	   boolean ret = false;
	   // Any job row carrying this uid counts as a reference.
	   String sqltext = "SELECT 1 FROM job WHERE frequencyuid = ?";
	
	   String result = DBUtility.executeSystemFunction(con, sqltext, uid);
	
	   if ((result != null) && result.endsWith("1"))
	   {
		   ret = true;
	   }
	
	   return ret;
   }
}
