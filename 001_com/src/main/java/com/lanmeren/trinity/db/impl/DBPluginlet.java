/*
 * Reads and writes the Pluginlet table, its PluginletRelation links to categories, and the
 * job-step XML that references pluginlets, all over a Connection the caller supplies. Single-table
 * reads build their SQL from DBUtility and the COLUMN_NAMES array from the implemented interface.
 * The join queries and all inserts, updates and deletes prepare their own statements and close
 * them in finally blocks. A failure to close is passed to ErrorReport and swallowed, so it never
 * replaces the method's result or its original SQLException. Query results are added to the
 * collections the caller passes in, and those collections are never cleared first.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBPluginlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBPluginlet implements IDBPluginlet {

	/**
	 * Returns the name from the first matching row, or null when no row has this uid. Closing the
	 * PreparedStatement in finally also closes its ResultSet under JDBC rules.
	 */
	public String getPluginletName(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT PluginletName FROM Pluginlet WHERE PluginletUID = ?";
		String name = null;
		
        PreparedStatement ps = null;
        ResultSet r = null;
        
        try {
        	ps = con.prepareStatement(sqltext);
        	
        	ps.setString(1, uid);

        	r = ps.executeQuery();
        	
        	if (r.next()){
    			name = r.getString(1);
        	}
        	
        	return name;
        	
        }catch (SQLException e) {
        	throw e;
		}finally { 
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) { 
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
    /**
     * Builds a SELECT of every COLUMN_NAMES column, sorted by name, and hands the caller's vector
     * to DBUtility.executeSELECT.
     */
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Pluginlet", COLUMN_NAMES);
        sqltext += " ORDER BY PluginletName";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }catch (SQLException e) {
        	throw e;
		}
    }
    
    /**
     * Appends a WHERE on the uid and passes it as the only bind parameter. The single-record
     * result goes into the caller's map.
     */
    public void getRecordByUid(Connection con, String uid, Map<String, Object> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Pluginlet", COLUMN_NAMES);
        sqltext += " WHERE PluginletUid = ?";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
        }catch (SQLException e) {
        	throw e;
		}
    }
    
    public void getRecordByName(Connection con, String name, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Pluginlet", COLUMN_NAMES);
        sqltext += " WHERE PluginletName = ?";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
        }catch (SQLException e) {
        	throw e;
		}
    }
    
    /**
     * Lists the pluginlets linked to one category through PluginletRelation, ordered by pluginlet
     * name.
     */
    public void getRecordByCategory(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = "SELECT A.PluginletCategoryUID, B.PluginletUID, B.PluginletName, B.Description, B.Status FROM PluginletRelation A JOIN Pluginlet B ON A.PluginletUID = B.PluginletUID WHERE A.PluginletCategoryUID = ? ORDER BY B.PluginletName";
        
        PreparedStatement ps = null;
        ResultSet r = null;
        
        try {
        	ps = con.prepareStatement(sqltext);
        	
        	ps.setString(1, uid);

        	r = ps.executeQuery();
        	
        	// Each row becomes a new map with fixed mixed-case keys. Callers can rely on these
        	// spellings whatever case the driver reports, since getObject by label ignores case.
        	while (r.next()) {
        		Map<String, Object> data = new HashMap<String, Object>();
        		
        		data.put("PluginletCategoryUID", r.getObject("PluginletCategoryUID"));
        		data.put("PluginletUID", r.getObject("PluginletUID"));
        		data.put("PluginletName", r.getObject("PluginletName"));
        		data.put("Description", r.getObject("Description"));
        		data.put("Status", r.getObject("Status"));

        		records.add(data);
        	}
        	
        }catch (SQLException e) {
        	throw e;
		}finally { 
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) { 
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
    }
    
    /**
     * Binds parameters 1 to 11 by position from COLUMN_NAMES[0] to COLUMN_NAMES[10]. The INSERT
     * that DBUtility generates must therefore list its placeholders in COLUMN_NAMES order.
     */
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("Pluginlet", COLUMN_NAMES);
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));				
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			// Entries 4 and 5 must be Integer values. A missing entry makes the unboxing throw
			// NullPointerException, and any other type throws ClassCastException before the
			// statement runs.
			s.setInt(5, (Integer) record.get(COLUMN_NAMES[4]));
			s.setInt(6, (Integer) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9])) ;		
			s.setString(11, (String) record.get(COLUMN_NAMES[10])) ;		

			// Returns the affected-row count from executeUpdate, which is 1 for a single-row
			// insert.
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
     * Binds the same eleven columns in the same order as insert and returns the affected-row
     * count.
     */
    public int insertFromVC(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("Pluginlet", COLUMN_NAMES);
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));				
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setInt(5, (Integer) record.get(COLUMN_NAMES[4]));
			s.setInt(6, (Integer) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9])) ;		
			s.setString(11, (String) record.get(COLUMN_NAMES[10])) ;		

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
     * Rewrites nine columns of the row keyed by the record's "PluginletUID" entry. Status is not
     * among them and is changed only by updateStatus.
     */
    public void update(Connection con,  Map<String, Object> record) throws SQLException {
        String sqltext = "UPDATE Pluginlet SET PluginletName = ?, Description = ?, Activate = ?, Type = ?, InCount = ?, OutCount = ?, Attribute = ?, PluginletXML = ?, MD5 = ? WHERE PluginletUid = ?";
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String) record.get("PluginletName"));				
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("Type"));
			// InCount and OutCount must be present as Integer, or unboxing throws
			// NullPointerException.
			s.setInt(5, (Integer) record.get("InCount"));
			s.setInt(6, (Integer) record.get("OutCount"));
			s.setString(7, (String) record.get("Attribute"));
			s.setString(8, (String) record.get("PluginletXML"));
			s.setString(9, (String) record.get("MD5"));
			
			s.setString(10, (String) record.get("PluginletUID"));

			// The affected-row count is discarded, so an unknown uid passes silently.
			s.executeUpdate();
			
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

    public void updateStatus(Connection con, String status, String uid) throws SQLException {
        String sqltext = "UPDATE Pluginlet SET Status = ? WHERE PluginletUID = ?";
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			// Accepts "o" or "c" in any case and always binds it in upper case.
			if (status.equalsIgnoreCase("O"))
				s.setString(1, "O");
			else if (status.equalsIgnoreCase("C"))
				s.setString(1, "C");

			s.setString(2, uid);

			s.executeUpdate();
			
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
     * Returns the number of rows removed, which is 0 when the uid does not exist.
     */
    public int delete(Connection con, String uid) throws SQLException {
        String sqltext = "DELETE FROM Pluginlet WHERE PluginletUID = ?";
        
        PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, uid);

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
     * A category counts as non-empty when the helper's result is non-null and ends in "1". A null
     * result or any other result gives false.
     */
    public boolean isContainPluginlet(Connection con, String cateuid) throws SQLException {
    	String sqltext = "SELECT 1 FROM PluginletRelation WHERE PluginletCategoryUID = ?";
    	
    	String result = DBUtility.executeSystemFunction(con, sqltext, cateuid);
    	
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * Finds jobs whose step XML contains the uid as a substring. For example, uid "AB" matches any
     * xmldata holding "AB" anywhere.
     */
    public List<String> hasJobUse(Connection con, String pluginletuid) throws SQLException {
    	List<String> retList = new ArrayList<String>();
    	// The LEFT JOIN keeps step data that has no jobstep row, so a null jobuid can appear in
    	// the list.
    	String sql = "select distinct jobuid from jobstepdm jsm left join jobstep js on jsm.stepuid = js.stepuid where jsm.xmldata like ? ";
    	Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        String[] columns = new String[]{"jobuid"};
        try {
        	DBUtility.executeSELECT(con, sql, columns, records, "%"+pluginletuid+"%");
        }catch (SQLException e) {
        	throw e;
		}
        
        for (Map<String, Object> record : records) {
        	retList.add((String) record.get("jobuid"));
        }
        
    	return retList;
    }
    
    /**
     * Fills records with one row per referencing step, using the same substring match. Rows are
     * ordered by entity, category, job and then step sequence.
     */
    public void hasJobUseDetail(Connection con, String pluginletuid, Vector<Map<String, Object>> records) throws SQLException {
    	String sql = "select busentityname, categoryname, jobname, stepname from jobstepdm jsm left join jobstep js on jsm.stepuid = js.stepuid left join job j on js.jobuid = j.jobuid left join view_busentitycategory v on j.categoryuid = v.categoryuid where jsm.xmldata like ? order by busentityname, categoryname, jobname, js.stepseq ";
        String[] columns = new String[]{"busentityname", "categoryname", "jobname", "stepname"};
        try {
        	DBUtility.executeSELECT(con, sql, columns, records, "%"+pluginletuid+"%");
        }catch (SQLException e) {
        	throw e;
		}
    }
    
    /**
     * Checks whether any pluginlet already has this exact name. The result is read the same way as
     * in isContainPluginlet.
     */
    public boolean isNameExisting(Connection con, String name) throws SQLException {
    	String sqltext = "SELECT 1 FROM Pluginlet WHERE PluginletName = ?";
    	String result = DBUtility.executeSystemFunction(con, sqltext, name);
    	
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Same check, but excludes the row with this uid, so a pluginlet keeping its own name is not
     * reported as a clash.
     */
    public boolean isNameExisting(Connection con, String uid, String name) throws SQLException {
    	String sqltext = "SELECT 1 FROM Pluginlet WHERE PluginletUID <> ? AND PluginletName = ?";
    	String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
    	
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * The LEFT JOINs keep pluginlets of the requested type that have no category, with null
     * category fields. A pluginlet linked to two categories appears twice.
     */
    public void getRecordsByType(Connection con, String type, Vector<Map<String, Object>> records) throws SQLException {
        String sql = "SELECT pluginletcategoryname, plc.pluginletcategoryuid, pl.pluginletuid, pluginletname, incount, outcount, pl.description FROM pluginlet pl "
        		+ " LEFT JOIN pluginletrelation plr on pl.pluginletuid = plr.pluginletuid"
        		+ " LEFT JOIN pluginletcategory plc on plr.pluginletcategoryuid = plc.pluginletcategoryuid"
        		+ " WHERE pl.type = ? ORDER BY pluginletcategoryname, pluginletname";
        PreparedStatement ps = null;
        ResultSet r = null;
        
        try {
        	ps = con.prepareStatement(sql);
        	ps.setString(1, type);
        	r = ps.executeQuery();
        	while (r.next()) {
        		Map<String, Object> data = new HashMap<String, Object>();
        		data.put("PluginletCategoryUID", r.getObject("PluginletCategoryUID"));
        		data.put("PluginletCategoryName", r.getObject("PluginletCategoryName"));
        		data.put("PluginletUID", r.getObject("PluginletUID"));
        		data.put("PluginletName", r.getObject("PluginletName"));
        		data.put("Description", r.getObject("Description"));
        		data.put("InCount", r.getObject("InCount"));
        		data.put("OutCount", r.getObject("OutCount"));
        		records.add(data);
        	}
        }catch (SQLException e) {
        	throw e;
		}finally { 
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) { 
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
    }
    
    /**
     * A null or empty list returns without querying and leaves records untouched.
     */
    public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
    	if (uidList != null && uidList.size() != 0) {
    		String uids = "";
    		
    		// Adds one "? ," per uid. For three uids this gives "? ,? ,? ,", and the trailing
    		// comma is then cut to leave "? ,? ,? " for the IN list.
    		for (String uid : uidList) {
    			uids += "? ,";
    		}
    		
    		if(uids.length() > 0 && uids.lastIndexOf(",") != -1){
    			uids = uids.substring(0, uids.length()-1);
    		}
    		
	        String sqltext = "SELECT PluginletUID, PluginletName  FROM Pluginlet WHERE PluginletUID IN (" + uids + ")";

	        try {
	        	String[] columns = new String[] {"PluginletUID", "PluginletName"};
	        	Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
	        	
	        	// The whole list is passed as the bind values, so its size must equal the
	        	// placeholder count built above.
	        	DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
	        	
	        	// Puts each result row into records as uid mapped to name. Duplicate uids in the
	        	// input produce a single entry.
	        	for (Map<String, Object> map : result) {
	        		records.put((String) map.get(columns[0]), (String) map.get(columns[1]));
	        	}
	        }catch (SQLException e) {
	        	throw e;
			}
    	}
    }
}
