/*
 * Deletes a job's links to a chosen set of meta tables, extending the base repository of the same
 * name and running the statement through the injected StreamDBUtil.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobTargetMetaTable extends com.lanmeren.trinity.db.impl.DBJobTargetMetaTable implements IDBJobTargetMetaTable {

	@Autowired
	private StreamDBUtil dbUtil;

	@Override
	public int delete(Connection connection, String jobUid, Collection<String> metaTableUids) throws SQLException {
        // One placeholder per meta table UID is added, then the trailing comma is cut; for two
        // UIDs the SQL ends "IN (?,?);".
        StringBuilder builder = new StringBuilder("DELETE FROM JobTargetMetaTable WHERE JobUID = ? AND MetaTableUID IN (");
        metaTableUids.forEach(__-> builder.append("?,"));
        builder.setLength(builder.length() -1);
        builder.append(");");

        // The job UID goes first to match the first placeholder, followed by the meta table UIDs
        // in the same iteration order used to write the placeholders.
        List<String> args = new ArrayList<>(metaTableUids.size() + 1);
        args.add(jobUid);
        args.addAll(metaTableUids);
		return dbUtil.executeUPDATE(connection, builder.toString(), args.toArray());
	}

}
