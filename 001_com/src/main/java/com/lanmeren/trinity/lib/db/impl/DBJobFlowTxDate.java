/*
 * Loads the JobFlowTxDate rows for a set of job flow uids in one query. It builds an IN list with
 * one placeholder per uid and hands the uids to StreamDBUtil as bind values.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobFlowTxDate;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobFlowTxDate extends com.lanmeren.trinity.db.impl.DBJobFlowTxDate implements IDBJobFlowTxDate {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByJobFlowUids(Connection connection, Set<String> jobFlowUids) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlowTxDate", COLUMN_NAMES);
        builder.append(" WHERE JobFlowUID IN (");
        // Appends one "?," per uid, then setLength drops the last comma, so the set must hold at
        // least one uid. Three uids give IN (?,?,?);.
        jobFlowUids.forEach(jobFlowUid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");

        // The array built from the set has one value per placeholder, because both come from the
        // same set.
        return dbUtil.executeSELECT(connection, builder.toString(), jobFlowUids.toArray());
    }
}
