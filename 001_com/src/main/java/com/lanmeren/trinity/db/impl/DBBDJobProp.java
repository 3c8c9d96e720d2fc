/*
 * Reads rows from the BDJobProp table. getDBJobPropRecords lists one job's properties in sequence
 * order. getToolBarData joins properties to job names to list display categories. Both fill the
 * caller's vector through DBUtility.executeSELECT.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBBDJobProp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBBDJobProp implements IDBBDJobProp
{
	/**
	 * @param con database connection
	 * @param jobId job id
	 * @param records vector(map(column name(string) -> column value(string)))
	 */
	@Override
	public void getDBJobPropRecords(Connection con, String jobId,
			Vector<Map<String, Object>> records) throws Exception
	{
		String sqltext = DBUtility.getSELECTStatement("BDJobProp", COLUMN_NAMES);
		// Ordering by BDJobPropSeq returns the properties in their stored sequence.
		sqltext += " WHERE BDJobId = ? ORDER BY BDJobPropSeq";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records,jobId);
		}
		catch(SQLException e)
		{
		     throw e;
		}
	}

	@Override
	public void getToolBarData(Connection con, Vector<Map<String, Object>> records)
			throws Exception {
		
		// The LEFT JOIN keeps a property row even when no bdobjjob row matches; its job name is
		// then null.
		String sqltext = "SELECT obj.bdjobname, ojp.bdjobpropvalue " + 
						 "FROM bdjobprop ojp " + 
						 "LEFT JOIN bdobjjob obj ON ojp.bdjobid = obj.bdjobid " + 
						 "WHERE bdjobpropname = 'display.category' AND bdjobpropseq = 100";
		try {
			String[] colums = {"BDJobName", "BDJobPropValue"};
			
			DBUtility.executeSELECT(con, sqltext, colums, records);
			
		} catch (SQLException e) {
			throw e;
		}
	}

}
