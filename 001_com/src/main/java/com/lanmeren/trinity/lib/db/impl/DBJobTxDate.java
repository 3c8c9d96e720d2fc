/*
 * Updates and reads the transaction dates stored per job in JobTxDate, extending the base
 * repository of the same name. SQL is assembled on StringBuilders from the injected StreamDBUtil,
 * with one placeholder per job UID, and executed through that helper or a batched
 * PreparedStatement.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobTxDate;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobTxDate extends com.lanmeren.trinity.db.impl.DBJobTxDate implements IDBJobTxDate {

	@Autowired
	private StreamDBUtil dbUtil;

    @Override
    public int updateJobsTxDates(Connection connection, List<String> jobUids, List<String> txDates) throws SQLException {
        String sql = dbUtil.getUpdateSQLBuilder("JobTxDate")
                .append(" TxDate=? WHERE JobUID =?;")
                .toString();
        try(PreparedStatement ps = connection.prepareStatement(sql)){
            Iterator<String> txDateIte = txDates.iterator();
            Iterator<String> jobUidIte = jobUids.iterator();
            // The loop stops at the end of the shorter list, so with three UIDs and two dates only
            // two updates are batched.
            while(txDateIte.hasNext() && jobUidIte.hasNext()){
                ps.setString(1, txDateIte.next());
                ps.setString(2, jobUidIte.next());
                ps.addBatch();
            }
            // The result counts the batch entries executed, not the rows each one changed; two
            // batched updates return 2 even if a UID matched nothing.
            return (int) Arrays.stream(ps.executeBatch()).count();
        }
    }

	@Override
	public int updateJobsTxDate(Connection connection, Set<String> jobUids, String txDate) throws SQLException {
        StringBuilder builder = dbUtil.getUpdateSQLBuilder("JobTxDate");
        builder.append(" TxDate=? WHERE JobUID IN (");
        // All UIDs receive the same date; placeholders follow the set's iteration order, which
        // addAll below repeats.
        jobUids.forEach(jobUid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");
        List<String> args = new ArrayList<>();
        // The date is bound first because its placeholder precedes the IN list.
        args.add(txDate);
        args.addAll(jobUids);
        return dbUtil.executeUPDATE(connection, builder.toString(), args.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByJobUids(Connection connection, Set<String> jobUids) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobTxDate", COLUMN_NAMES);
        builder.append(" WHERE JobUID IN (");
        jobUids.forEach(jobUid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");
		return dbUtil.executeSELECT(connection, builder.toString(), jobUids.toArray());
	}

}
