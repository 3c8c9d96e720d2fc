/*
 * Fetches the JobGroupList rows that belong to one job group, binding the group uid as the only
 * parameter of a StreamDBUtil SELECT.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobGroupList;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobGroupList extends com.lanmeren.trinity.db.impl.DBJobGroupList implements IDBJobGroupList {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByJobGroupUid(Connection connection, String jobGroupUid) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobGroupList", COLUMN_NAMES);
        // This is the single placeholder, matched by the jobGroupUid argument below. A group can
        // own several rows, hence the list result.
        builder.append(" WHERE JobGroupUID=? ;");

        return dbUtil.executeSELECT(connection, builder.toString(), jobGroupUid);
    }
}
