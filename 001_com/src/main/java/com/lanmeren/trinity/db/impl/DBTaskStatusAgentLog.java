/*
 * Reads TaskStatusAgentLog rows by UUID, by agent, or by a time range in epoch milliseconds. Each
 * query is built from COLUMN_NAMES and run through DBUtility.executeSELECT into the caller's map
 * or vector, and nothing here writes to the table.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBTaskStatusAgentLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBTaskStatusAgentLog implements IDBTaskStatusAgentLog
{

	@Override
	public void getRecordByUID(final Connection con, final String uid, final Map<String, Object> record) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusAgentLog", COLUMN_NAMES));
		// Fills record with the row whose UUID matches uid.
		builder.append(" WHERE UUID=?;");
		final String sqltext = builder.toString();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);		
	}
	
	@Override
	public void getRecords(final Connection con, final Vector<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusAgentLog", COLUMN_NAMES));
		final String sqltext = builder.toString();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);		
	}

	@Override
	public void getRecordsByTime(final Connection con, final long startTime, final long endTime,
			final Vector<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusAgentLog", COLUMN_NAMES));
		// BETWEEN includes both ends. Times are epoch milliseconds, as the column holds them.
		builder.append(" WHERE Timestamp BETWEEN ? AND ?;");
		final String sqltext = builder.toString();
				
		// startTime and endTime are bound as long values, unlike the server log reader, which
		// wraps them in Timestamp first.
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, startTime, endTime);		
	}

	@Override
	public void getSortedRecordsByTimeAndAgentUID(final Connection con, final long startTime, final long endTime, final String agentUID,
			final Vector<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusAgentLog", COLUMN_NAMES));
		// Ascending Timestamp order returns the agent's status entries oldest first. Parameters
		// bind in placeholder order: agentUID, then startTime, then endTime.
		builder.append(" WHERE AgentUID=? AND Timestamp BETWEEN ? AND ? ORDER BY Timestamp ASC;");
		final String sqltext = builder.toString();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, agentUID, startTime, endTime);			
	}
	
	@Override
	public void getRecordsByAgentUID(final Connection con, final String agentUID, final Vector<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusAgentLog", COLUMN_NAMES));
		// There is no time bound or ordering, so every row for the agent comes back in whatever
		// order the database returns.
		builder.append(" WHERE AgentUID=?;");
		final String sqltext = builder.toString();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, agentUID);	
	}

}
