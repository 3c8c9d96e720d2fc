/*
 * Holds string constants equal to the column labels of a JDBC DatabaseMetaData.getColumns result,
 * so callers can read column metadata rows by these keys.
 */
package com.lanmeren.trinity.lib.metaman.util;

public class Context {


	public static final String METACOLUMN_TABLE_NAME = "TABLE_NAME";
	public static final String METACOLUMN_COLUMN_NAME = "COLUMN_NAME";
	public static final String METACOLUMN_TYPE_NAME = "TYPE_NAME";
	public static final String METACOLUMN_NULLABLE = "NULLABLE";
	public static final String METACOLUMN_COLUMN_SIZE = "COLUMN_SIZE";
	public static final String METACOLUMN_DECIMAL_DIGITS = "DECIMAL_DIGITS";
	public static final String METACOLUMN_COLUMN_DEF = "COLUMN_DEF";
	public static final String METACOLUMN_REMARKS = "REMARKS";
	public static final String METACOLUMN_IS_AUTOINCREMENT = "IS_AUTOINCREMENT";
	public static final String METACOLUMN_ORDINAL_POSITION = "ORDINAL_POSITION";
	/**
	 * In JDBC metadata DATA_TYPE holds the java.sql.Types int code, while TYPE_NAME holds the
	 * database's own type name.
	 */
	public static final String METACOLUMN_DATA_TYPE = "DATA_TYPE";
	
}
