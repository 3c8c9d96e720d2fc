/*
 * Declares reads and deletion for the FreqExclude table, which links a frequency uid to an exclude
 * frequency uid. Links can be removed from either side, by exclude frequency uid or by frequency
 * uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFreqExclude {

	public static final String TABLE_NAME = "FreqExclude";
	public static final String[] COLUMN_NAMES = new String[] { "FrequencyUID",
			"ExcludeFrequencyUID" };

	public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData)
			throws SQLException;

	public int deleteByExcludeFreq(Connection dbCon, String _excludeFrequencyUID)
			throws SQLException;

	public int deleteByFreq(Connection dbCon, String _frequecyUID)
			throws SQLException;

}
