/*
 * Reads and deletes job stream links through JDBC, adding list-based and upstream lookups to the
 * base repository of the same name. The two getRecordsEx overloads query View_JobStream by one
 * parent job UID or by several. getUpStreamJobs and getUpStreamJob query View_JobUpStream by
 * downstream UID, the latter also narrowed by parent. Each read copies the selected columns into
 * String-valued maps keyed by column name and adds them to a container the caller passes in. The
 * caller owns that container and the Connection: no method here commits or closes the connection,
 * and each one closes only the statement it prepared.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobStream;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobStream extends com.lanmeren.trinity.db.impl.DBJobStream implements IDBJobStream {
	
	public DBJobStream() {
		super();
	}

	@Override
	public void getRecordsEx(Connection con, String jobuid, Vector<Map<String, Object>> records ) throws SQLException {
		// Rows come back sorted by business entity, then category, then stream job name, so
		// callers receive them already grouped.
		String sqltext =  "SELECT ParentJobUID, StreamJobUID, Activate, Description, Synchronized, CategoryName, StreamJobName, " +
							"BusEntityName FROM View_JobStream WHERE ParentJobUID = ? ORDER BY BusEntityName, CategoryName, StreamJobName";			   
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, jobuid);
			r = ps.executeQuery();		
			// Each row becomes a new map appended to the caller's Vector; entries already in it
			// are kept, so reusing one Vector across calls accumulates rows.
			while(r.next()) {
				Map<String, Object >record = new HashMap<String, Object>();

				// Every column is read with getString, so all eight values arrive as strings (or
				// null) whatever their SQL type.
				String col1 = r.getString(1);
				record.put("ParentJobUID", col1);
				
				String col2 = r.getString(2);
				record.put("StreamJobUID", col2);
				
				String col3 = r.getString(3);
				record.put("Activate", col3);
				
				String col4 = r.getString(4);
				record.put("Description", col4);				

				String col5 = r.getString(5);
				record.put("Synchronized", col5);
				
				String col6 = r.getString(6);
				record.put("CategoryName", col6);
				
				String col7 = r.getString(7);
				record.put("StreamJobName", col7);

				String col8 = r.getString(8);
				record.put("BusEntityName", col8);
				
				records.add(record);				
			}		
		}	catch (SQLException e) {			
			throw e;
		}		
		finally {
			// Closing the statement in finally also closes its ResultSet under JDBC rules; a
			// failure on close is swallowed so it cannot replace the query's own exception.
			if (ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {
				}
		}
	}
	
	@Override
	public void getRecordsEx(Connection con, List<String> jobuids, Vector<Map<String, Object>> records) throws SQLException {
		// With no UIDs there is nothing to bind, so the method returns before building SQL and
		// leaves records untouched.
		if (jobuids.isEmpty())
			return;
		StringBuilder builder = new StringBuilder();
		builder.append( "SELECT ParentJobUID, StreamJobUID, Activate, Description, Synchronized, CategoryName, StreamJobName, BusEntityName");
		builder.append(" FROM View_JobStream WHERE ParentJobUID in (");
		// One placeholder per UID with a trailing comma that the next step strips; for three UIDs
		// this yields "IN (?,?,?)".
		for(int i=1; i<=jobuids.size(); i++) {
			builder.append("?,");
		}
		builder.setLength(builder.length() - 1);
		builder.append(") ORDER BY BusEntityName, CategoryName, StreamJobName");		   
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(builder.toString());
			// Parameters are 1-based while the list is 0-based, so placeholder i takes
			// jobuids.get(i-1) and keeps the list's order.
			for(int i=1; i<=jobuids.size(); i++) {
				ps.setString(i, jobuids.get(i-1));
			}
			r = ps.executeQuery();		
			while(r.next()) {
				Map<String, Object >record = new HashMap<String, Object>();

				String col1 = r.getString(1);
				record.put("ParentJobUID", col1);
				
				String col2 = r.getString(2);
				record.put("StreamJobUID", col2);
				
				String col3 = r.getString(3);
				record.put("Activate", col3);
				
				String col4 = r.getString(4);
				record.put("Description", col4);				

				String col5 = r.getString(5);
				record.put("Synchronized", col5);
				
				String col6 = r.getString(6);
				record.put("CategoryName", col6);
				
				String col7 = r.getString(7);
				record.put("StreamJobName", col7);

				String col8 = r.getString(8);
				record.put("BusEntityName", col8);
				
				records.add(record);				
			}		
		}	catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {
				}
		}
	}
	
	@Override
	public void getUpStreamJobs(Connection con, String downstreamuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext =  "SELECT ParentJobUID, StreamJobUID, Activate, Description, CategoryName," + 
						  "UpStreamJobName, BusEntityName, TxDate, UpStreamType FROM View_JobUpStream A";
		sqltext += " WHERE A.StreamJobUID = ? ORDER BY BusEntityName, CategoryName, UpStreamJobName";			   

		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			// Only the downstream side is filtered, so every upstream link of that job under any
			// parent is returned.
			ps.setString(1, downstreamuid);
			r = ps.executeQuery();		
			while(r.next()) {
				Map<String, Object > data = new HashMap<String, Object>();

				String col1 = r.getString(1);
				data.put("ParentJobUID", col1);
				
				String col2 = r.getString(2);
				data.put("StreamJobUID", col2);
				
				String col3 = r.getString(3);
				data.put("Activate", col3);
				
				String col4 = r.getString(4);
				data.put("Description", col4);				

				String col5 = r.getString(5);
				data.put("CategoryName", col5);
				
				String col6 = r.getString(6);
				data.put("UpStreamJobName", col6);
				
				String col7 = r.getString(7);
				data.put("BusEntityName", col7);

				String col8 = r.getString(8);
				data.put("TxDate", col8);
				
				String col9 = r.getString(9);
				data.put("UpStreamType", col9);
				
				records.add(data);				
			}		
		}	catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {
				}
		}		
	}
	
	@Override
	public void getUpStreamJob(Connection con, String parentuid, 
			String downstreamuid, Map<String, Object > data) throws SQLException {
		String sqltext =  "SELECT ParentJobUID, StreamJobUID, Activate, Description, CategoryName," + 
		  "UpStreamJobName, BusEntityName, TxDate, UpStreamType FROM View_JobUpStream A";
		// The WHERE clause names StreamJobUID first, which is why the downstream UID is bound to
		// parameter 1 and the parent UID to parameter 2.
		sqltext += " WHERE A.StreamJobUID = ? And A.ParentJobUID = ? ORDER BY BusEntityName, CategoryName, UpStreamJobName";			   
		
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, downstreamuid);
			ps.setString(2, parentuid);
			r = ps.executeQuery();		
			// Only the first matching row is copied into data; with no match data is left exactly
			// as passed in, so callers can test whether a key was added.
			if(r.next()) {
				
				String col1 = r.getString(1);
				data.put("ParentJobUID", col1);
				
				String col2 = r.getString(2);
				data.put("StreamJobUID", col2);
				
				String col3 = r.getString(3);
				data.put("Activate", col3);
				
				String col4 = r.getString(4);
				data.put("Description", col4);				

				String col5 = r.getString(5);
				data.put("CategoryName", col5);
				
				String col6 = r.getString(6);
				data.put("UpStreamJobName", col6);
				
				String col7 = r.getString(7);
				data.put("BusEntityName", col7);

				String col8 = r.getString(8);
				data.put("TxDate", col8);
				
				String col9 = r.getString(9);
				data.put("UpStreamType", col9);
			}		
		}	catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {
				}
		}		
	}
	
	@Override
	public int deleteByJob(Connection con, String jobuid)throws SQLException {
		// The job is matched on either side of the link, so rows where it is the owner and rows
		// where it is the stream target both go.
		String sqltext = "DELETE FROM JobStream WHERE JobUID = ? OR StreamJobUID = ?";
		PreparedStatement s = null;	
		int ret;	
		try {
			s = con.prepareStatement(sqltext);			
			s.setString(1, jobuid);	
			s.setString(2, jobuid);	
			// The return value is the driver's update count, the number of links removed.
			ret = s.executeUpdate();
		} catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (s!=null)
				try {
					s.close();
				} catch (SQLException e) {
				}								
		}		
		return ret;
	}
	
	@Override
	public boolean isPKsExisting(Connection con, String jobuid, String streamjobuid) throws SQLException {
		String sqltext = "SELECT 1 FROM jobstream WHERE jobuid = ? And streamjobuid = ?";
		// The helper runs the one-row probe and returns a string result, or null when it yields
		// nothing.
		String result = DBUtility.executeSystemFunction(con, sqltext, jobuid, streamjobuid);
		// The key exists only when that result is non-null and ends in "1", the constant selected
		// when a row matches.
		if(result != null && result.endsWith("1"))
			return true;
		else
			return false;		
	}
}
