/*
 * Reads and maintains HouseKeepingList rows, which tie a housekeeping rule (HKRuleUID) to target
 * objects identified by TargetObjectUID and a one-letter TargetObjectType. Five getters each
 * select one target type for a rule ('E', 'C', 'J', 'F' or 'D'). They LEFT JOIN up through
 * category and business-entity tables to attach display names, appending one HashMap per row to
 * the caller's Vector. The list-based insert, update and delete methods prepare one statement on
 * the first element and reuse it, running one executeUpdate per entry. All methods use the
 * caller's connection and leave commit to the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBHouseKeepingList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBHouseKeepingList implements IDBHouseKeepingList {
   
    @Override
    public void getItemByHKRule(Connection con, String uid, Vector<Map<String,Object>> records) throws SQLException{
        // The LEFT JOIN keeps a list entry even when no BusEntity matches its TargetObjectUID;
        // BusEntityName is then null, and such rows sort together at one end.
        String sqltext = "SELECT A.TargetObjectUID, B.BusEntityName, A.TargetObjectType, A.Activate FROM HouseKeepingList A "
                + "LEFT JOIN BusEntity B ON A.TargetObjectUID = B.BusEntityUID WHERE A.HKRuleUID = ? AND A.TargetObjectType = 'E' ORDER BY B.BusEntityName";
        PreparedStatement statement = null;
        ResultSet result = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            result = statement.executeQuery();

            // Each row becomes a fresh map appended after whatever the caller's Vector already
            // holds; nothing is cleared first.
            while(result.next()){
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("TargetObjectUID", result.getString(1));
                data.put("BusEntityName",   result.getString(2));
                data.put("TargetObjectType",result.getString(3));
                data.put("Activate",        result.getString(4));
                records.add(data);
            }

        }catch(SQLException ex){
            throw ex;
        }finally{
            // Only the statement is closed; under JDBC, closing a Statement also closes its open
            // ResultSet. Close failures are reported, not thrown, so they never hide the query's
            // own exception.
            if(statement != null){
                try{
                    statement.close();
                }catch(SQLException ex){
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getTargetCategoryByHKRule(Connection con, String uid, Vector<Map<String,Object>> records) throws SQLException{
        // The chain runs from list entry to JobCategory, then BusEntityCategory, then BusEntity. A
        // category linked to several business entities yields one row per link, so the same
        // TargetObjectUID can appear more than once.
        String sqltext = "SELECT A.TargetObjectUID, B.BusEntityName, C.CategoryName, A.TargetObjectType, A.Activate FROM HouseKeepingList A "
                         + "LEFT JOIN JobCategory C ON A.TargetObjectUID = C.CategoryUID LEFT JOIN BusEntityCategory BC ON C.CategoryUID = BC.CategoryUID "
                         + "LEFT JOIN BusEntity B ON BC.BusEntityUID = B.BusEntityUID WHERE A.HKRuleUID = ? AND A.TargetObjectType = 'C' "
                         + "ORDER BY B.BusEntityName, C.CategoryName";

        PreparedStatement statement = null;
        ResultSet result = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            result = statement.executeQuery();

            while(result.next()){
                // The keys are fixed strings that callers read back; this shape adds CategoryName
                // to the one used for type 'E'.
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("TargetObjectUID", result.getString(1));
                data.put("BusEntityName",   result.getString(2));
                data.put("CategoryName",    result.getString(3));
                data.put("TargetObjectType",result.getString(4));
                data.put("Activate",        result.getString(5));
                records.add(data);
            }

        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try{
                    statement.close();
                }catch(SQLException ex){
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getTargetJobByHKRule(Connection con, String uid, Vector<Map<String,Object>> records) throws SQLException{
        // Jobs reach a business entity through their category: Job.CategoryUID leads to
        // JobCategory, then BusEntityCategory leads to BusEntity. Any missing link leaves the
        // later names null instead of dropping the entry.
        String sqltext = "SELECT A.TargetObjectUID, E.BusEntityName, C.CategoryName, B.JobName, A.TargetObjectType, A.Activate FROM HouseKeepingList A "
                         + "LEFT JOIN Job B ON A.TargetObjectUID = B.JobUID LEFT JOIN JobCategory C ON B.CategoryUID = C.CategoryUID "
                         + "LEFT JOIN BusEntityCategory D ON C.CategoryUID = D.Categoryuid LEFT JOIN BusEntity E ON D.BusEntityUID = E.BusEntityUID "
                         + "WHERE A.HKRuleUID = ? AND A.TargetObjectType = 'J' ORDER BY E.BusEntityName, C.CategoryName, B.JobName";
        PreparedStatement statement = null;
        ResultSet result = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            result = statement.executeQuery();

            while(result.next()){
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("TargetObjectUID", result.getString(1));
                data.put("BusEntityName",   result.getString(2));
                data.put("CategoryName",    result.getString(3));
                // This shape adds JobName, so callers get entity, category and job names in one
                // map.
                data.put("JobName",         result.getString(4));
                data.put("TargetObjectType",result.getString(5));
                data.put("Activate",        result.getString(6));
                records.add(data);
            }

        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try {
                    statement.close();
                }catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getTargetFlowByHKRule(Connection con, String uid, Vector<Map<String,Object>> records) throws SQLException{
        // This uses the same join chain as the job query, starting from JobFlow matched on
        // JobFlowUID, for entries of type 'F'.
        String sqltext = "SELECT A.TargetObjectUID, E.BusEntityName, C.CategoryName, B.FlowName, A.TargetObjectType, A.Activate FROM HouseKeepingList A "
                         + "LEFT JOIN JobFlow B ON A.TargetObjectUID = B.JobFlowUID LEFT JOIN JobCategory C ON B.CategoryUID = C.CategoryUID "
                         + "LEFT JOIN BusEntityCategory D ON C.CategoryUID = D.CategoryUID LEFT JOIN BusEntity E ON D.BusEntityUID = E.BusEntityUID "
                         + "WHERE A.HKRuleUID = ? AND A.TargetObjectType = 'F' ORDER BY E.BusEntityName, C.CategoryName, B.FlowName";
        PreparedStatement statement = null;
        ResultSet result = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            result = statement.executeQuery();

            while(result.next()){
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("TargetObjectUID", result.getString(1));
                data.put("BusEntityName",   result.getString(2));
                data.put("CategoryName",    result.getString(3));
                data.put("FlowName",        result.getString(4));
                data.put("TargetObjectType",result.getString(5));
                data.put("Activate",        result.getString(6));
                records.add(data);
            }

        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try {
                    statement.close();
                }catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getTargetJobDAGByHKRule(Connection con, String uid, Vector<Map<String,Object>> records) throws SQLException{
        // The same join chain again, starting from the jobdag table for entries of type 'D'.
        String sqltext = "SELECT A.TargetObjectUID, E.BusEntityName, C.CategoryName, B.DagName, A.TargetObjectType, A.Activate FROM HouseKeepingList A "
                         + "LEFT JOIN jobdag B ON A.TargetObjectUID = B.jobdaguid LEFT JOIN JobCategory C ON B.CategoryUID = C.CategoryUID "
                         + "LEFT JOIN BusEntityCategory D ON C.CategoryUID = D.Categoryuid LEFT JOIN BusEntity E ON D.BusEntityUID = E.BusEntityUID "
                         + "WHERE A.HKRuleUID = ? AND A.TargetObjectType = 'D' ORDER BY E.BusEntityName, C.CategoryName, B.DagName";
        PreparedStatement statement = null;
        ResultSet result = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            result = statement.executeQuery();

            while(result.next()){
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("TargetObjectUID", result.getString(1));
                data.put("BusEntityName",   result.getString(2));
                data.put("CategoryName",    result.getString(3));
                // The key is JobDAGName although the column read is DagName, so callers must look
                // up JobDAGName.
                data.put("JobDAGName",      result.getString(4));
                data.put("TargetObjectType",result.getString(5));
                data.put("Activate",        result.getString(6));
                records.add(data);
            }

        }catch(SQLException ex){
            throw ex;
        }finally {
            if(statement != null){
                try {
                    statement.close();
                }catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getExItemUIDByHKRule(Connection con, String uid, List<String> data) throws SQLException{
        // Collects the targets already assigned to any rule other than uid. A target listed under
        // two other rules appears twice, and the caller's list is appended to, not replaced.
        String sqltext = "SELECT TargetObjectUID FROM HouseKeepingList WHERE HKRuleUID <> ?";
        PreparedStatement statement = null;
        ResultSet result = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            result = statement.executeQuery();
            while(result.next()){
                data.add(result.getString(1));
            }
        }catch(SQLException ex){
            throw ex;
        }finally{
             if(statement != null){
                try {
                    statement.close();
                }catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getHKRuleList(Connection con, List<String> data) throws SQLException {
        // No parameters are needed, so a plain Statement is used. Every target UID of every rule
        // is appended, duplicates included, in no guaranteed order.
        String sqltext = "SELECT TargetObjectUID FROM HouseKeepingList";
        Statement statement = null;
        ResultSet result = null;
        try{
            statement = con.createStatement();
            result = statement.executeQuery(sqltext);
            while(result.next()){
                data.add(result.getString(1));
            }
        }catch(SQLException ex){
            throw ex;
        }finally{
             if(statement != null){
                try{
                    statement.close();
                }catch (SQLException ex){
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void insert(Connection con, Map<String,Object> record) throws SQLException{
        // The INSERT text follows COLUMN_NAMES, so the four values below are read by the same
        // indexes and must match that column order.
        String sqltext = DBUtility.getINSERTStatement("HouseKeepingList", COLUMN_NAMES);
        PreparedStatement statement = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
            statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
            statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
            statement.setString(4, (String)record.get(COLUMN_NAMES[3]));
            statement.executeUpdate();
        }catch(SQLException ex){
            throw ex;
        }finally {
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void insertByList(Connection con,String nfcUid,List<List<String>> targetList) throws SQLException{
        String sqltext = DBUtility.getINSERTStatement("HouseKeepingList", COLUMN_NAMES);
        PreparedStatement statement = null;
        try{

            for(List<String>target : targetList){
                // Preparing on the first pass means an empty targetList prepares nothing and
                // leaves statement null, which the finally block allows for.
                if(statement == null){ statement = con.prepareStatement(sqltext); }
                // The rule uid fills the first column for every row. In each inner list, index 4
                // goes to the second column, index 5 to the third and index 3 to the fourth. For
                // example, a list whose index 3 is "Y", index 4 is "T1" and index 5 is "J" inserts
                // (nfcUid, "T1", "J", "Y").
                statement.setString(1,nfcUid);
                statement.setString(2,target.get(4));
                statement.setString(3,target.get(5));
                statement.setString(4,target.get(3));
                // Rows are sent one at a time; if one fails, the exception ends the loop, and rows
                // already executed stay as the connection's commit mode leaves them.
                statement.executeUpdate();
            }

        }catch(SQLException ex){
            throw ex;
        }finally {
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void delete(Connection con, String notiuid) throws SQLException{
        // Removes every target entry of the rule in one statement; a rule with no entries deletes
        // nothing and raises no error.
        String sqltext = "DELETE FROM HouseKeepingList WHERE HKRuleUID = ?";
        PreparedStatement statement = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, notiuid);
            statement.executeUpdate();
        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try{
                    statement.close();
                }catch(SQLException ex){
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void deleteByUidList(Connection con,String nfcUid, List<String> targetUidList) throws SQLException{
        String sqltext = "DELETE FROM HouseKeepingList WHERE HKRuleUID = ? AND TargetObjectUid = ?";
        PreparedStatement statement = null;

        try{
            // An empty targetUidList runs no statement; a uid not listed under the rule matches
            // zero rows and is passed over silently.
            for(String targetuid : targetUidList){

                if(statement == null){ statement = con.prepareStatement(sqltext); }
                statement.setString(1, nfcUid);
                statement.setString(2, targetuid);
                statement.executeUpdate();
            }
        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try{
                    statement.close();
                }catch(SQLException ex){
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void updateByList(Connection con, String nfcUid, List<List<String>> record) throws SQLException {
        String sqltext = "UPDATE HouseKeepingList SET Activate = ? WHERE HKRuleUID = ? AND TargetObjectUid = ?";
        PreparedStatement statement = null;

        try{
            // The statement is prepared on the first entry, and after that only its parameters
            // change, so an empty record list touches nothing.
            for(List<String> data : record){
                if(statement == null){ statement = con.prepareStatement(sqltext); }
                // Index 3 of each row is the new Activate value and index 4 is the target UID. For
                // example, a row with "N" at index 3 and "T1" at index 4 sets Activate to "N" for
                // target T1 under rule nfcUid.
                statement.setString(1, data.get(3));
                statement.setString(2, nfcUid);
                statement.setString(3, data.get(4));
                statement.executeUpdate();
            }
        }catch(SQLException ex){
            throw ex;
        }finally {
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException ex) {
                   ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }
}
