/*
 * Declares read access to help text for transform rules, stored per rule and language code, on a
 * Connection the caller supplies.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Transform rule help DB interface
 */
public interface IDBTransformRuleHelp {
    public static final String TABLE_NAME = "help.transformrulehelp";
    public static final String[] COLUMN_NAMES =
            {"rule", "langcode", "needargument", "argtemplate", "ruledescription"};

    public List<Map<String, Object>> getAll(Connection connection) throws SQLException;

    /**
     * Filters by language code, while getAll returns the rows for every language.
     */
    public List<Map<String, Object>> getByLangcode(Connection connection, String langcode) throws SQLException;
}
