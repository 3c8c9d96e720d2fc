/*
 * Looks up the help entry for one plugin in the help schema's pluginhelp table and stores the
 * COLUMN_NAMES values in a map supplied by the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBPluginHelp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class DBPluginHelp implements IDBPluginHelp {

	@Override
	public void getRecordById(Connection con, String pluginId, Map<String, Object> record)throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("help.pluginhelp", COLUMN_NAMES);
        // Filters on PluginID so that only the given plugin's help row is read.
        sqltext += " WHERE PluginID = ?";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pluginId);
        } catch (SQLException e) {
            throw e;
        }
	}
	
}
