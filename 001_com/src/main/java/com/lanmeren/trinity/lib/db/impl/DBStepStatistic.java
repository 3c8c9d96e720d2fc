/*
 * Adapts the inherited StepStatistic insert and adds an update keyed on StepUID, using the
 * injected StreamDBUtil to build and run the update SQL.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBStepStatistic;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStepStatistic extends com.lanmeren.trinity.db.impl.DBStepStatistic implements IDBStepStatistic {

    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Rewrites the caller's map in place: the four counters must arrive as Long, since an Integer
     * throws ClassCastException and a missing key a NullPointerException, and intValue keeps only
     * the low 32 bits, so 4294967297 becomes 1. LastUpdateTime is then set to the current time
     * before the inherited insert runs.
     */
    @Override
    public int insertEx(Connection connection, Map<String, Object> record) throws SQLException {
        record.put("MinTime", ((Long) record.get("MinTime")).intValue());
        record.put("MaxTime", ((Long) record.get("MaxTime")).intValue());
        record.put("AvgTime", ((Long) record.get("AvgTime")).intValue());
        record.put("Count", ((Long) record.get("Count")).intValue());
        record.put("LastUpdateTime", new Timestamp(System.currentTimeMillis()));
        return insert(connection, record);
    }

    @Override
    public int update(Connection connection, Map<String, Object> record) throws SQLException {
        StringBuilder builder = dbUtil.getUpdateSQLBuilder("StepStatistic");
        // The four counters go into the SQL text as their string form, so MinTime 5 gives
        // MinTime=5; only StepUID is passed as a bound parameter.
        builder.append(" MinTime=" + record.get("MinTime") + ", ");
        builder.append(" MaxTime=" + record.get("MaxTime") + ", ");
        builder.append(" AvgTime=" + record.get("AvgTime") + ", ");
        builder.append(" Count=" + record.get("Count") + " ");
        builder.append(" WHERE StepUID=?;");
        return dbUtil.executeUPDATE(connection, builder.toString(), record.get("StepUID"));
    }

}
