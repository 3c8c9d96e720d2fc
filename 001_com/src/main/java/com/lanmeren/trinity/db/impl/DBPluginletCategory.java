/*
 * Reads and writes the PluginletCategory table and checks its links in PluginletRelation, using a
 * Connection the caller supplies. Reads use SQL built by DBUtility from the COLUMN_NAMES array of
 * the implemented interface and add to the caller's map or vector. Inserts, updates and deletes
 * prepare their own statements and return affected-row counts. Statements are closed in finally
 * blocks, and a close failure goes to ErrorReport without hiding the result.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBPluginletCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBPluginletCategory implements IDBPluginletCategory {

	/**
	 * Selects all COLUMN_NAMES columns for one category uid into the caller's map.
	 */
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("PluginletCategory", COLUMN_NAMES);
		sqltext += " WHERE PluginletCategoryUID = ?";
        
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}catch (SQLException e) {
			throw e;
		}
	}
	
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("PluginletCategory", COLUMN_NAMES);
		sqltext += " ORDER BY PluginletCategoryName";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }catch (SQLException e) {
        	throw e;
		}
	}
	
	/**
	 * The pattern goes to LIKE unchanged, so the caller adds any wildcards. For example, "Net%"
	 * matches names starting with "Net".
	 */
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("PluginletCategory", COLUMN_NAMES);
		sqltext += " WHERE PluginletCategoryName LIKE ? ORDER BY PluginletCategoryName";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
        }catch (SQLException e) {
        	throw e;
		}
	}

    /**
     * Binds COLUMN_NAMES[0] to COLUMN_NAMES[2] by position as Strings. The generated INSERT must
     * list exactly these three columns in this order.
     */
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("PluginletCategory", COLUMN_NAMES);
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));

			int ret = s.executeUpdate();
			
			return ret;
			
		}catch (SQLException e) {
        	throw e;
		}finally { 
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { 
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
    }

    /**
     * Returns the number of rows changed, which is 0 when the uid in the record matches no
     * category.
     */
    public int update(Connection con,  Map<String, Object> record) throws SQLException {
        String sqltext = "UPDATE PluginletCategory SET PluginletCategoryName = ?, Description = ? WHERE PluginletCategoryUID = ?";
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String) record.get("PluginletCategoryName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("PluginletCategoryUID"));

			int ret = s.executeUpdate();
			
			return ret;
			
		}catch (SQLException e) {
        	throw e;
		}finally { 
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { 
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
    }
    
    /**
     * Returns true when any relation row points at this category uid, read from a non-null helper
     * result ending in "1".
     */
    public boolean isContainCategory(Connection con, String uid) throws SQLException {
    	String sqltext = "SELECT 1 FROM PluginletRelation WHERE PluginletCategoryUID = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, uid);
    	
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
    }

    /**
     * Removes only the PluginletCategory row. PluginletRelation rows that point at this uid are
     * not touched here.
     */
    public int delete(Connection con,  String mxcategoryuid) throws SQLException {
        String sqltext = "DELETE FROM PluginletCategory WHERE PluginletCategoryUID = ?";
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, mxcategoryuid);

			int ret = s.executeUpdate();
			
			return ret;
			
		}catch (SQLException e) {
        	throw e;
		}finally { 
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { 
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
    }
    
    public boolean isNameExisting(Connection con, String name) throws SQLException {
    	String sqltext = "SELECT 1 FROM PluginletCategory WHERE PluginletCategoryName = ?";
    	String result = DBUtility.executeSystemFunction(con, sqltext, name);
    	
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Excludes the category's own uid so that renaming a category to its current name is not
     * reported as a duplicate.
     */
    public boolean isNameExisting(Connection con, String uid, String name) throws SQLException {
    	String sqltext = "SELECT 1 FROM PluginletCategory WHERE PluginletCategoryUID <> ? AND PluginletCategoryName = ?";
    	String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
    	
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
    
    public void getRecordByName(Connection con, String name, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("PluginletCategory", COLUMN_NAMES);
        sqltext += " WHERE PluginletCategoryName = ?";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
        }catch (SQLException e) {
        	throw e;
		}
    }
    
    /**
     * Uses the same placeholder building as DBPluginlet.getNameByUids. For example, two uids give
     * "? ,? ". An empty or null list leaves records untouched.
     */
    public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
    	if (uidList != null && uidList.size() != 0) {
    		String uids = "";
    		
    		for (String uid : uidList) {
    			uids += "? ,";
    		}
    		
    		if(uids.length() > 0 && uids.lastIndexOf(",") != -1){
    			uids = uids.substring(0, uids.length()-1);
    		}
    		
	        String sqltext = "SELECT PluginletCategoryUID, PluginletCategoryName  FROM PluginletCategory WHERE PluginletCategoryUID IN (" + uids + ")";

	        try {
	        	String[] columns = new String[] {"PluginletCategoryUID", "PluginletCategoryName"};
	        	Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
	        	
	        	// The uid list supplies one bind value per placeholder. The resulting rows are
	        	// then stored as category uid mapped to category name.
	        	DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
	        	
	        	for (Map<String, Object> map : result) {
	        		records.put((String) map.get(columns[0]), (String) map.get(columns[1]));
	        	}
	        }catch (SQLException e) {
	        	throw e;
			}
    	}
    }
    
}
