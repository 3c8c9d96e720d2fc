/*
 * Reads and writes JobDAG rows, and the DAG lists joined from categories, business entities,
 * executions, frequencies and aliases, over a JDBC connection the caller supplies. Each method
 * builds its SQL text, binds its parameters, and then either hands the statement to
 * DBUtility.executeSELECT or runs a PreparedStatement itself. Query results go into a Vector or
 * Map the caller passes in. Writes return update counts, and a few lookups return a name or a
 * boolean. The class keeps no state of its own, so methods can be called in any order.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDAG;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the JobDAG table. The caller owns the connection and this class never closes it.
 * SQLExceptions from queries are rethrown unchanged; only failures while closing a statement are
 * reported and then dropped.
 */
public class DBJobDAG implements IDBJobDAG {

	/**
	 * Only the first matching row is read, and null comes back when no DAG has the uid. Closing
	 * the statement in finally also closes its ResultSet under JDBC rules, which is why r is never
	 * closed on its own.
	 */
	@Override
	public String getDAGName(Connection con, String uid) throws SQLException {
		final String sqltext = "SELECT DAGName FROM JobDAG WHERE JobDAGUID = ?";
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
	 * The WHERE clause is appended to the text DBUtility.getSELECTStatement builds, so the method
	 * relies on that text ending with the table name. The matching DAG's COLUMN_NAMES values go
	 * into the caller's single record map.
	 */
	@Override
	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAG", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Every JobDAG row is read, with no filter and no ORDER BY, so row order is whatever the
	 * database returns.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAG", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Produces one row per business entity, category and DAG name, sorted by all three, for
	 * export.
	 */
	@Override
	public void getRecordsForExport(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	  	// Inner joins leave out DAGs whose category has no business entity; the aliases bname,
	  	// cname and fname are also the map keys.
	  	String sqltext = 
	  			"select b.busentityname as bname, " +
	  				   "jc.categoryname as cname, " +
	  				   "f.dagname as fname from jobdag f " +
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
	 * Builds one map per joined row, keyed by the source column names and read by position 1 to 7.
	 * uid must not be null, since equals is called on it.
	 */
	@Override
	public void getRecordsExByUID(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		// LEFT JOINs keep DAGs with no category or entity, leaving those fields null; a category
		// linked to several entities repeats the DAG once per entity.
		String sqltext = "SELECT A.JobDAGUID, A.DAGName, A.Description, B.CategoryUID, B.CategoryName, BE.BusEntityUID, BE.BusEntityName "
				+ "FROM JobDAG A "
				+ " LEFT JOIN JobCategory B ON A.CategoryUID = B.CategoryUID "
				+ "LEFT JOIN BusEntityCategory BEC ON A.CategoryUID = BEC.categoryuid "
				+ "LEFT JOIN BusEntity BE ON BEC.BusEntityUID = BE.BusEntityUID";
		// An empty uid drops the WHERE clause and returns every DAG; the same test guards the
		// bind below so placeholder count and bindings always agree.
		if (!uid.equals("")) {
			sqltext += " WHERE A.JobDAGUID = ?";
		}
		// ORDER BY is appended after the optional WHERE because SQL requires that clause order.
		sqltext += " ORDER BY BE.BusEntityName, B.CategoryName, A.DAGName";

		PreparedStatement s = null;
		ResultSet r = null;

		try {
			s = con.prepareStatement(sqltext);
			if (!uid.equals("")) {
				s.setString(1, uid);
			}
			r = s.executeQuery();
			while (r.next()) {
				// Each row gets a fresh map, so the elements of records never share state.
				// Reordering the SELECT list means renumbering these getString positions.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("JobDAGUID", r.getString(1));
				data.put("DAGName", r.getString(2));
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
	 * The pattern goes to LIKE unchanged, so the caller supplies any wildcards. For example,
	 * "Load%" matches LoadSales and LoadStock, and a pattern with no wildcard acts as an exact
	 * match.
	 */
	@Override
	public void getRecordsByName(Connection con, String pattern,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAG", COLUMN_NAMES);
		sqltext += " WHERE DAGName LIKE ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Uses the same LIKE matching as getRecordsByName, restricted to one category, and fills a
	 * single record map.
	 */
	@Override
	public void getRecordsByNameInCategory(Connection con, String cateUid,
			String dagName, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAG", COLUMN_NAMES);
		sqltext += " WHERE DAGName LIKE ? and CategoryUID = ?";
		try {
			// dagName binds before cateUid to follow the placeholder order, which differs from the
			// parameter order.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, dagName, cateUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Lists all DAGs of one category with the full COLUMN_NAMES set, sorted by name.
	 */
	@Override
	public void getRecordsByCategory(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAG", COLUMN_NAMES);
		sqltext +=  " WHERE CategoryUID = ? ORDER BY DAGName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e; 
		}
	}

	/**
	 * Works like getRecordsByCategory but adds TXDate from JobDAGTxDate. colname2 is the prefixed
	 * and aliased SELECT list, and colname1 holds the bare alias names used as map keys in the
	 * same order, so a change to one array needs the same change to the other.
	 */
	@Override
	public void getRecordsByCategoryEx(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String[] colname1 = { "JobDAGUID", "DAGName", "Description",
				"Activate", "DomainUID", "FrequencyUID", "CategoryUID",
				"SuppressJobDomain", "BypassError", "TxDateRule",
				"TxOffsetDay", "Status", "CreateUserUID", "XMLData", "TXDate" };

		String[] colname2 = { "A.JobDAGUID AS JobDAGUID",
				"A.DAGName AS DAGName",
				"A.Description AS Description",
				"A.Activate AS Activate", "A.DomainUID AS DomainUID",
				"A.FrequencyUID AS FrequencyUID",
				"A.CategoryUID AS CategoryUID",
				"A.SuppressJobDomain AS SuppressJobDomain",
				"A.BypassError AS BypassError",
				"A.TxDateRule AS TxDateRule", "A.TxOffsetDay AS TxOffsetDay",
				"A.Status AS Status", "A.CreateUserUID AS CreateUserUID",
				"A.XMLData AS XMLData", "B.TXDate AS TXDate" };

		// The table text carries the alias A, which colname2 and the appended JOIN and WHERE
		// clauses refer to.
		String sqltext = DBUtility.getSELECTStatement("JobDAG A", colname2);
		// The LEFT JOIN leaves TXDate null for DAGs with no JobDAGTxDate row.
		sqltext += " LEFT JOIN JobDAGTxDate B ON A.JobDAGUID = B.JobDAGUID";
		sqltext += " WHERE A.CategoryUID = ? ORDER BY A.DAGName";

		try {
			DBUtility.executeSELECT(con, sqltext, colname1, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Binds all sixteen COLUMN_NAMES values by position, so the column order of the generated
	 * INSERT and these indexes must agree. The result is the executeUpdate row count, 1 on
	 * success.
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobDAG", COLUMN_NAMES);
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
			// Position 11 is the only int bind. The record must hold an Integer there, because a
			// null fails on unboxing and any other type fails the cast before the statement runs.
			// Every other value must be a String or null.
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
	 * Binds exactly as insert does, with the same Integer rule at position 11 and the same
	 * returned row count.
	 */
	@Override
	public int insertFromVC(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobDAG", COLUMN_NAMES);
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
	 * Updates one DAG by uid and returns the row count, which is 0 when no row has that uid.
	 */
	@Override
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		// CategoryUID, Status and CreateUserUID are left untouched here; moveJobDAG and
		// updateStatus change the first two.
		String sqltext = "UPDATE JobDAG SET DAGName = ?, Description = ?, Activate = ?, "
				+ "DomainUID = ?, FrequencyUID = ?, SuppressJobDomain = ?, BypassError = ?, "
				+ "TxDateRule = ?,  TxOffsetDay = ?, XMLData = ?, OnlineDateTime = ?, OfflineDateTime = ? "				
				+ "WHERE JobDAGUID = ?";
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("DAGName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("DomainUID"));
			s.setString(5, (String) record.get("FrequencyUID"));
			s.setString(6, (String) record.get("SuppressJobDomain"));
			s.setString(7, (String) record.get("BypassError"));
			s.setString(8, (String) record.get("TxDateRule"));
			// TxOffsetDay must be an Integer in the record, since null fails on unboxing.
			// OnlineDateTime and OfflineDateTime are bound as strings, so the record must hold
			// them as text.
			s.setInt(9, (Integer) record.get("TxOffsetDay"));
			s.setString(10, (String)record.get("XMLData"));
			s.setString(11, (String)record.get("OnlineDateTime"));
			s.setString(12, (String)record.get("OfflineDateTime"));			
			// JobDAGUID binds last because it fills the WHERE placeholder that follows the twelve
			// SET values.
			s.setString(13, (String) record.get("JobDAGUID"));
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
	 * Deletes the DAG row and then its JobDAGMap rows. Both statements run on the caller's
	 * connection, so they commit as one unit only if the caller has turned auto-commit off. This
	 * is the one method here that reports a query failure through ErrorReport before rethrowing
	 * it.
	 */
	@Override
	public int delete(Connection con, String daguid) throws SQLException {
		String sqltext = "DELETE FROM JobDAG WHERE JobDAGUID = ?";
		String sqltext1 = "DELETE FROM JobDAGMap WHERE JobDAGUID = ?";

		PreparedStatement s1 = null;
		PreparedStatement s2 = null;

		try {
			s1 = con.prepareStatement(sqltext);
			// Both statements are prepared before either runs, so a failure while preparing leaves
			// both tables untouched.
			s2 = con.prepareStatement(sqltext1);

			s1.setString(1, daguid);
			s2.setString(1, daguid);

			// The map rows are removed only when exactly one JobDAG row was deleted; otherwise
			// that count (0 for an unknown uid) is returned as-is.
			int ret = s1.executeUpdate();
			if (ret != 1)
				return ret;
			// From here the result is the number of JobDAGMap rows removed, so 0 can also mean
			// the DAG was deleted but had no map rows.
			ret = s2.executeUpdate();
			return ret;
		} catch (SQLException e) {
			ErrorReport.report(e, "delete jobdag failed.");
			throw e;
		}finally {
			if (s1 != null)
				try { s1.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
			if (s2 != null)
				try { s2.close(); } catch (SQLException e){ ErrorReport.report(e, "close resource failed."); }
		}
	}

	/**
	 * The update count is discarded, so an unknown uid gives no signal to the caller. status must
	 * not be null, since equalsIgnoreCase is called on it.
	 */
	@Override
	public void updateStatus(Connection con, String status, String uid)
			throws SQLException {
		String sqltext = "UPDATE JobDAG SET Status = ? WHERE JobDAGUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// The value bound is always the upper-case letter, so "c" is stored as "C".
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
	 * Renames the DAG, replaces its description and moves it to another category in one UPDATE. It
	 * returns the rows changed, 0 when the uid is unknown.
	 */
	@Override
	public int moveJobDAG(Connection con, String daguid, String dagname,
			String dagdesc, String newcateuid) throws SQLException {
		String sqltext = "UPDATE JobDAG SET DAGName = ?, Description = ?, CategoryUID = ? WHERE JobDAGUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, dagname);
			s.setString(2, dagdesc);
			s.setString(3, newcateuid);
			s.setString(4, daguid);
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
	 * Lists the DAGs on one frequency with entity and category names from view_busentitycategory.
	 * The LEFT JOIN keeps DAGs whose category is missing from the view, with those names null. Map
	 * keys are the lower-case column names.
	 */
	@Override
	public void getRecordsByFrequency(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
	  	String sqltext = "select v.busentityname, v.categoryname, j.dagname, j.jobdaguid, j.description from jobdag j " +
  					 "left join view_busentitycategory v on j.categoryuid = v.categoryuid where frequencyuid = ? " + 
	  				 "order by v.busentityname, v.categoryname, j.dagname";
	  	String[] columns = {"busentityname", "categoryname", "dagname", "jobdaguid", "description"};
	    try {
	    	DBUtility.executeSELECT(con, sqltext, columns, records, uid);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	}
	 
	/**
	 * Lists the DAGs run on one working calendar, with the same five keys as
	 * getRecordsByFrequency.
	 */
	@Override
	public void getRecordsByWCalendar(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
	  	// The WHERE on je.wcalendaruid drops rows without an execution, and a DAG with several
	  	// executions on the calendar appears once per execution.
	  	String sqltext = "select v.busentityname, v.categoryname, j.dagname, j.jobdaguid, j.description from jobdag j " +
		  				 "left join view_busentitycategory v on j.categoryuid = v.categoryuid " +
  						 "left join jobexecution je on j.jobdaguid = je.jobuid " +
  						 "where je.wcalendaruid = ? " +
  						 "order by v.busentityname, v.categoryname, j.dagname;";
	  	String[] columns = {"busentityname", "categoryname", "dagname", "jobdaguid", "description"};
	    try {
	    	DBUtility.executeSELECT(con, sqltext, columns, records, uid);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	}
	
	/**
	 * Produces one row per matching DAG, execution and jobdagmap row, so a DAG with two active
	 * executions appears twice in records.
	 */
	@Override
	public void getUseExecutionDAG(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	  	String[] myColumn = {"JobDAGUID", "DAGName", "FrequencyUID", "CategoryUID", "TxDateRule",
					  		 "TxOffsetDay", "OnlineDateTime", "OfflineDateTime"};
	  	String columnStr = "";
	  	// The loop yields "j.JobDAGUID, j.DAGName, ... j.OfflineDateTime, " and jm.dagmap then
	  	// closes the list, so no trailing comma remains.
	  	for(String s : myColumn){
	  		columnStr += "j." + s + ", ";
	  	}
	  	columnStr += "jm.dagmap";
		// Only DAGs with a blank FrequencyUID and with DAG, calendar and execution all active
		// are returned; the filters sit in the JOIN conditions, which with inner joins acts like a
		// WHERE clause.
		String sqltext = "SELECT " + columnStr + " " +
						 "FROM jobdag j JOIN jobexecution je ON j.jobdaguid = je.jobuid " +
						 "JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid " +
						 "JOIN jobdagmap jm ON j.jobdaguid = jm.jobdaguid AND LENGTH(TRIM(j.frequencyuid)) = 0 " +
						 "AND j.activate = '1' AND w.activate = '1' AND je.activate = '1'";
		// The key list is myColumn plus "DAGMap", matching the eight j. columns followed by
		// jm.dagmap.
		String[] temp = new String[myColumn.length + 1];
		for(int i = 0; i < myColumn.length; i++){
			temp[i] = myColumn[i];
		}
		temp[myColumn.length] = "DAGMap";
	    try {
	    	DBUtility.executeSELECT(con, sqltext, temp, records);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
		return;
	}

	/**
	 * Returns the same nine keys as getUseExecutionDAG, one row per DAG and jobdagmap row.
	 */
	@Override
	public void getUseFrequencyDAG(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	  	String[] myColumn = {"JobDAGUID", "DAGName", "FrequencyUID", "CategoryUID", "TxDateRule",
					  		 "TxOffsetDay", "OnlineDateTime", "OfflineDateTime"};
	  	String columnStr = "";
	  	for(String s : myColumn){
	  		columnStr += "j." + s + ", ";
	  	}
	  	columnStr += "jm.dagmap";
		// Only DAGs whose own frequency row exists and is active, and that are active themselves,
		// are returned.
		String sqltext = "SELECT " + columnStr + " " +
						 "FROM jobdag j JOIN frequency f ON f.frequencyuid = j.frequencyuid "+
						 "JOIN jobdagmap jm ON j.jobdaguid = jm.jobdaguid "+
						 "AND f.activate = '1' AND j.activate = '1' ";
		// The key list is built the same way as in getUseExecutionDAG: the eight names followed by
		// "DAGMap".
		String[] temp = new String[myColumn.length + 1];
		for(int i = 0; i < myColumn.length; i++){
			temp[i] = myColumn[i];
		}
		temp[myColumn.length] = "DAGMap";
	    try {
	    	DBUtility.executeSELECT(con, sqltext, temp, records);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
		return;
	}
	
	/**
	 * Reads only the uid and category of every DAG, with no filter.
	 */
	@Override
	public void getRecordsForAccessRight(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String[] columns = { "JobDAGUID", "CategoryUID" };
		String sqltext = DBUtility.getSELECTStatement("JobDAG", columns);
		try {
			DBUtility.executeSELECT(con, sqltext, columns, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Works like getRecordsByFrequency, but qualifies frequencyuid with j and adds the status,
	 * activate and categoryuid keys.
	 */
	@Override
	public void getRecordsByFreq(Connection con, String freqUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = "select v.busentityname, v.categoryname, j.dagname, j.jobdaguid, "+
						 "j.description, j.status, j.activate, j.categoryuid from jobdag j "+ 
			  			 "left join view_busentitycategory v on j.categoryuid = v.categoryuid "+
			  			 "where j.frequencyuid = ? " + "order by v.busentityname, v.categoryname, "+
						     "j.dagname";
		String[] columns = { "busentityname", "categoryname", "dagname", "jobdaguid", "description", "status", "activate", "categoryuid"};
		try {
			DBUtility.executeSELECT(con, sqltext, columns, records, freqUid);
		} catch (SQLException e) {
			throw e;
		}
    }
  	
	/**
	 * Has the same shape and eight keys as getRecordsByFreq, filtered on the DAG's domain instead
	 * of its frequency.
	 */
	@Override
	public void getRecordsByDomain(Connection con, String domainUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = "select v.busentityname, v.categoryname, j.dagname, j.jobdaguid, "+
							"j.description, j.status, j.activate, j.categoryuid from jobdag j "+
				      		"left join view_busentitycategory v on j.categoryuid = v.categoryuid "+
				      		"where j.domainuid = ? " + "order by v.busentityname, v.categoryname, "+
				      			"j.dagname";	
		String[] columns = { "busentityname", "categoryname", "dagname", "jobdaguid", "description", "status", "activate", "categoryuid"};
		try {
			DBUtility.executeSELECT(con, sqltext, columns, records, domainUid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Exact-name counterpart of getRecordsByNameInCategory. Because = replaces LIKE, wildcard
	 * characters in name match only themselves. name binds before cateUid, following the
	 * placeholders.
	 */
	@Override
	public void getRecordByNameInCategory(Connection con, String cateUid,
			String name, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAG", COLUMN_NAMES);
		sqltext += " WHERE DAGName = ? and CategoryUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name, cateUid);
		} catch (SQLException e) {
			throw e;
		}
	}
	/**
	 * Maps each requested uid to a display path of entity, category and DAG name. A null or empty
	 * list returns at once and leaves records as it was.
	 */
	@Override
	public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {		
		if(uidList == null || uidList.size() == 0)
			return;
			
		String uids = "";
		// Adds one placeholder per uid. Three uids give "? ,? ,? ,", and cutting the trailing
		// comma leaves "? ,? ,? ", so the IN list always has as many placeholders as uidList has
		// values to bind.
		for(int i = 0; i < uidList.size(); i++){
			uids += "? ,";
		}
		if(uids.length() > 0 && uids.lastIndexOf(",")!= -1)
			uids = uids.substring(0, uids.length() - 1);

		// COLUMN_NAMES[0] serves as both the IN column and the result key, and COLUMN_NAMES[1]
		// supplies the DAG name.
		String sqltext = "SELECT " + COLUMN_NAMES[0] + ", " + COLUMN_NAMES[1] + ", bc.categoryname, bc.busentityname" +
				" FROM " + "JobDAG" + 
				" j LEFT JOIN view_busentitycategory bc " +
				" ON j.categoryuid = bc.categoryuid"+ 
				" WHERE " + COLUMN_NAMES[0] + " IN (" + uids + ")";
		try {
			String[] columns = { COLUMN_NAMES[0], COLUMN_NAMES[1], "categoryname", "busentityname" };
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			// A uid with no JobDAG row gets no entry. If the view yields several rows for one
			// category, the last row read sets the value for that key. A null DAG name appears as
			// the text null through string concatenation.
			for(Map<String, Object> map : result){
				String key = (String)map.get(columns[0]);
				String jobName = (String)map.get(columns[1]);
				String categoryName = (String)map.get(columns[2]);
				String busEntityName = (String)map.get(columns[3]);
				
				// Keys are trimmed, so callers must look up trimmed uids; the value reads
				// entity/category/DAG, e.g. "BE1/Daily/LoadSales".
				records.put(key.trim(), (busEntityName == null ? "" : busEntityName.trim()) + "/" + (categoryName == null ? "" : categoryName.trim()) + "/" + jobName);
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Tells whether any DAG in the category already has exactly this name.
	 */
	@Override
	public boolean isNameExisting(Connection con, String cateuid, String dagname) throws SQLException{
		String sqltext = "SELECT 1 FROM JobDAG WHERE CategoryUID = ? AND dagname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, cateuid, dagname);
		// Any result ending in "1" counts as a match, and null or any other text returns false.
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isNameExisting(Connection con, String cateuid, String daguid, String dagname) throws SQLException{
		// The DAG's own uid is excluded, so renaming a DAG to its current name is not reported
		// as a clash.
		String sqltext = "SELECT 1 FROM JobDAG WHERE CategoryUID = ? AND jobdaguid <> ? AND dagname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, cateuid, daguid, dagname);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves DAGs whose FrequencyUID holds an alias name into the aliased frequency, in two
	 * passes. Aliases owned by the DAG's business entity come first, then aliases under 'global',
	 * so entity rows precede global rows in records.
	 */
	@Override
	public void getUseAliasFrequencyDAG(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		Vector<Map<String, Object>> entityAliasRecords = new Vector<Map<String,Object>>();
		Vector<Map<String, Object>> globalAliasRecords = new Vector<Map<String,Object>>();
		
	  	String[] myColumn = {"JobDAGUID", "DAGName", "FrequencyUID", "CategoryUID", "TxDateRule",
				  		 "TxOffsetDay", "OnlineDateTime", "OfflineDateTime"};
	  	//Remove FrequencyUID
	  	String[] temp = new String[myColumn.length - 1];
	  	int count = 0;
	  	// Copies the other seven names in their order, so temp is myColumn without its third
	  	// entry.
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
	  	// The alias's objectuid is selected last and named frequencyuid, so callers get the
	  	// resolved frequency rather than the alias name stored on the DAG.
	  	columnStr += "objectuid as frequencyuid";
		
		// The entity pass ties the alias's parentuid to the business entity that owns the DAG's
		// category, and requires both the frequency and the DAG to be active.
		String sqltext1 = "SELECT " + columnStr + " " +
				 "FROM jobdag jf JOIN objectalias o on jf.frequencyuid = o.aliasname " +
				 "JOIN frequency f ON f.frequencyuid = objectuid "+
				 "JOIN view_busentitycategory vb on jf.categoryuid = vb.categoryuid "+
				 "AND vb.busentityuid = parentuid AND f.activate = '1' AND jf.activate = '1'";
		

	  	try {
	    	// The eight keys in myColumn cover the seven jf. columns plus the frequencyuid alias.
	    	DBUtility.executeSELECT(con, sqltext1, myColumn, entityAliasRecords);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	  	
	  	// Entity-level aliases win: DAGs found here are remembered by JobDAGUID so the global
	  	// pass below adds only DAGs that have no entity alias.
	  	Map<String, Map<String, Object>> tempMap = new HashMap<String, Map<String,Object>>();
	  	// Every entity row is added, even when one DAG has several. tempMap only marks that the
	  	// DAG was seen.
	  	for(Map<String, Object> record : entityAliasRecords){
	  		String jobdaguid = (String)record.get("JobDAGUID");
	  		tempMap.put(jobdaguid, record);
	  		records.add(record);
	  	}
		
		// The global pass needs no entity join: any active DAG whose alias is registered under
		// 'global' and points to an active frequency qualifies.
		String sqltext2 = "SELECT " + columnStr + " " +
				 "FROM jobdag jf JOIN objectalias o on jf.frequencyuid = o.aliasname " +
				 "JOIN frequency f ON f.frequencyuid = objectuid AND o.parentuid = 'global' "+
				 "AND f.activate = '1' AND jf.activate = '1'";		
		
	  	try {
	    	DBUtility.executeSELECT(con, sqltext2, myColumn, globalAliasRecords);    
	    }catch(SQLException e) {
	    	throw e;    
	    }
	  	
	  	// A global alias row is kept only when the same DAG produced no entity alias row above,
	  	// so each DAG resolves through at most one alias level.
	  	for(Map<String, Object> record : globalAliasRecords){
	  		String jobdaguid = (String)record.get("JobDAGUID");
	  		if(!tempMap.containsKey(jobdaguid)){
	  			records.add(record);
	  		}
	  	}
		return;
	}
}
