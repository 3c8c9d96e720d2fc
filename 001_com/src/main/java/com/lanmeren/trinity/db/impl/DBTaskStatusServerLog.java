/*
 * Reads TaskStatusServerLog rows by UUID, all at once, or within a time window sorted oldest
 * first. Each query fills a caller-supplied collection through DBUtility.executeSELECT.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBTaskStatusServerLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBTaskStatusServerLog implements IDBTaskStatusServerLog
{

	@Override
	public void getRecordByUID(final Connection con, final String uid, final Map<String, Object> record) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusServerLog", COLUMN_NAMES));
		builder.append(" WHERE UUID=?;");
		final String sqltext = builder.toString();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);		
	}
	
	@Override
	public void getRecords(final Connection con, final Vector<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusServerLog", COLUMN_NAMES));
		final String sqltext = builder.toString();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);		
	}

	@Override
	public void getSortedRecordsByTime(final Connection con, final long startTime, final long endTime,
			final Vector<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DBUtility.getSELECTStatement("TaskStatusServerLog", COLUMN_NAMES));
		// BETWEEN includes both ends, so a row stamped exactly at endTime is returned.
		builder.append(" WHERE Timestamp BETWEEN ? AND ? ORDER BY Timestamp ASC;");
		final String sqltext = builder.toString();
		// The epoch-millisecond bounds are wrapped in java.sql.Timestamp before binding, so 0
		// becomes the instant at the start of the Unix epoch.
		Timestamp start = new Timestamp(startTime);
		Timestamp end = new Timestamp(endTime);
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, start, end);	
	}
}
