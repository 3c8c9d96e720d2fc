/*
 * Declares reads and deletion of ExcludeFrequencyList rows, which hold a Seq with start and end
 * times under an exclude frequency uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBExcludeFrequencyList {

	public static final String TABLE_NAME = "ExcludeFrequencyList";
	public static final String[] COLUMN_NAMES = new String[] { "ExcludeFrequencyUID",
			"Seq", "StartTime", "EndTime" };
	
	public void getRecordsByExcludeFreq(Connection dbCon, String _uid,
			Vector<Map<String, Object>> vtData)throws SQLException;
	
	/**
	 * Keyed by the exclude frequency uid only; no Seq is passed.
	 */
	public int deleteByExcludeFreq(Connection dbCon, String _uid)throws SQLException;

}
