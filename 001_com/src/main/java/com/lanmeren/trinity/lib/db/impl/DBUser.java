/*
 * Reads and writes rows of the TrinityUser table through JDBC, one method per operation, each
 * running on a Connection the caller supplies and never closing or committing it. Inserts and
 * selects take their column list from IDBUser.COLUMN_NAMES through DBUtility's statement builders,
 * while the update spells its columns out by hand. Records travel as maps keyed by column name.
 * Write methods open one PreparedStatement, return the affected row count and close the statement
 * in a finally block, and the existence checks read the single string returned by
 * DBUtility.executeSystemFunction.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBUser implements IDBUser
{
	@Override
	public int insert(Connection con, Map<String,Object> record)
			throws SQLException
	{
		// Placeholder i+1 is filled from COLUMN_NAMES[i], so the order of COLUMN_NAMES must match
		// the column order getINSERTStatement writes. The seventeen bindings below need at least
		// seventeen names, and any map value that is not a String fails the cast with
		// ClassCastException.
		String sqltext = DBUtility.getINSERTStatement("TrinityUser", IDBUser.COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(IDBUser.COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(IDBUser.COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(IDBUser.COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(IDBUser.COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(IDBUser.COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(IDBUser.COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(IDBUser.COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(IDBUser.COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(IDBUser.COLUMN_NAMES[8]));
			s.setString(10, (String)record.get(IDBUser.COLUMN_NAMES[9]));
			s.setString(11, (String)record.get(IDBUser.COLUMN_NAMES[10]));
			s.setString(12, (String)record.get(IDBUser.COLUMN_NAMES[11]));
			s.setString(13, (String)record.get(IDBUser.COLUMN_NAMES[12]));
			s.setString(14, (String)record.get(IDBUser.COLUMN_NAMES[13]));
			s.setString(15, (String)record.get(IDBUser.COLUMN_NAMES[14]));
			s.setString(16, (String)record.get(IDBUser.COLUMN_NAMES[15]));
			s.setString(17, (String)record.get(IDBUser.COLUMN_NAMES[16]));
			int ret = s.executeUpdate();
			return ret;
		}
		catch (SQLException e)
		{
			// The exception is rethrown unchanged; the catch sits only alongside the finally that
			// closes the statement.
			throw e;
		}
		finally
		{
			// s is still null if prepareStatement failed; a failure while closing is swallowed so
			// it cannot replace the return value or an exception already in flight.
			if(s != null)
			{
				try
				{
					s.close();
				}
				catch(SQLException e)
				{

				}
			}
		}
	}

	
	@Override
	public int update(Connection con, String uid, Map<String,Object> record)
			throws SQLException
	{
		// The SET list names fifteen columns by hand rather than taking them from COLUMN_NAMES,
		// and UserUID appears only in the WHERE clause, so a row's key cannot change here; the map
		// must use these exact key spellings.
		String sqltext = "UPDATE TrinityUser SET UserID = ?, UserName = ?, Description = ?, Password = ?, Activate = ?, Email = ?, Mobile = ?, DefaultLang = ?, CreatedUseruid = ?, SSOID = ?, LocalAccount = ?, OnlyForExecution = ?, HomeDir = ?, PwdChangeTime = ?, XmlData = ? WHERE UserUID = ?";
		PreparedStatement s = null;
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get("UserID"));
				s.setString(2, (String)record.get("UserName"));
				s.setString(3, (String)record.get("Description"));
				s.setString(4, (String)record.get("Password"));
				s.setString(5, (String)record.get("Activate"));
				s.setString(6, (String)record.get("Email"));
				s.setString(7, (String)record.get("Mobile"));
				s.setString(8, (String)record.get("DefaultLang"));
				s.setString(9, (String)record.get("CreatedUseruid"));
				s.setString(10, (String)record.get("SSOID"));
				s.setString(11, (String)record.get("LocalAccount"));
				s.setString(12, (String)record.get("OnlyForExecution"));
				s.setString(13, (String)record.get("HomeDir"));
				s.setString(14, (String)record.get("PwdChangeTime"));
				s.setString(15, (String)record.get("XmlData"));
				// uid fills the sixteenth placeholder, the WHERE condition, and a uid with no row
				// gives a result of 0.
				s.setString(16, uid);
				int ret = s.executeUpdate();
				return ret;
			}
			catch (SQLException e)
			{
				throw e;
			}
			finally
			{
				if(s != null)
				{
					try
					{
						s.close();
					}
					catch(SQLException e)
					{

					}
				}
			}
	}

	
	@Override
	public int delete(Connection con, String uid)
			throws SQLException
	{
		// Returns the number of rows removed for this UserUID, 0 when none matched.
		String sqltext = "DELETE FROM TrinityUser WHERE UserUID = ?";
		PreparedStatement s = null;
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, uid);
				int ret = s.executeUpdate();
				return ret;
			}
			catch (SQLException e)
			{
				throw e;
			}
			finally
			{
				if(s != null)
				{
					try
					{
						s.close();
					}
					catch(SQLException e)
					{

					}
				}
			}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException
	{
		// No WHERE or ORDER BY is added, so every user row comes back in the database's own order,
		// placed into the caller's vector by DBUtility.executeSELECT.
		String sqltext = DBUtility.getSELECTStatement("TrinityUser", IDBUser.COLUMN_NAMES);
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUser.COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecordByUserId(Connection con, String userid, Map<String,Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("TrinityUser", IDBUser.COLUMN_NAMES);
		// The filter is appended as text after the generated SELECT, while the value itself goes
		// to executeSELECT as a bind parameter.
		sqltext += " WHERE UserID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUser.COLUMN_NAMES, record, userid);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecordByUserUid(Connection con, String useruid, Map<String,Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("TrinityUser", IDBUser.COLUMN_NAMES);
		sqltext += " WHERE UserUID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUser.COLUMN_NAMES, record, useruid);
		}
		catch (SQLException e)
		{
			throw e;
		}

	}
	
	@Override
	public void getRecordByUserUids(Connection con, Set<String> useruids, Vector<Map<String, Object>> records) throws SQLException 
	{
		StringBuilder builder = new StringBuilder(DBUtility.getSELECTStatement("TrinityUser", IDBUser.COLUMN_NAMES));

		builder.append(" WHERE UserUID in (");
		// one placeholder per uid, trailing comma removed below
		useruids.forEach(jobuid -> {
			builder.append("?,");
		});
		// Each uid added one "?," above, and dropping the last character removes the final comma,
		// so three uids give "?,?,?," and then "(?,?,?)".
		builder.setLength(builder.length() - 1);
		builder.append(")");
		// Every placeholder is the same, so binding the set in its toArray order yields the same
		// IN list whatever that order is.
		DBUtility.executeSELECT(con, builder.toString(), IDBUser.COLUMN_NAMES, records, useruids.toArray());
	}

	@Override
	public String getUserIDbyUID(Connection con, String useruid) throws SQLException
	{
		// The whole row is read only to pick out UserID; record starts as a new empty map, so if
		// executeSELECT puts nothing into it the method returns null.
		String sqltext = DBUtility.getSELECTStatement("TrinityUser", IDBUser.COLUMN_NAMES);
		sqltext += " WHERE UserUID = ?";
		Map<String, Object> record = new HashMap<String, Object>();
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUser.COLUMN_NAMES, record, useruid);
			String userid = (String)record.get("UserID");
			return userid;
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public String getUserNamebyUID(Connection con, String useruid) throws SQLException
	{
		// Same lookup as getUserIDbyUID, returning UserName instead.
		String sqltext = DBUtility.getSELECTStatement("TrinityUser", IDBUser.COLUMN_NAMES);
		sqltext += " WHERE UserUID = ?";
		Map<String, Object> record = new HashMap<String, Object>();
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUser.COLUMN_NAMES, record, useruid);
			String username = (String)record.get("UserName");
			return username;
		}
		catch (SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public boolean isIdExisting(Connection con, String id)
			throws SQLException
	{
		// A match is reported only when executeSystemFunction returns a non-null string ending in
		// "1"; a null result or any other ending gives false.
		String sqltext = "SELECT 1 FROM TrinityUser WHERE userid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, id);
		if(result != null && result.endsWith("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	
	
	@Override
	public boolean isUidExisting(Connection con, String uid)
			throws SQLException
	{
		// Same check as isIdExisting, filtered on useruid instead of userid.
		String sqltext = "SELECT 1 FROM TrinityUser WHERE useruid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if(result != null && result.endsWith("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
