/*
 * Only a delete by uid is offered on the metatabletxdate table, whose COLUMN_NAMES lists two
 * columns.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBMetaTableTxdate {

    public static final String TABLE_NAME = "metatabletxdate";
    public static final String[] COLUMN_NAMES = {
            "metatableuid", "txdate"
    };

    public int delete(Connection con, String uid) throws SQLException;
}
