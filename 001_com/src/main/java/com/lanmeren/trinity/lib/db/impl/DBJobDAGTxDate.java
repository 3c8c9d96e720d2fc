/*
 * Adds to the inherited JobDAGTxDate access a bulk read of rows for a set of DAG UIDs, built and
 * run through the injected StreamDBUtil.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobDAGTxDate;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobDAGTxDate extends com.lanmeren.trinity.db.impl.DBJobDAGTxDate implements IDBJobDAGTxDate {

	@Autowired
	private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> getRecordsByJobDAGUids(Connection connection, Set<String> jobDAGUids)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAGTxDate", COLUMN_NAMES);
		builder.append(" WHERE JobDAGUID IN (");
		// Each UID adds "?,", and setLength drops the last comma before ");" closes the list.
		// toArray then supplies one value per placeholder.
		jobDAGUids.forEach(jobDAGUid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		return dbUtil.executeSELECT(connection, builder.toString(), jobDAGUids.toArray());
	}
}
