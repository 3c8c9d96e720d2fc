/*
 * Reads and writes JobFlow rows, plus lookups that join flows to categories, business entities,
 * frequencies, calendars and flow maps, all over a JDBC Connection the caller supplies. Methods
 * keep no state between calls. Each one builds its SQL, binds its parameters, and runs it either
 * through its own PreparedStatement or through the DBUtility SELECT helpers. Query results go into
 * a Map or Vector the caller passes in rather than being returned. SQLExceptions from the work
 * itself are rethrown to the caller, while failures to close a statement are reported through
 * ErrorReport and swallowed.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobFlow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBJobFlow implements IDBJobFlow {

	/**
	 * Returns the FlowName of the first row matching the JobFlowUID, or null when no row matches.
	 * Closing the statement in finally also closes its ResultSet under JDBC. A close failure is
	 * reported rather than thrown, so it cannot replace the query's result or its exception.
	 */
	@Override
	public String getFlowName(Connection con, String uid) throws SQLException {
		final String sqltext = "SELECT FlowName FROM JobFlow WHERE JobFlowUID = ?";
		String jobname = null;
		PreparedStatement s = null;
		ResultSet r = null;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			r = s.executeQuery();
			if (r.next())
				jobname = r.getString(1);
			return jobname;
		} catch (SQLException e) {
			throw e;
		}finally {
			if (s != null)
				try { s.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
		}
	}

	/**
	 * Selects the COLUMN_NAMES columns for one JobFlowUID and lets DBUtility fill the caller's
	 * map; uid is the only bound value, matching the single placeholder.
	 */
	@Override
	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlow", COLUMN_NAMES);
		sqltext += " WHERE JobFlowUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same column list with no filter, so every JobFlow row is appended to the caller's vector.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlow", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * The inner joins drop any flow whose category is missing or has no business-entity link, and
	 * a category linked to several entities gives one row per entity. Rows are read under the
	 * aliases bname, cname and fname, which is why those names, not table columns, form the read
	 * list.
	 */
	@Override
	public void getRecordsForExport(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	  	String sqltext = 
	  			"select b.busentityname as bname, " +
	  				   "jc.categoryname as cname, " +
	  				   "f.flowname as fname from jobflow f " +
		  				"join jobcategory jc on f.categoryuid = jc.categoryuid " +
		  				"join busentitycategory bc on jc.categoryuid = bc.categoryuid " +
		  				"join busentity b on b.busentityuid = bc.busentityuid " +
		  				"order by bname, cname, fname";
	  	String[] column = new String[] {"bname", "cname", "fname"};
	    try {
	    	DBUtility.executeSELECT(con, sqltext, column, records);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	}
	/**
	 * Returns flows with their category and business-entity details under fixed map keys; an empty
	 * uid returns every flow, any other value only that flow. The LEFT JOINs keep flows with no
	 * category or entity and leave those keys null, and a category tied to two entities gives the
	 * flow two rows.
	 */
	@Override
	public void getRecordsExByUID(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = "SELECT A.JobFlowUID, A.FlowName, A.Description, B.CategoryUID, B.CategoryName, BE.BusEntityUID, BE.BusEntityName "
				+ "FROM JobFlow A "
				+ " LEFT JOIN JobCategory B ON A.CategoryUID = B.CategoryUID "
				+ "LEFT JOIN BusEntityCategory BEC ON A.CategoryUID = BEC.categoryuid "
				+ "LEFT JOIN BusEntity BE ON BEC.BusEntityUID = BE.BusEntityUID";
		// The WHERE clause and its binding below use the same test, so the placeholder count
		// always equals the bound values; ORDER BY has to come after the WHERE clause.
		if (!uid.equals("")) {
			sqltext += " WHERE A.JobFlowUID = ?";
		}
		sqltext += " ORDER BY BE.BusEntityName, B.CategoryName, A.FlowName";

		PreparedStatement s = null;
		ResultSet r = null;

		try {
			s = con.prepareStatement(sqltext);
			if (!uid.equals("")) {
				s.setString(1, uid);
			}
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				// Result positions follow the SELECT list, from 1 for A.JobFlowUID through 7 for
				// BE.BusEntityName.
				data.put("JobFlowUID", r.getString(1));
				data.put("FlowName", r.getString(2));
				data.put("Description", r.getString(3));
				data.put("CategoryUID", r.getString(4));
				data.put("CategoryName", r.getString(5));
				data.put("BusEntityUID", r.getString(6));
				data.put("BusEntityName", r.getString(7));
				records.add(data);
			}
		} catch (SQLException e) {
			throw e;
		}finally {
			if (s != null)
				try { s.close();  } catch (SQLException e){ ErrorReport.report(e, "close resource failed.");}
		}
	}

	/**
	 * The pattern goes straight into LIKE, so the caller supplies any wildcards; for example
	 * "%Load%" matches every flow name containing Load.
	 */
	@Override
	public void getRecordsByName(Connection con, String pattern,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlow", COLUMN_NAMES);
		sqltext += " WHERE FlowName LIKE ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Values are passed as flowName then cateUid to match the placeholder order, even though the
	 * method takes cateUid first. LIKE can match several rows while only one map is filled;
	 * getRecordByNameInCategory is the exact-match form.
	 */
	@Override
	public void getRecordsByNameInCategory(Connection con, String cateUid,
			String flowName, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlow", COLUMN_NAMES);
		sqltext += " WHERE FlowName LIKE ? and CategoryUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, flowName, cateUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByCategory(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlow", COLUMN_NAMES);
		sqltext +=  " WHERE CategoryUID = ? ORDER BY FlowName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e; 
		}
	}

	/**
	 * TXDate comes from JobFlowTxDate through a LEFT JOIN and is null for a flow with no such row.
	 */
	@Override
	public void getRecordsByCategoryEx(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		// colname1 holds the names read back. Each must equal the alias at the same position in
		// colname2, so adding a column means editing both arrays.
		String[] colname1 = { "JobFlowUID", "FlowName", "Description",
				"Activate", "DomainUID", "FrequencyUID", "CategoryUID",
				"SuppressJobDomain", "BypassError", "TxDateRule",
				"TxOffsetDay", "Status", "CreateUserUID", "XMLData", "TXDate" };

		String[] colname2 = { "A.JobFlowUID AS JobFlowUID",
				"A.FlowName AS FlowName",
				"A.Description AS Description",
				"A.Activate AS Activate", "A.DomainUID AS DomainUID",
				"A.FrequencyUID AS FrequencyUID",
				"A.CategoryUID AS CategoryUID",
				"A.SuppressJobDomain AS SuppressJobDomain",
				"A.BypassError AS BypassError",
				"A.TxDateRule AS TxDateRule", "A.TxOffsetDay AS TxOffsetDay",
				"A.Status AS Status", "A.CreateUserUID AS CreateUserUID",
				"A.XMLData AS XMLData", "B.TXDate AS TXDate" };

		String sqltext = DBUtility.getSELECTStatement("JobFlow A", colname2);
		sqltext += " LEFT JOIN JobFlowTxDate B ON A.JobFlowUID = B.JobFlowUID";
		sqltext += " WHERE A.CategoryUID = ? ORDER BY A.FlowName";

		try {
			DBUtility.executeSELECT(con, sqltext, colname1, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Binds sixteen values in COLUMN_NAMES order, one per placeholder of the getINSERTStatement
	 * text, and returns the inserted row count.
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobFlow", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			// The eleventh value is bound as an int, so the map must hold an Integer there; a
			// missing value fails on unboxing with a NullPointerException before anything
			// executes. Every other value must be a String or null, or the cast throws
			// ClassCastException.
			s.setInt(11, (Integer)record.get(COLUMN_NAMES[10]));
			s.setString(12, (String) record.get(COLUMN_NAMES[11]));
			s.setString(13, (String) record.get(COLUMN_NAMES[12]));
			s.setString(14, (String) record.get(COLUMN_NAMES[13]));
			s.setString(15, (String) record.get(COLUMN_NAMES[14]));
			s.setString(16, (String) record.get(COLUMN_NAMES[15]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(s != null)
				try{ s.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
		}
	}
	
	/**
	 * Same statement and bindings as insert, including the Integer requirement on the eleventh
	 * column.
	 */
	@Override
	public int insertFromVC(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobFlow", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			s.setInt(11, (Integer)record.get(COLUMN_NAMES[10]));
			s.setString(12, (String) record.get(COLUMN_NAMES[11]));
			s.setString(13, (String) record.get(COLUMN_NAMES[12]));
			s.setString(14, (String) record.get(COLUMN_NAMES[13]));
			s.setString(15, (String) record.get(COLUMN_NAMES[14]));
			s.setString(16, (String) record.get(COLUMN_NAMES[15]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(s != null)
				try{ s.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
		}
	}

	/**
	 * Rewrites the editable fields of one flow found by JobFlowUID and returns the row count,
	 * which is 0 for an unknown uid. CategoryUID, Status and CreateUserUID are not set here;
	 * moveJobFlow and updateStatus change the first two.
	 */
	@Override
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = "UPDATE JobFlow SET FlowName = ?, Description = ?, Activate = ?, "
				+ "DomainUID = ?, FrequencyUID = ?, SuppressJobDomain = ?, BypassError = ?, "
				+ "TxDateRule = ?,  TxOffsetDay = ?, XMLData = ?, OnlineDateTime = ?, OfflineDateTime = ? "				
				+ "WHERE JobFlowUID = ?";
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("FlowName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("DomainUID"));
			s.setString(5, (String) record.get("FrequencyUID"));
			s.setString(6, (String) record.get("SuppressJobDomain"));
			s.setString(7, (String) record.get("BypassError"));
			s.setString(8, (String) record.get("TxDateRule"));
			// TxOffsetDay must be an Integer in the map; null fails on unboxing.
			s.setInt(9, (Integer) record.get("TxOffsetDay"));
			s.setString(10, (String)record.get("XMLData"));
			s.setString(11, (String)record.get("OnlineDateTime"));
			s.setString(12, (String)record.get("OfflineDateTime"));			
			// JobFlowUID binds the last placeholder, the one in the WHERE clause.
			s.setString(13, (String) record.get("JobFlowUID"));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(s != null)
				try{ s.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
		}
	}

	/**
	 * Deletes the flow row first, then its JobFlowMap rows. If the first delete does not remove
	 * exactly one row, that count is returned (0 for an unknown uid) and the map rows are left
	 * alone. Otherwise the result is the number of map rows removed, which is 0 for a flow with no
	 * map.
	 */
	@Override
	public int delete(Connection con, String flowuid) throws SQLException {
		String sqltext = "DELETE FROM JobFlow WHERE JobFlowUID = ?";
		String sqltext1 = "DELETE FROM JobFlowMap WHERE JobFlowUID = ?";

		PreparedStatement s1 = null;
		PreparedStatement s2 = null;

		try {
			s1 = con.prepareStatement(sqltext);
			s2 = con.prepareStatement(sqltext1);

			s1.setString(1, flowuid);
			s2.setString(1, flowuid);

			int ret = s1.executeUpdate();
			if (ret != 1)
				return ret;
			ret = s2.executeUpdate();
			return ret;
		} catch (SQLException e) {
			// The failure is reported here and still rethrown, so the caller sees the same
			// exception.
			ErrorReport.report(e, "delete jobflow failed.");
			throw e;
		}finally {
			// Each statement is closed in its own try, so a failing close on the first still lets
			// the second close.
			if (s1 != null)
				try { s1.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
			if (s2 != null)
				try { s2.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
		}
	}

	@Override
	public void updateStatus(Connection con, String status, String uid)
			throws SQLException {
		String sqltext = "UPDATE JobFlow SET Status = ? WHERE JobFlowUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Status is matched ignoring case and stored upper-case, so "o" is stored as "O". For
			// any value other than O or C, nothing is bound to the first placeholder before
			// executeUpdate, and a null status throws NullPointerException here.
			if (status.equalsIgnoreCase("O"))
				s.setString(1, "O");
			else if (status.equalsIgnoreCase("C"))
				s.setString(1, "C");
			s.setString(2, uid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}finally{
			if(s != null)
				try{s.close(); }catch(SQLException e) { ErrorReport.report(e, "close resource failed.");}
		}
	}

	/**
	 * Renames a flow and moves it to a new category in one statement, returning the number of rows
	 * updated.
	 */
	@Override
	public int moveJobFlow(Connection con, String flowuid, String flowname,
			String flowdesc, String newcateuid) throws SQLException {
		String sqltext = "UPDATE JobFlow SET FlowName = ?, Description = ?, CategoryUID = ? WHERE JobFlowUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowname);
			s.setString(2, flowdesc);
			s.setString(3, newcateuid);
			s.setString(4, flowuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(s != null)
				try{ s.close(); }catch(SQLException e) { ErrorReport.report(e, "close resource failed.");}
		}
	}

	/**
	 * Lists the flows using one frequency, with entity and category names from
	 * view_busentitycategory. The LEFT JOIN keeps flows with no view row and leaves their names
	 * null, and results are read under the lower-case column names.
	 */
	@Override
	public void getRecordsByFrequency(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
	  	String sqltext = "select v.busentityname, v.categoryname, j.flowname, j.jobflowuid, j.description from jobflow j " +
  					 "left join view_busentitycategory v on j.categoryuid = v.categoryuid where frequencyuid = ? " + 
	  				 "order by v.busentityname, v.categoryname, j.flowname";
	  	String[] columns = {"busentityname", "categoryname", "flowname", "jobflowuid", "description"};
	    try {
	    	DBUtility.executeSELECT(con, sqltext, columns, records, uid);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	}
	 
	/**
	 * The filter on je.wcalendaruid discards rows where the left join to jobexecution found
	 * nothing. Only flows with an execution in that calendar come back, once per matching
	 * execution row.
	 */
	@Override
	public void getRecordsByWCalendar(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
	  	String sqltext = "select v.busentityname, v.categoryname, j.flowname, j.jobflowuid, j.description from jobflow j " +
		  				 "left join view_busentitycategory v on j.categoryuid = v.categoryuid " +
  						 "left join jobexecution je on j.jobflowuid = je.jobuid " +
  						 "where je.wcalendaruid = ? " +
  						 "order by v.busentityname, v.categoryname, j.flowname;";
	  	String[] columns = {"busentityname", "categoryname", "flowname", "jobflowuid", "description"};
	    try {
	    	DBUtility.executeSELECT(con, sqltext, columns, records, uid);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	}
	
	/**
	 * Collects active flows whose FrequencyUID trims to length zero and that run through an active
	 * execution in an active working calendar, each together with its flow map.
	 */
	@Override
	public void getUseExecutionFlow(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	  	String[] myColumn = {"JobFlowUID", "FlowName", "FrequencyUID", "CategoryUID", "TxDateRule",
					  		 "TxOffsetDay", "OnlineDateTime", "OfflineDateTime"};
	  	String columnStr = "";
	  	// Builds "j.JobFlowUID, j.FlowName, ..., j.OfflineDateTime, jm.flowmap" from myColumn.
	  	for(String s : myColumn){
	  		columnStr += "j." + s + ", ";
	  	}
	  	columnStr += "jm.flowmap";
		String sqltext = "SELECT " + columnStr + " " +
						 "FROM jobflow j JOIN jobexecution je ON j.jobflowuid = je.jobuid " +
						 "JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid " +
						 "JOIN jobflowmap jm ON j.jobflowuid = jm.jobflowuid AND LENGTH(TRIM(j.frequencyuid)) = 0 " +
						 "AND j.activate = '1' AND w.activate = '1' AND je.activate = '1'";
		// The read names are myColumn plus FlowMap for the extra jm.flowmap column, giving nine
		// names for nine selected columns.
		String[] temp = new String[myColumn.length + 1];
		for(int i = 0; i < myColumn.length; i++){
			temp[i] = myColumn[i];
		}
		temp[myColumn.length] = "FlowMap";
	    try {
	    	DBUtility.executeSELECT(con, sqltext, temp, records);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
		return;
	}

	/**
	 * Active flows whose FrequencyUID points at an active frequency row, each with its flow map;
	 * the inner join drops flows without a JobFlowMap row.
	 */
	@Override
	public void getUseFrequencyFlow(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	  	String[] myColumn = {"JobFlowUID", "FlowName", "FrequencyUID", "CategoryUID", "TxDateRule",
					  		 "TxOffsetDay", "OnlineDateTime", "OfflineDateTime"};
	  	String columnStr = "";
	  	for(String s : myColumn){
	  		columnStr += "j." + s + ", ";
	  	}
	  	columnStr += "jm.flowmap";
		String sqltext = "SELECT " + columnStr + " " +
						 "FROM jobflow j JOIN frequency f ON f.frequencyuid = j.frequencyuid "+
						 "JOIN jobflowmap jm ON j.jobflowuid = jm.jobflowuid "+
						 "AND f.activate = '1' AND j.activate = '1' ";
		String[] temp = new String[myColumn.length + 1];
		for(int i = 0; i < myColumn.length; i++){
			temp[i] = myColumn[i];
		}
		temp[myColumn.length] = "FlowMap";
	    try {
	    	DBUtility.executeSELECT(con, sqltext, temp, records);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
		return;
	}
	
	/**
	 * Reads just the uid and category of every flow.
	 */
	@Override
	public void getRecordsForAccessRight(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String[] columns = { "JobFlowUID", "CategoryUID" };
		String sqltext = DBUtility.getSELECTStatement("JobFlow", columns);
		try {
			DBUtility.executeSELECT(con, sqltext, columns, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Same shape as getRecordsByFrequency, with status, activate and categoryuid added.
	 */
	@Override
	public void getRecordsByFreq(Connection con, String freqUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = "select v.busentityname, v.categoryname, j.flowname, j.jobflowuid, "+
						 "j.description, j.status, j.activate, j.categoryuid from jobflow j "+ 
			  			 "left join view_busentitycategory v on j.categoryuid = v.categoryuid "+
			  			 "where j.frequencyuid = ? " + "order by v.busentityname, v.categoryname, "+
						     "j.flowname";
		String[] columns = { "busentityname", "categoryname", "flowname", "jobflowuid", "description", "status", "activate", "categoryuid"};
		try {
			DBUtility.executeSELECT(con, sqltext, columns, records, freqUid);
		} catch (SQLException e) {
			throw e;
		}
    }
  	
	/**
	 * Same columns as getRecordsByFreq, filtered by domainuid instead of frequency.
	 */
	@Override
	public void getRecordsByDomain(Connection con, String domainUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = "select v.busentityname, v.categoryname, j.flowname, j.jobflowuid, "+
							"j.description, j.status, j.activate, j.categoryuid from jobflow j "+
				      		"left join view_busentitycategory v on j.categoryuid = v.categoryuid "+
				      		"where j.domainuid = ? " + "order by v.busentityname, v.categoryname, "+
				      			"j.flowname";	
		String[] columns = { "busentityname", "categoryname", "flowname", "jobflowuid", "description", "status", "activate", "categoryuid"};
		try {
			DBUtility.executeSELECT(con, sqltext, columns, records, domainUid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Exact-name form of getRecordsByNameInCategory.
	 */
	@Override
	public void getRecordByNameInCategory(Connection con, String cateUid,
			String name, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlow", COLUMN_NAMES);
		sqltext += " WHERE FlowName = ? and CategoryUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name, cateUid);
		} catch (SQLException e) {
			throw e;
		}
	}
	/**
	 * Fills records with one entry per flow found, keyed by the trimmed value of the first
	 * COLUMN_NAMES column and holding "entity/category/name". Uids that match no row are simply
	 * absent, and a null or empty list returns without running a query.
	 */
	@Override
	public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {		
		if(uidList == null || uidList.size() == 0)
			return;
			
		String uids = "";
		// One placeholder per uid: three uids give "? ,? ,? ," and the trailing comma is then cut,
		// leaving "? ,? ,?".
		for(int i = 0; i < uidList.size(); i++){
			uids += "? ,";
		}
		if(uids.length() > 0 && uids.lastIndexOf(",")!= -1)
			uids = uids.substring(0, uids.length() - 1);

		String sqltext = "SELECT " + COLUMN_NAMES[0] + ", " + COLUMN_NAMES[1] + ", bc.categoryname, bc.busentityname" +
				" FROM " + "JobFlow" + 
				" j LEFT JOIN view_busentitycategory bc " +
				" ON j.categoryuid = bc.categoryuid"+ 
				" WHERE " + COLUMN_NAMES[0] + " IN (" + uids + ")";
		try {
			String[] columns = { COLUMN_NAMES[0], COLUMN_NAMES[1], "categoryname", "busentityname" };
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			// The whole uidList is passed as the bound values, in the same order as the
			// placeholders.
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			for(Map<String, Object> map : result){
				String key = (String)map.get(columns[0]);
				String jobName = (String)map.get(columns[1]);
				String categoryName = (String)map.get(columns[2]);
				String busEntityName = (String)map.get(columns[3]);
				
				// Missing entity or category names become empty strings, so a flow with no view
				// row maps to "//" plus its name, e.g. "//LoadOrders". A repeated key overwrites
				// the earlier entry, and the flow name itself is not trimmed.
				records.put(key.trim(), (busEntityName == null ? "" : busEntityName.trim()) + "/" + (categoryName == null ? "" : categoryName.trim()) + "/" + jobName);
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Checks whether the category already has a flow with this name. A result ending in "1" counts
	 * as found; null or any other text gives false.
	 */
	@Override
	public boolean isNameExisting(Connection con, String cateuid, String flowname) throws SQLException{
		String sqltext = "SELECT 1 FROM Jobflow WHERE CategoryUID = ? AND flowname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, cateuid, flowname);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Same check but skips the flow with flowuid, so keeping a flow's own current name is not
	 * reported as a clash.
	 */
	@Override
	public boolean isNameExisting(Connection con, String cateuid, String flowuid, String flowname) throws SQLException{
		String sqltext = "SELECT 1 FROM Jobflow WHERE CategoryUID = ? AND jobflowuid <> ? AND flowname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, cateuid, flowuid, flowname);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves flows whose FrequencyUID holds an alias name from objectalias, returning the
	 * alias's objectuid as frequencyuid. Entity-level aliases win over global ones. For example,
	 * if flow F1 uses alias "EOD", its entity maps EOD to frequency A and the global alias maps it
	 * to B, then F1 appears once, with A.
	 */
	@Override
	public void getUseAliasFrequencyFlow(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		Vector<Map<String, Object>> entityAliasRecords = new Vector<Map<String,Object>>();
		Vector<Map<String, Object>> globalAliasRecords = new Vector<Map<String,Object>>();
		
	  	String[] myColumn = {"JobFlowUID", "FlowName", "FrequencyUID", "CategoryUID", "TxDateRule",
				  		 "TxOffsetDay", "OnlineDateTime", "OfflineDateTime"};
	  	//Remove FrequencyUID
	  	String[] temp = new String[myColumn.length - 1];
	  	// temp keeps the other seven names in order; the frequency column comes instead from the
	  	// "objectuid as frequencyuid" term.
	  	int count = 0;
	  	for(int i = 0; i < myColumn.length; i++){
	  		String name = myColumn[i];
	  		if(!"FrequencyUID".equals(name)){
	  			temp[count++] = name;
	  		}
	  	}
	  	
		String columnStr = "";
	  	for(String s : temp){
	  		columnStr += "jf." + s + ", ";
	  	}
	  	columnStr += "objectuid as frequencyuid";
		
		// First pass: aliases whose parentuid is the business entity of the flow's category, with
		// both the frequency and the flow active.
		String sqltext1 = "SELECT " + columnStr + " " +
				 "FROM jobflow jf JOIN objectalias o on jf.frequencyuid = o.aliasname " +
				 "JOIN frequency f ON f.frequencyuid = objectuid "+
				 "JOIN view_busentitycategory vb on jf.categoryuid = vb.categoryuid "+
				 "AND vb.busentityuid = parentuid AND f.activate = '1' AND jf.activate = '1'";
		

	  	try {
	    	// The read list is the full myColumn, including FrequencyUID, which the query supplies
	    	// under the alias frequencyuid at the end of the select list. Unlike
	    	// getUseFrequencyFlow, no flow map is selected.
	    	DBUtility.executeSELECT(con, sqltext1, myColumn, entityAliasRecords);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	  	
	  	// tempMap records which flows already have an entity-level frequency. Every first-pass row
	  	// is still added to records, so a flow matched by two entity aliases keeps both rows.
	  	Map<String, Map<String, Object>> tempMap = new HashMap<String, Map<String,Object>>();
	  	for(Map<String, Object> record : entityAliasRecords){
	  		String jobflowuid = (String)record.get("JobFlowUID");
	  		tempMap.put(jobflowuid, record);
	  		records.add(record);
	  	}
		
		// Second pass: aliases whose parentuid is 'global'.
		String sqltext2 = "SELECT " + columnStr + " " +
				 "FROM jobflow jf JOIN objectalias o on jf.frequencyuid = o.aliasname " +
				 "JOIN frequency f ON f.frequencyuid = objectuid AND o.parentuid = 'global' "+
				 "AND f.activate = '1' AND jf.activate = '1'";		
		
	  	try {
	    	DBUtility.executeSELECT(con, sqltext2, myColumn, globalAliasRecords);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	  	
	  	for(Map<String, Object> record : globalAliasRecords){
	  		String jobflowuid = (String)record.get("JobFlowUID");
	  		// Global rows are added only for flows absent from the first pass, which is what gives
	  		// entity aliases priority.
	  		if(!tempMap.containsKey(jobflowuid)){
	  			records.add(record);
	  		}
	  	}
		return;
	}
}
