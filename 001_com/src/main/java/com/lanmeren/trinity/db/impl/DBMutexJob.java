/*
 * Manages MutexJob rows, which link jobs to a mutex along with Activate and MajorJob values, over
 * a caller-supplied Connection that is never closed or committed here. The two read methods run
 * hand-written joins against Job, JobCategory, BusEntityCategory and BusEntity. They copy each
 * result row into a new HashMap and append it to the caller's Vector. The writes cover single
 * inserts, batched inserts, an update that falls back to inserting the entries its batch did not
 * touch, and deletes by mutex, by job, or by a mutex plus a list of jobs. Each statement is closed
 * in a finally block, and a failed close is only reported.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMutexJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBMutexJob implements IDBMutexJob {

	@Override
	public void getJobsByMutex(final Connection con,final String uid,final Vector<Map<String, Object>> records) throws SQLException {
		// The LEFT JOINs keep a MutexJob row even when its job, category or business entity is not
		// found, and the missing columns come back null. A job whose category is linked to several
		// business entities appears once for each entity.
		String sqltext="SELECT A.JobUID, E.BusEntityName, C.CategoryName, B.JobName, B.Description, A.Activate, A.MajorJob"+
		" FROM MutexJob A"+
		" LEFT JOIN Job B ON A.JobUID = B.JobUID"+
		" LEFT JOIN JobCategory C ON B.CategoryUID = C.CategoryUID"+
		" LEFT JOIN BusEntityCategory D ON B.CategoryUID = D.Categoryuid"+
		" LEFT JOIN BusEntity E ON E.BusEntityUID = D.BusEntityUID"+
		" WHERE A.MutexUID = ?"+
		" ORDER BY E.BusEntityName, C.CategoryName, B.JobName";
		PreparedStatement ps=null;
		ResultSet resultSet;
		try {
			ps=con.prepareStatement(sqltext);
			ps.setString(1, uid);
			// The ResultSet is not closed on its own; closing ps in the finally block closes it as
			// well.
			resultSet = ps.executeQuery();
			Map<String, Object> data;
			while(resultSet.next()){
				data=new HashMap<String, Object>();
				data.put("JobUID", resultSet.getString(1));
				data.put("BusEntityName", resultSet.getString(2));
				data.put("CategoryName", resultSet.getString(3));
				data.put("JobName", resultSet.getString(4));
				data.put("Description", resultSet.getString(5));		
				data.put("Activate", resultSet.getString(6));
				data.put("MajorJob", resultSet.getString(7));
				// The query does not return the mutex uid, so each row gets the queried uid added
				// under MutexUID.
				data.put("MutexUID", uid);
				records.add(data);
			}			
		} catch (SQLException e) {			
			throw e;
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	@Override
	public void getJobDetailByJobUid(final Connection con,final String uid,final Vector<Map<String, Object>> records) throws SQLException {
		// Inner joins mean a job yields no rows unless its category is linked to at least one
		// business entity, and it yields one row for each linked entity.
		String sqltext="SELECT B.BusEntityName, C.CategoryName, J.JobName "+
						"FROM job as J, jobcategory as C, busentity as B, busentitycategory as BC "+
						"WHERE B.busentityuid = BC.busentityuid AND C.categoryuid = BC.categoryuid AND J.categoryuid = C.categoryuid AND J.jobuid = ?";
		PreparedStatement ps=null;
		ResultSet resultSet;
		try {
			ps=con.prepareStatement(sqltext);
			ps.setString(1, uid);
			resultSet = ps.executeQuery();
			Map<String, Object> data;
			while(resultSet.next()){
				data=new HashMap<String, Object>();
				data.put("BusEntityName", resultSet.getString(1));
				data.put("CategoryName", resultSet.getString(2));
				data.put("JobName", resultSet.getString(3));
				// The key is spelled JobUid here, unlike JobUID in getJobsByMutex, so readers of
				// these maps must use this spelling.
				data.put("JobUid", uid);
				records.add(data);
			}			
		} catch (SQLException e) {			
			throw e;
		}finally{
			if(ps!=null){
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}
	@Override
	public void insert(final Connection con,final Map<String, Object> record) throws SQLException {
		String sqltext=DBUtility.getINSERTStatement("MutexJob", COLUMN_NAMES);
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			// The record must hold Strings under the first four COLUMN_NAMES entries, and they are
			// bound in that order.
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			statement.setString(4, (String)record.get(COLUMN_NAMES[3]));			
			statement.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	@Override
	public void insert(final Connection con,final String mutexUid,final List<Map<String, String>> jobList) throws SQLException {
		String sqltext=DBUtility.getINSERTStatement("MutexJob", COLUMN_NAMES);
		// The statement is prepared before the try, so a failure to prepare it propagates
		// directly, with nothing yet to close.
		PreparedStatement statement=con.prepareStatement(sqltext);
		try {
			for(Map<String, String> map:jobList){
				// This binding order assumes COLUMN_NAMES lists the mutex uid, JobUID, Activate
				// and MajorJob columns in that sequence, as the single-row insert does.
				statement.setString(1, mutexUid);
				statement.setString(2, map.get("JobUID"));
				statement.setString(3, map.get("Activate"));
				statement.setString(4, map.get("MajorJob"));
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}			
	}
	@Override
	public void update(final Connection con,final String mutexUid,final List<Map<String, String>> jobList) throws SQLException {
		// The bindings below put the two flag values first and mutexUid and JobUID last. They
		// therefore assume the generated statement takes its SET parameters before its two key
		// parameters.
		String sqltext=DBUtility.getUPDATEStatement("MutexJob", COLUMN_NAMES, 2);
		PreparedStatement statement=con.prepareStatement(sqltext);
		int[] ret;
		try {			
			for(Map<String, String> map:jobList){
				statement.setString(1, map.get("Activate"));
				statement.setString(2, map.get("MajorJob"));
				statement.setString(3, mutexUid);
				statement.setString(4, map.get("JobUID"));
				statement.addBatch();
			}
			// executeBatch returns one count per entry, in jobList order, and the fallback below
			// relies on that order.
			ret=statement.executeBatch();			
			statement.clearBatch();
			
			// rows that were not updated do not exist yet and are inserted instead
			List<Map<String, String>> insertList=new ArrayList<Map<String,String>>(jobList);
				// The loop walks backwards so that removing index i does not shift the entries
				// still to be checked. For example, counts {1,0,1} for jobs A, B and C remove C
				// and then A, which leaves only B to insert. Any count other than 1 sends the
				// entry to the insert.
				for(int i=ret.length-1;i>=0;i--){
					if(ret[i]==1)
						insertList.remove(i);
				}			
				if(insertList.size()>0){
				sqltext=DBUtility.getINSERTStatement("MutexJob", COLUMN_NAMES);
				// The update statement is closed before the variable is reassigned, so the finally
				// block only has to close the insert statement.
				statement.close();
				statement=con.prepareStatement(sqltext);
				for(Map<String, String> map:insertList){
					statement.setString(1, mutexUid);
					statement.setString(2, map.get("JobUID"));
					statement.setString(3, map.get("Activate"));
					statement.setString(4, map.get("MajorJob"));
					statement.addBatch();
				}
				statement.executeBatch();
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}			
	}

	@Override
	public void deleteByMutex(final Connection con,final String uid) throws SQLException {
		// Removes every job link of one mutex, whatever the job.
		String sqltext="DELETE FROM MutexJob WHERE MutexUID = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			statement.setString(1, uid);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public void deleteByJobUidList(final Connection con,final String mutexUid,final List<String> jobUidList) throws SQLException {
		String sqltext="DELETE FROM MutexJob WHERE MutexUID = ? AND JobUid = ?";
		PreparedStatement statement=null;
		try {
			// A fresh statement is prepared for each job after the previous one is closed, and an
			// empty list runs nothing. A failure partway through leaves the earlier deletes
			// applied on the connection.
			for(String jobuid:jobUidList){
				if(statement!=null)
					statement.close();
				statement=con.prepareStatement(sqltext);
				statement.setString(1, mutexUid);
				statement.setString(2, jobuid);
				statement.executeUpdate();
			}			
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	@Override
	public void deleteByJobUid(final Connection con,final String jobUid) throws SQLException {
		// Removes the job from every mutex it belongs to.
		String sqltext="DELETE FROM MutexJob WHERE JobUid = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			statement.setString(1, jobUid);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}
}
