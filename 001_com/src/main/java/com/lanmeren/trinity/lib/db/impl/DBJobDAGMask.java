/*
 * Adds to the inherited DAG mask access a bulk read of JobDAGMask rows for a set of DAG UIDs,
 * built and run through the injected StreamDBUtil.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.impl.DBDAGMask;
import com.lanmeren.trinity.lib.db.IDBJobDAGMask;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobDAGMask extends DBDAGMask implements IDBJobDAGMask {

	@Autowired
	private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> getRecordsByJobDAGUids(Connection connection, Set<String> jobDAGUids) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAGMask", COLUMN_NAMES);
		builder.append(" WHERE JobDAGUID IN (");
		// Adds one "?," per UID and trims the last comma, so three UIDs give "IN (?,?,?);", and
		// the set's array supplies the bound values.
		jobDAGUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");
		return dbUtil.executeSELECT(connection, builder.toString(), jobDAGUids.toArray());
	}

}
