/*
 * Declares a single unfiltered read: getRecords takes only a Connection and returns rows through
 * the caller's Vector, while COLUMN_NAMES lists the four columns of TransformRule.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTransformRule {
    public static final String TABLE_NAME = "TransformRule";
    public static final String[] COLUMN_NAMES = {"Rule", "NeedArgument", "ArgTemplate", "RuleDescription"};
    
    public void getRecords(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;
}
