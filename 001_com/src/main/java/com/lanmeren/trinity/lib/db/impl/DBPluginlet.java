/*
 * Reads Pluginlet rows through the injected StreamDBUtil, either by category or by type. The
 * category lookup resolves membership through the PluginletRelation table, so a pluginlet belongs
 * to a category only if a relation row links them.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBPluginlet;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBPluginlet extends com.lanmeren.trinity.db.impl.DBPluginlet implements IDBPluginlet {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByPluginletCategoryUid(Connection connection, String pluginletCategoryUid)
            throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("Pluginlet", COLUMN_NAMES);
        // The subquery collects the pluginlet uids linked to the category. Because the outer
        // select filters with IN, a pluginlet linked by several relation rows is still returned
        // once.
        builder.append(" WHERE PluginletUID IN (");
        builder.append("SELECT DISTINCT PluginletUID FROM PluginletRelation WHERE PluginletCategoryUID = ?");
        builder.append(");");

        return dbUtil.executeSELECT(connection, builder.toString(), pluginletCategoryUid);
    }

    @Override
    public List<Map<String, Object>> getRecordsByType(Connection connection, String type) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("Pluginlet", COLUMN_NAMES);
        // Matches the Type column exactly, with the value passed as a bound parameter.
        builder.append(" WHERE Type = ?");

        return dbUtil.executeSELECT(connection, builder.toString(), type);
    }
}
