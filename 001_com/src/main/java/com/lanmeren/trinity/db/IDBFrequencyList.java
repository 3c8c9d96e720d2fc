/*
 * Declares reads, a batch insert and deletion for FrequencyList rows, each holding a Seq and year,
 * month, day, weekday, hour and minute values under a frequency uid. The reads return void and
 * pass rows back through the caller's vector.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequencyList {

	public static final String TABLE_NAME = "FrequencyList";
	public static final String[] COLUMN_NAMES = new String[] { "FrequencyUID",
			"Seq", "YearNum", "MonthNum", "DayNum","WeekdayNum","Hour","Minute"};

	public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData)
			throws SQLException;

	
	public void getRecordsByUid(Connection dbCon,String _fqUid,Vector<Map<String,Object>> vtData)throws SQLException; 

	public void getDBFrequencyListDistinctByDate(Connection dbCon,String _fqUid,Vector<Map<String,Object>> vtData) throws SQLException;

	public void getDBFrequencyListDistinctByTime(Connection dbCon,String _fqUid,Vector<Map<String,Object>> vtData) throws SQLException;
	
	/**
	 * Takes every row to insert in one vector and returns a single int for the whole batch.
	 */
	public int insert(Connection dbCon, Vector<Map<String, Object>> vtFrequencyList) throws SQLException;
	
	public int delete(Connection dbCon, String _fqUID) throws SQLException;
}
