/*
 * Reads and writes NotificationList rows without any NotificationType filter or bind, and can
 * probe whether that column exists. Each method uses the caller's Connection without closing or
 * committing it, prepares its own statement, closes it in finally and rethrows SQLException. Reads
 * append maps to the caller's Vector. List writes prepare one statement lazily and reuse it for
 * every item.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBNotificationList2018;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBNotificationList2018 implements IDBNotificationList2018
{
	@Override
	public void getUserGroupByNotification(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException 
	{
		// LEFT JOINs keep every row for the uid, of all notification types; GroupName or UserName
		// is null when the destination matches no group or no user.
		String sqltext = "SELECT A.DestinationUID, B.GroupName, C.UserName, A.DestinationType, A.Activate FROM NotificationList A LEFT JOIN UserGroup B ON A.DestinationUID = B.GroupUID LEFT JOIN TrinityUser C ON A.DestinationUID = C.UserUID WHERE A.NotificationUID = ?";
		PreparedStatement ps = null;
	    ResultSet r = null;

		try
		{
			ps = con.prepareStatement(sqltext);

			ps.setString(1, uid);
			r = ps.executeQuery();
			
			// Appends to records without clearing it, so no match leaves it unchanged.
			while (r.next()) 
			{
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("DestinationUID", r.getString(1));
				data.put("GroupName", r.getString(2));
				data.put("UserName", r.getString(3));
				data.put("DestinationType", r.getString(4));
				data.put("Activate", r.getString(5));
				records.add(data);
			}
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			// Closing the statement also closes r under JDBC. Close errors are reported, not
			// thrown.
			if (ps != null) 
			{
				try 
				{
					ps.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public void getUserDetailByUserUid(Connection con, String uid, Vector<Map<String, Object>> records)throws SQLException
	{
		// The uid is matched against job.jobuid. Inner joins give one row per business entity
		// linked to the job's category, and none if any link is missing.
		String sqltext = "SELECT B.BusEntityName, C.CategoryName, J.JobName FROM job as J, jobcategory as C, busentity as B, busentitycategory as BC WHERE B.busentityuid = BC.busentityuid AND C.categoryuid = BC.categoryuid AND J.categoryuid = C.categoryuid AND J.jobuid = ?";
		PreparedStatement ps = null;
	    ResultSet r = null;

		try
		{
			ps = con.prepareStatement(sqltext);

			ps.setString(1, uid);
			r = ps.executeQuery();
			
			while (r.next()) 
			{
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("BusEntityName", r.getString(1));
				data.put("CategoryName", r.getString(2));
				data.put("JobName", r.getString(3));
				// JobUid comes from the argument, since the query does not select it.
				data.put("JobUid", uid);
				records.add(data);
			}
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			if (ps != null) 
			{
				try 
				{
					ps.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public void insert(Connection con, Map<String, Object> record) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("NotificationList", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);			
			// Four placeholders are bound by position in COLUMN_NAMES order, so the generated
			// statement must have exactly four columns. Non-String values throw
			// ClassCastException.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.executeUpdate();
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	@Override
	public void insertByList(Connection con, String nfcUid, List<List<String>> usergroupList) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("NotificationList", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try
		{
			// Each inner list needs at least four items: index 0 is skipped, and indexes 1 to 3
			// fill placeholders 2 to 4. An empty list prepares nothing and runs no SQL.
			for(List<String> usergroup : usergroupList)
			{
				if (s == null) s = con.prepareStatement(sqltext);
				
				s.setString(1, nfcUid);
				s.setString(2, usergroup.get(1));
				s.setString(3, usergroup.get(2));
				s.setString(4, usergroup.get(3));
				
				s.executeUpdate();
			}
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	@Override
	public void delete(Connection con, String notiuid) throws SQLException 
	{
		// Deletes every row for the notification uid.
		String sqltext = "DELETE FROM NotificationList WHERE NotificationUID = ?";
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, notiuid);
			s.executeUpdate();
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	@Override
	public void deleteByUserUidList(Connection con, String nfcUid, List<String> usergroupUidList) throws SQLException {
		
		String sqltext = "DELETE FROM NotificationList WHERE NotificationUID = ? AND DestinationUid = ?";
		PreparedStatement s = null;
		
		try
		{
			// Runs one delete per destination uid; uids with no match change nothing.
			for(String usergroupuid : usergroupUidList)
			{
				if (s == null) s = con.prepareStatement(sqltext);
				s.setString(1, nfcUid);
				s.setString(2, usergroupuid);
				s.executeUpdate();		
			}
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	@Override
	public void updateByList(Connection con, String nfcUid, List<List<String>> record) throws SQLException 
	{	
		// Index 3 of each list is the new Activate, index 1 is the destination uid matched, and
		// index 2 is unused.
		String sqltext = "UPDATE NotificationList SET Activate = ? WHERE NotificationUID = ? AND DestinationUid = ?";
		PreparedStatement s = null;
		
		try
		{
			for(List<String> data : record)
			{
				if (s == null) s = con.prepareStatement(sqltext);
				s.setString(1, data.get(3));
				s.setString(2, nfcUid);
				s.setString(3, data.get(1));
				s.executeUpdate();				
			}
		} 
		catch (SQLException e) 
		{
			throw (e);
		} 
		finally 
		{
			if (s != null) 
			{
				try 
				{
					s.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	@Override
	public void getRecords(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("NotificationList", COLUMN_NAMES);
		// The WHERE clause is appended to the generated select, and uid is its only bind value.
		sqltext += " WHERE NotificationUID = ?";
		
		try 
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}
		catch (SQLException e) 
		{
			throw (e);
		}
	}
	
	@Override
	public boolean checkNotificationTypeColumnExist(Connection con) throws SQLException 
	{
		// Only execution is tested; rows are never read, so an empty table still gives true.
		String sql = "SELECT notificationtype FROM NotificationList limit 1";
		PreparedStatement ps = null;
		
		try 
		{
			// Any SQLException from preparing or executing yields false, not only one caused by a
			// missing column.
			ps = con.prepareStatement(sql);
			ps.executeQuery();
			return true;
		} 
		catch (SQLException e) 
		{
			//The query fails when the column does not exist.
			return false;
		} 
		finally 
		{
			if (ps != null) 
			{
				try 
				{
					ps.close();
				}
				catch (SQLException e) 
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

}
