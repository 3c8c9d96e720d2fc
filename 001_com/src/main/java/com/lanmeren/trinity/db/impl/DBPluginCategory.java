/*
 * Reads plugin category rows through DBUtility: all of them, one by name, or those matching given
 * types. getRecords and getRecordsByType cope with a table that has no type column. When the
 * database error text says that column does not exist, they rerun a query for PluginName and
 * Activate only, and rows then carry just those two keys.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBPluginCategory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

public class DBPluginCategory implements IDBPluginCategory
{
	public void getRecords( Connection con,
                           Vector<Map<String, Object>> records)
	                 throws SQLException
  {
	   String sqltext = DBUtility.getSELECTStatement( "PluginCategory", COLUMN_NAMES );
	   sqltext += " ORDER BY PluginName";
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         // Only this exact message text triggers the fallback; any other failure is rethrown.
         if ( e.getMessage().indexOf("column \"type\" does not exist")== -1 ) {
            throw e;
         }
         else {
            // if error is because column type is not found, get records without type
            sqltext = "SELECT PluginName, Activate FROM PluginCategory ORDER BY PluginName";
            String [] columns = new String [] { "PluginName", "Activate" };
            DBUtility.executeSELECT( con, sqltext, columns, records );
         }
      }
   }
	
	public void getRecord( Connection con,
			  String pluginName,
            Map<String, Object> records)
	          throws SQLException
  {
	   String sqltext = DBUtility.getSELECTStatement( "PluginCategory", COLUMN_NAMES );
	   // The name binds to the single placeholder, and the match fills the records map.
	   sqltext += " WHERE pluginName = ?";
	
	   try {
	      DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, pluginName );
	   }
	   catch (SQLException e) {
		   throw e;
	   }
  }
	
	/**
	 * type is a varargs list of category types matched with IN. When none are given, no WHERE
	 * clause is added and every category is returned.
	 */
	public void getRecordsByType( Connection con,
                                 Vector<Map<String, Object>> records,
                                 String... type)
                           throws SQLException
   {
      StringBuffer sb = new StringBuffer( DBUtility.getSELECTStatement( "PluginCategory", COLUMN_NAMES ) );
      
      if (type != null && type.length != 0) {
         sb.append (" WHERE type in (");
         // Appends "?," for each type and then drops the last comma, so types "A" and "B" give "
         // WHERE type in (?,?)".
         for( String s : type )
            sb.append( "?," );
         
         sb.delete(sb.length()-1, sb.length());
         sb.append(")");
      }
      
      sb.append(" ORDER BY PluginName");
      
      try {
         // The list binds to the placeholders in order; when no types are given it holds nothing
         // to bind.
         DBUtility.executeSELECT( con, sb.toString(), COLUMN_NAMES, records, Arrays.asList( type ) );
      }
      catch (SQLException e) {
         if ( e.getMessage().indexOf("column \"type\" does not exist")== -1 ) {
            throw e;
         }
         else {
            // if error is because column type is not found, get records without type
            sb = new StringBuffer( "SELECT PluginName, Activate FROM PluginCategory ORDER BY PluginName" );
            String [] columns = new String [] { "PluginName", "Activate" };
            DBUtility.executeSELECT( con, sb.toString(), columns, records );
         }
      }
   }
}
