/*
 * Reads the whole PluginCategoryList table through the injected StreamDBUtil, returning one map
 * per row holding the COLUMN_NAMES columns.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBPluginCategoryList;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBPluginCategoryList extends com.lanmeren.trinity.db.impl.DBPluginCategoryList implements IDBPluginCategoryList {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecords(Connection connection) throws SQLException {
        // No filter is added, so every category row is returned.
        return dbUtil.executeSELECT(connection, dbUtil.getSelectSQLBuilder("PluginCategoryList", COLUMN_NAMES).toString());
    }
}
