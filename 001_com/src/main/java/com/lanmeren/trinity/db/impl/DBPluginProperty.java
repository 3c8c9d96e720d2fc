/*
 * Reads plugin property rows through DBUtility. The first overload returns every plugin's
 * properties sorted by PluginID and then Seq, and the second returns the properties of one plugin.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBPluginProperty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBPluginProperty implements IDBPluginProperty
{
	public void getRecords( Connection con,
                           Vector<Map<String, Object>> records)
	                 throws SQLException
  {
	   String sqltext = DBUtility.getSELECTStatement( "PluginProperty", COLUMN_NAMES );
	   sqltext += " ORDER BY PluginID, Seq";
	
	   try {
	      DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
	   }
	   catch (SQLException e) {
	      throw e;
	   }
  }
	
    /**
     * Binds pluginid to PluginID, so only that plugin's properties come back, in their Seq order.
     * The base query and COLUMN_NAMES are the same as in the overload above.
     */
    public void getRecords( Connection con,
                            String pluginid,
                            Vector<Map<String, Object>> records)
			         throws SQLException
    {
	   String sqltext = DBUtility.getSELECTStatement( "PluginProperty", COLUMN_NAMES );
		sqltext += " WHERE PluginID = ? ORDER BY Seq";
	   
	   try {
	      DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, pluginid );
	   }
	   catch (SQLException e) {
	      throw e;
	   }
	}
}
