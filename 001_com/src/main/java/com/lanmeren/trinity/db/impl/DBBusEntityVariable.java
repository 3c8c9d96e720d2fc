/*
 * Reads and writes rows of the BusEntityVariable table, where each variable is keyed by the pair
 * BusEntityUID and VariableName. Lookups append a WHERE or ORDER BY clause to
 * DBUtility.getSELECTStatement output and let DBUtility.executeSELECT fill the caller's map or
 * vector. Inserts, updates and deletes each run their own PreparedStatement, closed in a finally
 * block. Every method works on the connection it is given and never commits or closes it, so
 * transaction control stays with the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBBusEntityVariable implements IDBBusEntityVariable {

	@Override
	public void getRecord(Connection con, String busEntityUid,
			String varName, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntityVariable", COLUMN_NAMES);
		// Looks up one variable by the entity uid and variable name pair; DBUtility.executeSELECT
		// writes the matching row's COLUMN_NAMES values into the caller's map.
		sqltext += " WHERE BusEntityUID = ? And VariableName = ?" ;
		
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,busEntityUid,varName);
		}catch(SQLException e){
			throw e;
		}		
	}

	@Override
	public void getRecordsByUID(Connection con, String uid, 
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntityVariable", COLUMN_NAMES);
		// Ordering by VariableName gives callers one entity's variables in a stable alphabetical
		// order.
		sqltext += " WHERE BusEntityUID = ? ORDER BY VariableName";
		
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,uid);
		}catch(SQLException e){
			throw e;
		}	
	}
	
	@Override
	public void delete(Connection con, String entityuid)
			throws SQLException {
		// Removes every variable of one entity in a single statement; the row count is discarded,
		// so an entity with no variables is not an error.
		String sqltext = "DELETE FROM BusEntityVariable WHERE BusEntityUID = ? ";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, entityuid);			
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			// A close failure is reported but not rethrown, so it never replaces an SQLException
			// from the update or turns a finished delete into a failure.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBBusEntityVariable#getRecoresByUidList(java.sql.Connection, java.util.List, java.util.Vector)
	 */
	@Override
	public void getRecoresByUidList(Connection con, List<String> uidList,
			Vector<Map<String, Object>> records) throws SQLException {
		String uids = "";	
		// A null or empty list returns before any SQL is built, leaving records untouched and
		// avoiding an invalid IN () clause.
		if (uidList == null || uidList.size() == 0) {
			return;
		}	
		// one placeholder per uid
		for (String uid : uidList) {
			// For three uids the loop builds "? ,? ,? ," and the trim below drops the final comma,
			// leaving "? ,? ,? ".
			uids +="? ,";
		}	
		// Once the list is non-empty this check is always true, so the last character, the
		// trailing comma, is removed.
		if (uids.length() > 0  && uids.lastIndexOf(",") != -1) {
			uids = uids.substring(0,uids.length()-1);
		}
		// The first three columns come from this table and the fourth from
		// IDBBusEntity.COLUMN_NAMES, so each returned row also carries one column of the joined
		// BusEntity row.
		String[] columns = new String[] {
				COLUMN_NAMES[0],//BusEntityUID
				COLUMN_NAMES[1],
				COLUMN_NAMES[2],
				IDBBusEntity.COLUMN_NAMES[1],
		};
		
		// Joins each variable to its BusEntity on the uid column named by columns[0], keeps only
		// listed uids and sorts by uid; variables with no matching BusEntity row are left out by
		// the join.
		String sql = "SELECT "+ "v." +columns[0]+ ", "+"v." + 
		columns[1]+", " + "v." + columns[2] + ", "+ "b." + columns[3] +
		" FROM " + "BusEntityVariable" + " v, " + "BusEntity"+ " b "+  " WHERE v." 
				+ columns[0] + "= b."+ columns[0] +" AND " 
				+"   v."	+ columns[0]+ " IN ("+uids+") ORDER BY "
				+	columns[0];	
	
		try{
			// uidList is handed over as the bind values, one for each placeholder built above.
			DBUtility.executeSELECT(con,sql,columns,records,uidList);
		}catch(SQLException e){
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBBusEntityVariable#delete(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public void delete(Connection con, String uid, String varName)
			throws SQLException {
		// Deletes one variable by entity uid and name; the row count is ignored, so a missing
		// variable passes without error.
		String sqltext = "DELETE FROM BusEntityVariable WHERE BusEntityUID = ? AND VariableName = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);	
			s.setString(2,varName);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBBusEntityVariable#insert(java.sql.Connection, java.util.Map)
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("BusEntityVariable",COLUMN_NAMES);
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Values are bound in COLUMN_NAMES order to line up with the column list
			// getINSERTStatement generated; a key absent from the map binds SQL NULL.
			s.setString(1, (String)record.get(COLUMN_NAMES[0])); //BusEntityUID
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBBusEntityVariable#update(java.sql.Connection, java.util.Map)
	 */
	@Override
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		// Only VariableValue changes; the two key columns locate the row, and the returned count
		// is 0 when no such variable exists.
		String sqltext = "UPDATE BusEntityVariable SET VariableValue = ? WHERE BusEntityUID = ? AND VariableName = ?";		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// The map is read by these literal column names, not by COLUMN_NAMES indexes, so
			// callers must use exactly these keys.
			s.setString(1, (String)record.get("VariableValue"));		
			s.setString(2, (String)record.get("BusEntityUID"));
			s.setString(3,(String)record.get("VariableName"));
			
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
}
