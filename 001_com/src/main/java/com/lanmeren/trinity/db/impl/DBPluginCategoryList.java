/*
 * Lists the plugin ids under one category name together with their seq, joining the plugin table
 * only to sort by plugin name. The SQL selects pluginname, pluginid and seq explicitly, while the
 * values are read back under the COLUMN_NAMES keys.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBPluginCategoryList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBPluginCategoryList implements IDBPluginCategoryList 
{
	public void getRecordsByPluginName( Connection con,
                                       Vector<Map<String, Object>>records,
                                       String pluginName)
                                 throws SQLException
   {
      // The left join keeps list entries whose pluginid has no plugin row.
      String sqltext = "select pl.pluginname, pl.pluginid, pl.seq from plugincategorylist pl left join plugin p on pl.pluginid = p.pluginid where pl.pluginname = ? order by p.pluginname";
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, pluginName );
      }
      catch (SQLException e) {
         throw e;
      }
   }
}
