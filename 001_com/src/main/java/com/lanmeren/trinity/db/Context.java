package com.lanmeren.trinity.db;

/**
 * Meta data definitions.
 * 
 */
public class Context {
	/* The following are metadata column name for jdbc */
	public final static String METACOLUMN_TABLE_NAME = "TABLE_NAME"; //$NON-NLS-1$
	/**
	 * These values are the column labels of JDBC getColumns results, so they must stay spelled
	 * exactly.
	 */
	public final static String METACOLUMN_COLUMN_NAME = "COLUMN_NAME"; //$NON-NLS-1$
	public final static String METACOLUMN_TYPE_NAME = "TYPE_NAME"; //$NON-NLS-1$
	/**
	 * NULLABLE holds a JDBC int code, not a boolean.
	 */
	public final static String METACOLUMN_NULLABLE = "NULLABLE"; //$NON-NLS-1$
	public final static String METACOLUMN_COLUMN_SIZE = "COLUMN_SIZE"; //$NON-NLS-1$
	public final static String METACOLUMN_DECIMAL_DIGITS = "DECIMAL_DIGITS"; //$NON-NLS-1$
	public final static String METACOLUMN_COLUMN_DEF = "COLUMN_DEF"; //$NON-NLS-1$
	public final static String METACOLUMN_REMARKS = "REMARKS"; //$NON-NLS-1$
	public final static String METACOLUMN_IS_AUTOINCREMENT = "IS_AUTOINCREMENT"; //$NON-NLS-1$
	public final static String METACOLUMN_ORDINAL_POSITION = "ORDINAL_POSITION"; //$NON-NLS-1$
	/**
	 * DATA_TYPE holds a java.sql.Types code, while TYPE_NAME holds the database's own type name.
	 */
	public final static String METACOLUMN_DATA_TYPE = "DATA_TYPE"; //$NON-NLS-1$
	public final static String METACOLUMN_CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH"; //$NON-NLS-1$
}
