/*
 * Reads every JobGroup row, sorted by group name, through StreamDBUtil using COLUMN_NAMES.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobGroup;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobGroup extends com.lanmeren.trinity.db.impl.DBJobGroup implements IDBJobGroup {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecords(Connection connection) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobGroup", COLUMN_NAMES);
        // There is no WHERE clause, so every row comes back. The leading space keeps ORDER BY
        // apart from the text the builder already holds.
        builder.append(" order by jobgroupname");

        // No bind values are passed, because the statement has no placeholders.
        return dbUtil.executeSELECT(connection, builder.toString());
    }
}
