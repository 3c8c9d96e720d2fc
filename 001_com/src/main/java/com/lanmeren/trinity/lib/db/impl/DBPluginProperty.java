/*
 * Fetches the PluginProperty rows for many plugins at once, building an IN clause with one
 * placeholder per plugin id and running it through the injected StreamDBUtil.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBPluginProperty;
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
public class DBPluginProperty extends com.lanmeren.trinity.db.impl.DBPluginProperty implements IDBPluginProperty {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByPluginIds(Connection connection, Set<String> pluginIds)
            throws SQLException {
        // An empty set returns a new empty list before any SQL is built, so no empty IN () clause
        // is ever sent.
        if (pluginIds.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder builder = dbUtil.getSelectSQLBuilder("PluginProperty", COLUMN_NAMES);
        builder.append(" WHERE PluginID IN (");
        // For example, ids {A, B, C} give "?,?,?," here, the next line trims that to "?,?,?", and
        // the three ids are bound in the set's toArray order.
        pluginIds.forEach(__ -> builder.append("?,"));
        builder.setLength(builder.length()-1);
        builder.append(");");

        return dbUtil.executeSELECT(connection, builder.toString(), pluginIds.toArray());
    }
}
