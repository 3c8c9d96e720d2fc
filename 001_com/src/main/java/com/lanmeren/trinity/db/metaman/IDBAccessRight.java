/*
 * Declares read access to metaman.AccessRight: its schema-qualified table name, its seventeen
 * column names, and a method that fills a caller-supplied vector with one map per row.
 */
package com.lanmeren.trinity.db.metaman;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBAccessRight {
    String TABLE_NAME = "metaman.AccessRight";

    String[] COLUMN_NAMES = new String[] {
            "peopleuid",
            "objectuid",
            "peopletype",
            "peoplename",
            "viewflag",
            "addflag",
            "deleteflag",
            "modifyflag",
            "publishflag",
            "grantflag",
            "importflag",
            "exportflag",
            "optflag1",
            "optflag2",
            "optflag3",
            "optflag4",
            "optflag5"
    };

    /**
     * There is no key parameter, so any filtering or ordering is left to the implementation.
     */
    void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
}
