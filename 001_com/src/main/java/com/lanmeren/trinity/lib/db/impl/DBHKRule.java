package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBHKRule;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Housekeeping rule manipulation
 */
@Repository
public class DBHKRule extends com.lanmeren.trinity.db.impl.DBHKRule implements IDBHKRule
{	
 	/**
 	 * Is a object identified by an UID existing in the table?
     * @param String - uid to identify the object want to be checked. 
 	 * @param Connection - a database connection
 	 * @return boolean - true if the object is existing
 	 */
    public boolean isUidExisting(Connection con, String uid) throws SQLException
    {
    	// Adds a uid existence check to the methods inherited from the same-named class in
    	// com.lanmeren.trinity.db.impl.
    	boolean ret = false;
    	String sqltext = "SELECT 1 FROM housekeepingrule WHERE hkruleuid = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, uid);	

    	// true only when the returned text is non-null and ends with 1.
    	if ((result != null) && result.endsWith("1"))
    	{
    		ret = true;
    	}
    	
    	return ret;
    }
 	
}
