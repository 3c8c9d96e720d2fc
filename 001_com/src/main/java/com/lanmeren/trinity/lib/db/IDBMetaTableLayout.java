/*
 * Works on the MetaTableLayout table, whose rows are addressed by MetaTableUID: insert, delete of
 * all rows for one table, and reads of all rows or only the named ones into a caller vector.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * MetaTableLayout table interface.
 */
public interface IDBMetaTableLayout {

    public static final String TABLE_NAME = "MetaTableLayout";
    public static final String[] COLUMN_NAMES = {
        "MetaTableUID", "LayoutName", "Description"
        , "LayoutSeq", "LayoutType", "DBType", "KeyCol", "MinLength", "MaxLength", "Nullable"
        , "XMLData"};

    /**
     * COLUMN_NAMES with Scale and FixedLength appended, 13 names against 11; the two check methods
     * below are named after exactly these extra columns.
     */
    public static final String[] COLUMN_NAMES_EX = {
        "MetaTableUID", "LayoutName", "Description"
        , "LayoutSeq", "LayoutType", "DBType", "KeyCol", "MinLength", "MaxLength", "Nullable"
        , "XMLData", "Scale", "FixedLength"};

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    public int deleteByTableUid(Connection con, String tableUid) throws SQLException;

    public void getRecords(Connection con, String tableUid, Vector<Map<String, Object>> vec) throws SQLException;

    public void getRecordsByNames(Connection con, String tableUid, List<String> names, Vector<Map<String, Object>> vec) throws SQLException;

    public boolean checkScaleExisting(Connection con) throws SQLException;

    public boolean checkFixedLengthExisting(Connection con) throws SQLException;

}
