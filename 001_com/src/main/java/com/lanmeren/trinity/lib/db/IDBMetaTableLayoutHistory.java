/*
 * History counterpart of IDBMetaTableLayout on the MetaTableLayoutHistory table, with the same
 * method set and a Version column at index 1 of both column arrays.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * MetaTableLayoutHistory table interface.
 */
public interface IDBMetaTableLayoutHistory {

    public static final String TABLE_NAME = "MetaTableLayoutHistory";
    public static final String[] COLUMN_NAMES = {
        "MetaTableUID", "Version", "LayoutName", "Description"
        , "LayoutSeq", "LayoutType", "DBType", "KeyCol", "MinLength", "MaxLength", "Nullable"
        , "XMLData"};

    /**
     * COLUMN_NAMES plus Scale and FixedLength, 14 names against 12, matching the columns that
     * checkScaleExisting and checkFixedLengthExisting are named for.
     */
    public static final String[] COLUMN_NAMES_EX = {
        "MetaTableUID", "Version", "LayoutName", "Description"
        , "LayoutSeq", "LayoutType", "DBType", "KeyCol", "MinLength", "MaxLength", "Nullable"
        , "XMLData", "Scale", "FixedLength"};

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    /**
     * Takes only the table uid and no Version, so its arguments cover every version of that table.
     */
    public int deleteByTableUid(Connection con, String metaTableUid) throws SQLException;

    public void getRecords(Connection con, String metaTableUid, Vector<Map<String, Object>> vec) throws SQLException;

    public void getRecordsByNames(Connection con, String metaTableUid, List<String> names, Vector<Map<String, Object>> vec) throws SQLException;

    public boolean checkScaleExisting(Connection con) throws SQLException;

    public boolean checkFixedLengthExisting(Connection con) throws SQLException;

}
