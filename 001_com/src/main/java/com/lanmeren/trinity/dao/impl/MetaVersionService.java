/*
 * Rolls a meta table's layout back to a stored version inside a single transaction. It reads the
 * table record, the current layout rows and the history rows for the requested version. It then
 * raises the version number, replaces the layout with the history rows, and saves the replaced
 * layout as history under the old version number. A failure in those writes rolls back and
 * restores the connection's auto-commit mode before the connection is closed.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IMetaVersionService;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.IDBMetatableLayoutHistory;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBMetatableLayoutHistory;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MetaVersionService implements IMetaVersionService {

	@Override
	public int rollback(String tableUid, String version) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try {
		IDBMetaTable table = new DBMetaTable();
		IDBMetaTableLayout layout = new DBMetaTableLayout();
		IDBMetatableLayoutHistory history = new DBMetatableLayoutHistory();
		Map<String, Object> metaTable = new HashMap<String, Object>();
		table.getRecord(con, tableUid, metaTable);
		Vector<Map<String, Object>> recLayout = new Vector<Map<String, Object>>();
		layout.getRecords(con, tableUid, recLayout);
		Vector<Map<String, Object>> recHistory = new Vector<Map<String, Object>>();
		history.getRecordsByVersion(con, tableUid, version, recHistory);
		// Checked before any write, so an unknown version leaves the database unchanged.
		if (recHistory.isEmpty()) {
			throw new Exception("No layout history for version " + version);
		}
		// Example: at version 4, rolling back to 2 sets the table to version 5 and copies version
		// 2's rows into the layout. The layout that was replaced is stored as version 4.
		int curVer = (Integer) metaTable.get("VersionNumber");
		boolean autoCommit = con.getAutoCommit();
		con.setAutoCommit(false);
		try {
		table.updateVersion(con, tableUid, Integer.toString(curVer+1));
		layout.delete(con, tableUid);
		layout.insert(con, recHistory);
		history.insertVersion(con, curVer, recLayout);
		con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			con.setAutoCommit(autoCommit);
		}
		// Returns 0 on success; any failure is thrown instead.
		return 0;
		} finally {
			con.close();
		}
	}

}
