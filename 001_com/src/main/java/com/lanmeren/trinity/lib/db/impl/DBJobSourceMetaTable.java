/*
 * Deletes the links between one job and several meta tables with a single DELETE, run through
 * StreamDBUtil.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobSourceMetaTable extends com.lanmeren.trinity.db.impl.DBJobSourceMetaTable implements IDBJobSourceMetaTable {
    @Autowired
    private StreamDBUtil dbUtil;
    @Override
    public int delete(Connection connection, String jobUid, Collection<String> metaTableUids) throws SQLException {
        // The job uid fills the first placeholder, and each meta table uid fills one more inside
        // the IN list.
        StringBuilder builder = new StringBuilder("DELETE FROM JobSourceMetaTable WHERE JobUID = ? AND MetaTableUID IN (");
        // Appends one "?," per uid and trims the final comma, so at least one uid is expected. Two
        // uids give IN (?,?);.
        metaTableUids.forEach(metaTableUid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");

        // Bind values follow the placeholder order: jobUid first, then the meta table uids in the
        // collection's iteration order. Capacity is sized for all of them.
        List<String> args = new ArrayList<>(metaTableUids.size() + 1);
        args.add(jobUid);
        args.addAll(metaTableUids);

        // Returns the count that StreamDBUtil reports for the DELETE.
        return dbUtil.executeUPDATE(connection, builder.toString(), args.toArray());
    }
}
