/*
 * Declares reads and deletion for the GroupMember table, which links a group uid to a user uid.
 * Both methods key on the group uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBGroupMember {
	public static final String TABLE_NAME = "GroupMember";
	public static final String[] COLUMN_NAMES = new String[] { "GroupUID",
			"UserUID" };

	
	public void getRecordByGroupUid(Connection dbCon, String _groupUid,
			Vector<Map<String, Object>> vtData) throws SQLException;
	

	
	public int deleteByGroupUid(Connection dbCon, String _groupUid)	throws SQLException;

}
