/*
 * Reads access-right rows from metaman.AccessRight using an extended column list and runs the SQL
 * through an injected StreamDBUtil. The static block copies the interface's column list and
 * appends objecttype, and both read methods select those columns.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.metaman.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBMetamanAccessRight;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBMetamanAccessRight extends com.lanmeren.trinity.db.metaman.impl.DBAccessRight implements IDBMetamanAccessRight {


    /**
     * Declaring COLUMN_NAMES here hides IDBAccessRight.COLUMN_NAMES, so unqualified uses in this
     * class get the list with objecttype as its last entry.
     */
    public static final String[] COLUMN_NAMES;
    static {
        // The ArrayList copy is needed because Arrays.asList returns a fixed-size list, whose add
        // would throw UnsupportedOperationException.
        List<String> nArrList = new ArrayList<>(Arrays.asList(IDBAccessRight.COLUMN_NAMES));
        nArrList.add("objecttype");
        COLUMN_NAMES = nArrList.toArray(new String[]{});
    }

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByPeople(Connection connection, String peopleUid) throws SQLException {
        StringBuilder sb = dbUtil.getSelectSQLBuilder("metaman.AccessRight", COLUMN_NAMES);
        // Rows are filtered by peopleuid alone, and the list from executeSELECT is returned as is.
        sb.append(" WHERE peopleuid = ? ;");
        return dbUtil.executeSELECT(connection, sb.toString(), peopleUid);
    }

    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        String sqlText = dbUtil.getSelectSQLBuilder("metaman.AccessRight", COLUMN_NAMES).toString();
        // addAll appends, so rows already in the caller's vector are kept ahead of the new ones.
        records.addAll(dbUtil.executeSELECT(con, sqlText));
    }

}
