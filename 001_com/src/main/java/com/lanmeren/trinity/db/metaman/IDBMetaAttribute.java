/*
 * Declares how rows of metaman.MetaAttribute are read. It gives the schema-qualified table name
 * and seventeen column names, ending with ExtendAttribute. It also offers one lookup that takes an
 * entity UID and fills a caller-supplied vector, one map per row.
 */
package com.lanmeren.trinity.db.metaman;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaAttribute {
    String TABLE_NAME = "metaman.MetaAttribute";

    String[] COLUMN_NAMES = new String[] {
            "EntityUuid",
            "Sequence",
            "AttributeName",
            "SecondName",
            "Description",
            "AttributeType",
            "PhysicalType",
            "Key",
            "Nullable",
            "Size",
            "DecimalDigit",
            "DefaultValue",
            "OrdinalPosition",
            "AutoIncrement",
            "Remark",
            "FixedLength",
            "ExtendAttribute"
    };

    void getRecords(
            Connection con, String entityUid, Vector<Map<String, Object>> records) throws
            SQLException;
}
