/*
 * Reads plugin rows, plugin license keys and plugin help descriptions over the caller's JDBC
 * connection. getRecords and getRecordsJoinLicense go through DBUtility, while
 * getRecordJoinLicense and getPluginLicense run prepared statements written here and build their
 * results themselves. getRecordJoinLicense chains three queries: the plugin row, then an optional
 * description, then the license key, which is looked up under the plugin's licensegroup when one
 * is set.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBPlugin implements IDBPlugin
{
	/**
	 * Returns the plugins of one PluginType, sorted by PluginName.
	 */
	public void getRecords( Connection con,
			String type,
                        Vector<Map<String, Object>> records)
	                 throws SQLException
  {
	   String sqltext = DBUtility.getSELECTStatement( "Plugin", COLUMN_NAMES );
	   sqltext += " WHERE PluginType = ? ORDER BY PluginName";
	
	   try {
	      DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, type );
	   }
	   catch (SQLException e) {
	      throw e;
	   }
  }
   
   /**
    * The inner join keeps only plugins that have a pluginlicense row. The columns array names the
    * seven selected columns in the same order, with LicenseKey last for b.licensekey.
    */
   public void getRecordsJoinLicense(Connection con,  String type, Vector<Map<String, Object>> records) throws SQLException {
      String sqltext = "SELECT a.PluginID, a.PluginType, a.PluginName, a.ClassName, a.JarName, a.Options, b.licensekey";
      sqltext += " FROM plugin a JOIN pluginlicense b ON a.PluginID = b.PluginID";
      sqltext += " WHERE a.plugintype = ? ORDER BY a.PluginName";
      
      try {
         String columns[] = new String[] {"PluginID","PluginType","PluginName","ClassName","JarName","Options","LicenseKey"};
         DBUtility.executeSELECT( con, sqltext, columns, records, type );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Get plugin record (join licensegroup & description)
    * 
    * @param con
    * @param pluginId
    * @param records
    * @throws SQLException
    */
   public void getRecordJoinLicense(Connection con, String pluginId, Map<String, Object> records ) throws SQLException{
      String pluginid = new String(pluginId);
      PreparedStatement ps = null;
      ResultSet rs = null;
      try{
        
         String sql = "SELECT * FROM plugin WHERE pluginid = ?";
         ps = con.prepareStatement(sql);
         ps.setString(1, pluginid);
         rs = ps.executeQuery();
         // licensegroup stays null when that column cannot be read, because the lookup's exception
         // is swallowed. In that case the license is looked up under the plugin's own id.
         String licensegroup = null;
         if(rs.next()){
            String plugintype = rs.getString("plugintype");
            String pluginname = rs.getString("pluginname");
            String classname = rs.getString("classname");
            String jarname = rs.getString("jarname");
            String options = rs.getString("options");
            try{
               licensegroup = rs.getString("licensegroup");
            }catch(Exception e){}
            records.put("PluginID", pluginid);
            records.put("PluginType", plugintype);
            records.put("PluginName", pluginname);
            records.put("ClassName", classname);
            records.put("JarName", jarname);
            records.put("Options", options);
         }else{
            // When no plugin row exists, the method returns with records untouched and runs no
            // further queries.
            return;
         }
         rs.close();
         ps.close();
         // The description lookup is optional. Any failure, for example when help.pluginhelp
         // cannot be read, is ignored and Description is simply left out.
         try{
            sql = "SELECT description FROM help.pluginhelp WHERE pluginid = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, pluginid);
            rs = ps.executeQuery();
            if(rs.next()){
               String desc = rs.getString("description");
               records.put("Description", desc);
            }
         }catch(Exception e){}
         rs.close();
         ps.close();
         
         // A non-empty licensegroup replaces the id used for the license lookup, so plugins in the
         // same group share one key. For example, plugin 'P2' with group 'G1' reads the key stored
         // under 'G1'.
         if(licensegroup != null && !licensegroup.isEmpty()){
            pluginid = licensegroup;
            records.put("LicenseGroup", licensegroup);
         }
         sql = "SELECT licensekey FROM pluginlicense WHERE pluginid = ?";
         ps = con.prepareStatement(sql);
         ps.setString(1, pluginid);
         rs = ps.executeQuery();
         if(rs.next()){
            String licensekey = rs.getString("licensekey");
            // A key that is present but null or empty clears the whole map, so the caller sees no
            // record at all. A missing license row instead keeps the plugin fields and only leaves
            // out LicenseKey.
            if(licensekey != null && !licensekey.isEmpty()){
               records.put("LicenseKey", licensekey);
            }else{
               records.clear();
               return;
            }
         }else{
            return;
         }
      }catch(SQLException e){
         throw e;
      }finally{
         if(rs != null)
            rs.close();
         if(ps != null)
            ps.close();
      }
   }
   
   /**
    * Returns the license key stored for exactly this id, without following any licensegroup. It
    * returns null both when no row exists and when the column value is null.
    */
   public String getPluginLicense(Connection con, String pluginId) throws SQLException{
      String pluginid = new String(pluginId);
      PreparedStatement ps = null;
      ResultSet rs = null;
      try{
         String sql = "SELECT licensekey FROM pluginlicense WHERE pluginid = ?";
         ps = con.prepareStatement(sql);
         ps.setString(1, pluginid);
         rs = ps.executeQuery();
         if(rs.next()){
            String licensekey = rs.getString("licensekey");
            return licensekey;
         }else{
            return null;
         }
      }catch(SQLException e){
         throw e;
      }finally{
         if(rs != null)
            rs.close();
         if(ps != null)
            ps.close();
      }
   }
}
