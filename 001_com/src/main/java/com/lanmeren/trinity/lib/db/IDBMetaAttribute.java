/*
 * Inserts, deletes and reads rows of the MetaAttribute table, which is qualified with the metaman
 * schema; the delete and the read both select by one entity uid, and the read fills a
 * caller-supplied vector with one map per row.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * MetaAttribute Entity table interface.
 */
public interface IDBMetaAttribute {

    public static final String TABLE_NAME = "metaman.MetaAttribute";
    /**
     * Interface constants are shared by every user, so callers must not write into this array.
     */
    public static final String[] COLUMN_NAMES = {
            "EntityUuid", "Sequence", "AttributeName", "SecondName", "Description", "AttributeType", "PhysicalType", "Key", "Nullable", "Size", "DecimalDigit", "DefaultValue", "OrdinalPosition", "AutoIncrement", "Remark", "FixedLength", "ExtendAttribute"
    };

    public int insert(Connection con, Map<String, Object> map) throws SQLException;

    public int deleteByME(Connection con, String metaEntityUid) throws SQLException;

    public void getRecords(Connection con, String metaEntityUid, Vector<Map<String, Object>> vecRecords) throws SQLException;

}
