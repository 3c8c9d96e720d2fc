/*
 * Reads and writes NotificationList rows. Each row ties a notification uid to a destination uid, a
 * destination type, an Activate value and a NotificationType. Every method uses the caller's
 * Connection and does not close or commit it; each prepares its own statement, closes it in
 * finally and rethrows SQLException. Reads append maps to the caller's Vector. List-based writes
 * reuse one prepared statement for every item. NotificationType is upper-cased before each bind,
 * so a null type throws NullPointerException.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBNotificationList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBNotificationList implements IDBNotificationList 
{
	@Override
	public void getUserGroupByNotification(Connection con, String uid, Vector<Map<String, Object>> records, String notificationType) throws SQLException 
	{
		// LEFT JOINs keep every row for the uid and type even when the destination matches neither
		// a group nor a user; GroupName or UserName is then null.
		String sqltext = "SELECT A.DestinationUID, B.GroupName, C.UserName, A.DestinationType, A.Activate FROM NotificationList A LEFT JOIN UserGroup B ON A.DestinationUID = B.GroupUID LEFT JOIN TrinityUser C ON A.DestinationUID = C.UserUID WHERE A.NotificationUID = ? and A.notificationtype=? ";
		PreparedStatement ps = null;
	    ResultSet r = null;

		try
		{
			ps = con.prepareStatement(sqltext);

			ps.setString(1, uid);
			// Lower-case input such as "b" is sent as "B", so matching is against the upper-case
			// form.
			ps.setString(2, notificationType.toUpperCase());
			r = ps.executeQuery();
			
			// Results are appended, not replaced: entries already in records stay, and no match
			// adds nothing.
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
			// Only the statement is closed, which under JDBC also closes r. Close failures are
			// reported and swallowed, so they cannot replace the query's own exception.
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
		// The uid is matched against job.jobuid, then inner-joined through jobcategory and
		// busentitycategory. A job yields one row per business entity linked to its category, and
		// no row if any link is missing.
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
				// JobUid is copied from the argument because the query does not select it.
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
		// Values are bound by position in COLUMN_NAMES order and cast to String. A missing key
		// binds null; a non-String value throws ClassCastException.
		String sqltext = DBUtility.getINSERTStatement("NotificationList", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);			
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			// Position 5 is the notification type, as insertByList shows with the same statement.
			// A null value here throws NullPointerException instead of inserting null.
			s.setString(5, ((String) record.get(COLUMN_NAMES[4])).toUpperCase());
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
	public void insertByList(Connection con, String nfcUid, List<List<String>> usergroupList, String notificationType) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("NotificationList", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try
		{
			// Each inner list needs at least four items: index 0 is ignored, and indexes 1 to 3
			// fill placeholders 2 to 4. Rows run as separate updates, so if one fails, the rows
			// already inserted depend on the connection's commit handling.
			for(List<String> usergroup : usergroupList)
			{
				// Lazy preparation means an empty list runs no SQL and leaves s null, so finally
				// skips close.
				if (s == null) s = con.prepareStatement(sqltext);
				
				s.setString(1, nfcUid);
				s.setString(2, usergroup.get(1));
				s.setString(3, usergroup.get(2));
				s.setString(4, usergroup.get(3));
				s.setString(5, notificationType.toUpperCase());
				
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
		// Removes every destination row of the notification, whatever its type.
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
		
		// Runs one delete per destination uid. Uids with no matching row change nothing.
		String sqltext = "DELETE FROM NotificationList WHERE NotificationUID = ? AND DestinationUid = ?";
		PreparedStatement s = null;
		
		try
		{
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
			ErrorReport.report(e, "deleteByUserUidList");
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
		// Inner lists follow the insertByList layout: index 1 is the destination uid matched,
		// index 3 is the new Activate, and index 2 is unused. Example: ["x","G1","T","Y"] sets
		// Activate to "Y" on G1's row.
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
		// The WHERE clause is appended to DBUtility's generated select, and uid is its only bind
		// value.
		String sqltext = DBUtility.getSELECTStatement("NotificationList", COLUMN_NAMES);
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
	public void getRecords(Connection con, String uid, String type, Vector<Map<String, Object>> records) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("NotificationList", COLUMN_NAMES);
		sqltext += " WHERE NotificationUID = ? AND NotificationType = ?";
		
		try 
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid, type.toUpperCase());
		}
		catch (SQLException e) 
		{
			throw (e);
		}
		
	}

	@Override
	public void deleteByUserUidList(Connection con, String notiuid, List<String> usergroupUidLis, String notificationType)
			throws SQLException 
	{
		// Works like the untyped overload but only deletes rows of this type, so rows of other
		// types for the same destination remain.
		String sqltext = "DELETE FROM NotificationList WHERE NotificationUID = ? AND DestinationUid = ? and NotificationType=? ";
		PreparedStatement s = null;
		
		try
		{
			for(String usergroupuid : usergroupUidLis)
			{
				if (s == null) s = con.prepareStatement(sqltext);
				s.setString(1, notiuid);
				s.setString(2, usergroupuid);
				s.setString(3, notificationType.toUpperCase());
				s.executeUpdate();		
			}
		} 
		catch (SQLException e) 
		{
			ErrorReport.report(e, "deleteByUserUidList");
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
	public void updateByList(Connection con, String nfcUid, List<List<String>> record, String notificationType)
			throws SQLException 
	{
		// Only rows of the given type change; rows of other types for the same destination keep
		// their Activate.
		String sqltext = "UPDATE NotificationList SET Activate = ? WHERE NotificationUID = ? AND DestinationUid = ? and NotificationType=?";
		PreparedStatement s = null;
		
		try
		{
			for(List<String> data : record)
			{
				if (s == null) s = con.prepareStatement(sqltext);
				s.setString(1, data.get(3));
				s.setString(2, nfcUid);
				s.setString(3, data.get(1));
				s.setString(4, notificationType.toUpperCase());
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
	public void delete(Connection con, String notiuid, String notificationType) throws SQLException 
	{
		// Rows of other notification types for the same uid are kept.
		String sqltext = "DELETE FROM NotificationList WHERE NotificationUID = ? and NotificationType=? ";
		PreparedStatement s = null;
		
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, notiuid);
			s.setString(2, notificationType.toUpperCase());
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
	public void updateTypeBByList(Connection con, String nfcUid, List<List<String>> record, String notificationType)
			throws SQLException 
	{
		// Only rows whose type is currently the literal 'B' match. They are moved to the given
		// type while Activate is set. Passing "b" changes only Activate, since it is upper-cased
		// to "B".
		String sqltext = "UPDATE NotificationList SET Activate = ? ,NotificationType=?  WHERE NotificationUID = ? AND DestinationUid = ? and NotificationType='B' ";
		PreparedStatement s = null;
		
		try
		{
			for(List<String> data : record)
			{
				if (s == null) s = con.prepareStatement(sqltext);
				// Binds follow the SET clause first: Activate from index 3, then the new type,
				// then nfcUid and the destination uid from index 1.
				s.setString(1, data.get(3));
				s.setString(2, notificationType.toUpperCase());
				s.setString(3, nfcUid);
				s.setString(4, data.get(1));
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

}
