/*
 * Reads and deletes rows of the objectalias table over a JDBC connection that the caller supplies.
 * Each reader takes its base query from DBUtility.getSELECTStatement with COLUMN_NAMES, appends
 * its own WHERE and ORDER BY text, and passes it to DBUtility.executeSELECT, which fills the
 * caller's Map or Vector. Any extra arguments bind to the ? placeholders in order. The readers
 * filter by parentuid, by aliastype or by objectuid, and the entity-scoped ones also return rows
 * whose parentuid is 'global'. No connection is opened or closed here, so the caller owns the
 * connection and any transaction.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBObjectAlias;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBObjectAlias implements IDBObjectAlias
{
   /**
    * Fills record with the alias identified by the pair parentUid and aliasname. The two arguments
    * bind to the placeholders in that order, so swapping them changes what matches.
    */
   public void getRecord( Connection con,
                          String parentUid,
                          String aliasname,
                          Map<String, Object> record)
                    throws SQLException
   {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += " WHERE parentuid = ? AND aliasname = ?";
      
      // The catch rethrows the SQLException unchanged, as every method in this class does, so
      // callers see the driver's error as it is.
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, record, parentUid, aliasname );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Loads every alias row of any type, sorted by aliasname.
    */
   public void getRecords( Connection con,
                           Vector<Map<String, Object>> records)
                     throws SQLException
   {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += " ORDER BY aliasname";
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Returns all aliases of type 'Domain' whatever their parent, sorted by name.
    */
   public void getDomainRecords( Connection con, Vector<Map<String, Object>> records) throws SQLException{
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Domain' ORDER BY aliasname");
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * When entityUid is null the method returns early and leaves records untouched. Otherwise the
    * uid is trimmed before binding, so " E1 " matches rows with parentuid 'E1' as well as the
    * shared 'global' rows.
    */
   public void getDomainRecords( Connection con, String entityUid, Vector<Map<String, Object>> records) throws SQLException{
      if(entityUid == null)
         return;
      
      entityUid = entityUid.trim();
      
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Domain' AND parentuid in ( ? , 'global') ORDER BY aliasname ");
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, entityUid );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Selects the same rows as the no-argument getDomainRecords: every 'Domain' alias, sorted by
    * aliasname.
    */
   public void getDomainAliasRecords( Connection con, Vector<Map<String, Object>> records) throws SQLException {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Domain'" + "ORDER BY aliasname ");
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }

   /**
    * Works like the entity-scoped getDomainRecords but for aliastype 'Agent'. A null entityUid
    * returns without querying, and the uid is trimmed before it is bound.
    */
   public void getAgentRecords(Connection con, String entityUid, Vector<Map<String, Object>> records) throws SQLException {
      if(entityUid == null)
         return;
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Agent' AND parentuid in (?, 'global') ORDER BY aliasname ");
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, entityUid.trim() );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Same entity-plus-'global' scoping for aliastype 'Frequency', with the same null and trim
    * handling.
    */
   public void getFrequencyRecords(Connection con, String entityUid, Vector<Map<String, Object>> records) throws SQLException {
      if(entityUid == null)
         return;
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Frequency' AND parentuid in (?, 'global') ORDER BY aliasname ");
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, entityUid.trim() );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Same entity-plus-'global' scoping for aliastype 'Filesource', compared exactly as written in
    * the SQL text.
    */
   public void getFileSourceRecords(Connection con, String entityUid, Vector<Map<String, Object>> records) throws SQLException {
      if(entityUid == null)
         return;
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Filesource' AND parentuid in (?, 'global') ORDER BY aliasname ");
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, entityUid.trim() );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Same entity-plus-'global' scoping for aliastype 'Connection'.
    */
   public void getConnectionRecords(Connection con, String entityUid, Vector<Map<String, Object>> records) throws SQLException {
      if(entityUid == null)
         return;
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Connection' AND parentuid in (?, 'global') ORDER BY aliasname ");
    
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, entityUid.trim() );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * This method and the three below it drop the parentuid condition and return every row of one
    * aliastype, whatever entity it belongs to.
    */
   public void getAllConnectionRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Connection' ORDER BY aliasname ");
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   public void getAllAgentRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Agent' ORDER BY aliasname ");
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   public void getAllFrequencyRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Frequency' ORDER BY aliasname ");
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   public void getAllFilesourceRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE aliastype = 'Filesource' ORDER BY aliasname ");
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Loads aliases whose parentuid is any entry of uidList, sorted by aliastype. A null or empty
    * list returns early, which also avoids building an empty IN () list.
    */
   public void getRecordsByUids(Connection con, List<String> uidList, Vector<Map<String, Object>> records) throws SQLException{
      if(uidList == null || uidList.size() == 0)
         return;
      String uids = "";
      // Adds one placeholder per list element. For three uids the loop yields "?,?,?," and the
      // trim below turns it into "?,?,?".
      for(String uid :uidList){
         uids += "?,";
      }
      if( (uids.length() > 0) && ( uids.lastIndexOf(",") != -1 ) ){
         uids = uids.substring(0, (uids.length() - 1));
      }
      
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += (" WHERE parentuid IN (" + uids + ") " + " ORDER BY aliastype");
      try {
         // The whole list is passed so that each uid binds to its placeholder in list order. A
         // repeated uid only repeats a placeholder and does not duplicate rows.
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, uidList );
      }
      catch (SQLException e) {
         throw e;
      }
   }
   
   /**
    * Deletes every alias whose parentuid equals busEntityUid, using a PreparedStatement built here
    * instead of DBUtility.
    */
   public void deleteByEntityUid(Connection con, String busEntityUid) throws SQLException{
      String sqltext = "DELETE FROM objectalias WHERE parentuid = ?";

      PreparedStatement s = null;
      try {
         s = con.prepareStatement( sqltext );
         s.setString( 1, busEntityUid );
         
         s.executeUpdate();
      }
      catch ( SQLException e ) {
         throw e;
      }
      finally {
         // The statement is closed in finally whether or not the update failed. A failure on close
         // is reported through ErrorReport and not thrown, so it cannot hide the original
         // SQLException.
         if ( s != null ) {
            try {
               s.close();
            }
            catch ( SQLException se ) {
               ErrorReport.report(se, "close resource failed.");
            }
         }
      }
   }
   
   /**
    * Finds aliases that point at a given object through objectuid, while the other readers select
    * by the alias's parent. There is no ORDER BY, so the database decides the row order.
    */
   public void getRecordsByTargetUid( Connection con, String targetUid, Vector<Map<String, Object>> records ) throws SQLException {
      String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
      sqltext += " WHERE objectuid = ?";
      
      try {
         DBUtility.executeSELECT( con, sqltext, COLUMN_NAMES, records, targetUid );
      }
      catch (SQLException e) {
         throw e;
      }
   }
}
