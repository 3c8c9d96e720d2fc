/*
 * Gives access to the plugin table. Bulk reads go through the injected StreamDBUtil and return
 * lists of row maps. Single-plugin reads join pluginlicense through DBUtility and fill a map
 * supplied by the caller. The lookups by id and by name use a LEFT JOIN, so a plugin with no
 * license row is still found, with a null key. The lookup by type and name uses an inner join and
 * requires a non-empty key.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBPlugin;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBPlugin extends com.lanmeren.trinity.db.impl.DBPlugin implements IDBPlugin {

    /**
     * Injected by Spring, so an instance created outside the container has no dbUtil, and the
     * StreamDBUtil-based methods would throw NullPointerException.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getAll(Connection connection) throws SQLException {
        // Has no WHERE clause, so every plugin row is returned.
        return dbUtil.executeSELECT(connection, dbUtil.getSelectSQLBuilder("Plugin", COLUMN_NAMES).toString());
    }

    @Override
    public List<Map<String, Object>> getRecordsByPluginIds(Connection connection, Set<String> pluginIds) throws SQLException {
        // An empty set returns a new empty list, because building the query would otherwise leave
        // an empty IN () list.
        if (pluginIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Selects LicenseGroup in addition to the COLUMN_NAMES columns.
        String[] cols = Stream.concat(Arrays.stream(COLUMN_NAMES), Stream.of("LicenseGroup")).collect(Collectors.toList()).toArray(new String[0]);
        StringBuilder builder = dbUtil.getSelectSQLBuilder("Plugin", cols);
        builder.append(" WHERE PluginID IN (");
        // Adds one placeholder per id, and the next line drops the trailing comma. For example,
        // three ids give "?,?,?," and then "?,?,?". The ids are bound in the order toArray returns
        // them.
        pluginIds.forEach(__ -> builder.append("?,"));
        builder.setLength(builder.length()-1);
        builder.append(");");

        return dbUtil.executeSELECT(connection, builder.toString(), pluginIds.toArray());
    }

	@Override
	public void getRecordJoinLicenseById(Connection con, String pluginId, Map<String, Object> record) throws SQLException {
        final String sqltext = "SELECT a.PluginID, a.PluginType, a.PluginName, a.ClassName,"
        		+ " a.JarName, a.Options, b.licensekey"
                + " FROM plugin a"
                + " LEFT JOIN pluginlicense b ON a.PluginID = b.PluginID"
                + " WHERE a.PluginID = ? ORDER BY a.PluginName";        
        try {
        	// These are the keys the columns are stored under in the record, in select order, so
        	// b.licensekey appears as "LicenseKey".
        	String[] cols = new String[] { "PluginID", "PluginType", "PluginName", "ClassName", "JarName", "Options", "LicenseKey" };
            DBUtility.executeSELECT(con, sqltext, cols, record, pluginId);
        } catch (SQLException e) {
            throw e;
        }		
	}

	@Override
	public void getRecordJoinLicenseByName(Connection con, String pluginName, Map<String, Object> record) throws SQLException {
        final String sqltext = "SELECT a.PluginID, a.PluginType, a.PluginName, a.ClassName,"
        		+ " a.JarName, a.Options, b.licensekey"
                + " FROM plugin a"
                + " LEFT JOIN pluginlicense b ON a.PluginID = b.PluginID"
                + " WHERE a.PluginName = ? ORDER BY a.PluginName";        
        try {
        	String[] cols = new String[] { "PluginID", "PluginType", "PluginName", "ClassName", "JarName", "Options", "LicenseKey" };
            DBUtility.executeSELECT(con, sqltext, cols, record, pluginName);
        } catch (SQLException e) {
            throw e;
        }				
	}
	
    /**
     * Retrieves the plugin of the given type and name that has a non-empty license key.
     */
	@Override	
	public void getRecordJoinLicenseByTypeAndName(Connection con, String type, String name, Map<String, Object> record) 
			throws SQLException {
		
        final String sqltext = "SELECT a.PluginID, a.PluginType, a.PluginName, a.ClassName,"
        		+ " a.JarName, a.Options, b.licensekey"
                + " FROM plugin a"
                + " JOIN pluginlicense b ON a.PluginID = b.PluginID"
                + " WHERE a.plugintype = ?"
                + " AND a.pluginname = ?"
                + " AND b.licensekey != ''";              
        try {
        	String[] cols = new String[] { "PluginID", "PluginType", "PluginName", "ClassName", "JarName", "Options", "LicenseKey" };
            DBUtility.executeSELECT(con, sqltext, cols, record, type, name);
        } catch (SQLException e) {
            throw e;
        }			
	}

}
