/*
 * Declares a read, an insert and a delete for the FrequencyRelation table, which links a frequency
 * category uid to a frequency uid. Insert takes the whole row as a map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBFrequencyRelation {

	public static final String TABLE_NAME = "FrequencyRelation";
	public static final String[] COLUMN_NAMES = new String[] { "FreqCategoryUID",
			"FrequencyUID" };

	public void getRecordsByFqUid(Connection dbCon,String _fqUid,Map<String,Object> _map)throws SQLException; 
	
	public int insert(Connection dbCon,Map<String,Object> mapDBFrequencyCategory)throws SQLException;
	
	public int delete(Connection dbCon,String _fqUID) throws SQLException;
}
