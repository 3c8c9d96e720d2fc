/*
 * Declares access to the BDJobProp table by name and column list, with reads that fill a caller's
 * vector of row maps; both methods declare throws Exception, not SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.util.Map;
import java.util.Vector;

public interface IDBBDJobProp {
	
	public static final String TABLE_NAME = "BDJobProp";
	
	public static final String[] COLUMN_NAMES = {
		"BDJobId",
		"BDJobPropSeq",
		"BDJobPropopt1",
		"BDJobPropopt2",
		"BDJobPropName",
		"BDJobPropValue"
	};

	public void getDBJobPropRecords(Connection conn, String BDJobid, Vector<Map<String, Object>> records ) throws Exception;
	
	public void getToolBarData(Connection conn, Vector<Map<String, Object>> records) throws Exception;
}
