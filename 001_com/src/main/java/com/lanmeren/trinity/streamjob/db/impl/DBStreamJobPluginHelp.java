package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginHelp;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read access to help.streamjobpluginhelp, a table in the help schema rather than in streamjob.
 */
public class DBStreamJobPluginHelp implements IDBStreamJobPluginHelp {
	private static DBStreamJobPluginHelp dbStreamJobPluginHelp;
	
	private DBStreamJobPluginHelp() {}
	
	public static DBStreamJobPluginHelp getInstance() {
		if (dbStreamJobPluginHelp == null)
			dbStreamJobPluginHelp = new DBStreamJobPluginHelp();
		
		return dbStreamJobPluginHelp;
	}

	/**
	 * Get help records for the given plugin id from DB
	 * 
	 * @param pluginid id of the plugin
	 * @return plugin help record
	 * @throws SQLException return SQLException for any database errors
	 */
	@Override
	public Map<String, Object> getRecord(Connection con, String pluginid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("help.streamjobpluginhelp", PLUGINHELP_COLUMN_NAMES);
		builder.append(" WHERE pluginid = ? ");
		
		try {
			List<Map<String, Object>> recordList = 
				StreamDBUtil.executeSELECT(con, builder.toString(), pluginid);
			// One help record per plugin is returned: the first row found, or a new empty map when
			// there is none.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

}
