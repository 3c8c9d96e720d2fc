/*
 * Reads and writes version rows of the metaman.metaentityversion table over a JDBC connection that
 * the caller supplies and also closes. Each method builds its SQL, binds parameters by position,
 * runs the statement and closes that statement in a finally block. Inserts and deletes return the
 * affected row count. The select methods hand the SQL and COLUMN_NAMES to DBUtility.executeSELECT,
 * which fills the caller's Vector or Map.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaEntityVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaEntityVersion implements IDBMetaEntityVersion
{
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		// Parameters are bound by position, so the order of COLUMN_NAMES must match the
		// placeholder order that getINSERTStatement produces from the same array.
		String sqltext =  DBUtility.getINSERTStatement("metaman.metaentityversion", COLUMN_NAMES);
	
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			// The second column is cast to Integer and unboxed for setInt, so a missing or null
			// entry throws NullPointerException and a non-Integer value throws ClassCastException.
			statement.setInt(2, (Integer)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			statement.setString(4, (String)record.get(COLUMN_NAMES[3]));
			statement.setString(5, (String)record.get(COLUMN_NAMES[4]));
			statement.setString(6, (String)record.get(COLUMN_NAMES[5]));
			statement.setString(7, (String)record.get(COLUMN_NAMES[6]));
			statement.setString(8, (String)record.get(COLUMN_NAMES[7]));
			statement.setString(9, (String)record.get(COLUMN_NAMES[8]));
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			// An exception thrown from close is swallowed here, so it can neither replace the
			// returned count nor hide the SQLException that is already propagating.
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	@Override
	public int deleteByEntityUid(Connection con, String entityUid) throws SQLException
	{
		// Removes every version row of one entity and returns how many were deleted, which is 0
		// when the uuid matches nothing.
		String sqltext = "DELETE FROM metaman.metaentityversion WHERE entityuuid = ?";
		
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			statement.setString(1, entityUid);
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}

	@Override
	public int deleteByInstanceUid(Connection con, String instanceUid) throws SQLException
	{
		// Removes all version rows tied to one instance uuid, across every entity in that
		// instance.
		String sqltext = "DELETE FROM metaman.metaentityversion WHERE instanceuuid = ?";
		
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			statement.setString(1, instanceUid);
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}

	@Override
    public void getRecordsByMI(Connection con, String miUid, Vector<Map<String, Object>> records) throws SQLException
    {
        String sqltext =  DBUtility.getSELECTStatement("metaman.metaentityversion", COLUMN_NAMES);
        // The single placeholder takes miUid, and the rows come back sorted by entity name.
        sqltext += (" WHERE InstanceUuid = ? ORDER BY EntityName");
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, miUid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }	
	
	@Override
	public void getRecordsByME(Connection con, String meUid, Vector<Map<String, Object>> records)throws SQLException
	{
		String sqltext =  DBUtility.getSELECTStatement("metaman.metaentityversion", COLUMN_NAMES);
        // Sorting descending puts the newest version of the entity first in records.
        sqltext += (" WHERE entityuuid = ? ORDER BY version desc");
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, meUid);
        }
        catch (SQLException e)
        {
            throw e;
        }
	}

	@Override
	public void getRecordsByPKs(Connection con, String pk1, Integer pk2, Map<String, Object> record)throws SQLException 
	{
		String sqltext =  DBUtility.getSELECTStatement("metaman.metaentityversion", COLUMN_NAMES);
        // pk1 binds to entityuuid and pk2 to version, in that order, and the one matching row
        // fills the record map.
        sqltext += (" WHERE entityuuid = ? And version = ?");
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pk1, pk2);
        }
        catch (SQLException e)
        {
            throw e;
        }
	}

	@Override
	public int getMaxVersion(Connection con) throws SQLException 
	{
		// The maximum is taken over the whole table, not per entity.
		String sqltext = "Select Max(version) as count FROM metaman.metaentityversion";
		int ret = 0;
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
						
			ResultSet rs = statement.executeQuery();
			
			if(rs != null)
			{
				// MAX yields one row, holding NULL when the table is empty, so ret stays 0 in that
				// case. Otherwise the cast assumes the driver returns an Integer for the column.
				while(rs.next())
				{
					Object value = rs.getObject(1);
					if(value != null)
						ret = (Integer)value;
				}
			}
						
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}
}
