/*
 * Spring repository that adds one batch query to the inherited flow mask access: it fetches the
 * JobFlowMask rows for a set of flow uids. The query uses one placeholder per uid, so for two uids
 * the clause is "IN (?,?);".
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.impl.DBFlowMask;
import com.lanmeren.trinity.lib.db.IDBJobFlowMask;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobFlowMask extends DBFlowMask implements IDBJobFlowMask {

    @Autowired
    private StreamDBUtil dbUtil;


    @Override
    public List<Map<String, Object>> getRecordsByJobFlowUids(Connection connection, Set<String> jobFlowUids) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlowMask", COLUMN_NAMES);
        builder.append(" WHERE JobFlowUID IN (");
        jobFlowUids.forEach(uid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");
        return dbUtil.executeSELECT(connection, builder.toString(), jobFlowUids.toArray());
    }

    /**
     * Prints the inherited COLUMN_NAMES as a list to standard output; no repository method calls
     * it.
     */
    public static void main(String[] args) {
        System.out.println(Arrays.asList(COLUMN_NAMES));
    }
}
