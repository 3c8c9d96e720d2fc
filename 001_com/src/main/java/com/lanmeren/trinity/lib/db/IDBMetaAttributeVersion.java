/*
 * Versioned counterpart of IDBMetaAttribute on metaman.metaattributeversion, with the same three
 * methods plus a lookup by entity uid and version.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * MetaAttributeVersion table interface.
 */
public interface IDBMetaAttributeVersion {

    public static final String TABLE_NAME = "metaman.metaattributeversion";
    /**
     * Matches IDBMetaAttribute.COLUMN_NAMES except that version is inserted at index 1 and
     * FixedLength is absent, so both arrays hold 17 names.
     */
    public static final String[] COLUMN_NAMES = {
            "EntityUuid", "version", "Sequence", "AttributeName", "SecondName", "Description", "AttributeType", "PhysicalType", "Key", "Nullable", "Size", "DecimalDigit", "DefaultValue", "OrdinalPosition", "AutoIncrement", "Remark", "ExtendAttribute"
    };

    public int insert(Connection con, Map<String, Object> map) throws SQLException;

    public int deleteByME(Connection con, String metaEntityUid) throws SQLException;

    public void getRecords(Connection con, String metaEntityUid, Vector<Map<String, Object>> vecRecords) throws SQLException;

    public void getRecordsByEntityUidAndVersion(Connection con, String entityUid, Integer version, Vector<Map<String, Object>> vector) throws SQLException;

}
