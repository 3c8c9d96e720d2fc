/*
 * Reads the PluginLicense rows for a set of plugin ids in a single query, through the injected
 * StreamDBUtil, returning one map per license row.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBPluginLicense;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBPluginLicense implements IDBPluginLicense {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByPluginIds(Connection connection, Set<String> pluginIds)
            throws SQLException {
        // An empty id set returns a new empty list without querying, which avoids an empty IN ()
        // clause.
        if (pluginIds.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder builder = dbUtil.getSelectSQLBuilder("PluginLicense", COLUMN_NAMES);
        builder.append(" WHERE PluginID IN (");
        // Adds one placeholder per id and removes the final comma, so two ids give "?,?". The
        // parameters come from toArray of the same set.
        pluginIds.forEach(__ -> builder.append("?,"));
        builder.setLength(builder.length()-1);
        builder.append(");");

        return dbUtil.executeSELECT(connection, builder.toString(), pluginIds.toArray());
    }
}
