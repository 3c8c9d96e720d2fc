/*
 * Holds only constants: the key names for metadata context entries. Their values match the column
 * labels of the result set from JDBC DatabaseMetaData.getColumns, so a value read from that result
 * set under a label can be filed under the same string.
 */
package com.lanmeren.md;

public abstract class MetadataContext {
	
	// context key name	
	public static final String METADATA_CONTEXT_TABLE_NAME = "TABLE_NAME";
	public static final String METADATA_CONTEXT_COLUMN_NAME = "COLUMN_NAME";
	public static final String METADATA_CONTEXT_TYPE_NAME = "TYPE_NAME";
	public static final String METADATA_CONTEXT_NULLABLE = "NULLABLE";
	public static final String METADATA_CONTEXT_COLUMN_SIZE = "COLUMN_SIZE";
	public static final String METADATA_CONTEXT_DECIMAL_DIGITS = "DECIMAL_DIGITS";
	public static final String METADATA_CONTEXT_COLUMN_DEF = "COLUMN_DEF";
	public static final String METADATA_CONTEXT_REMARKS = "REMARKS";
	public static final String METADATA_CONTEXT_IS_AUTOINCREMENT = "IS_AUTOINCREMENT";
	public static final String METADATA_CONTEXT_ORDINAL_POSITION = "ORDINAL_POSITION";
	/**
	 * In the JDBC column set, DATA_TYPE carries the numeric java.sql.Types code, while TYPE_NAME
	 * carries the source's own type name.
	 */
	public static final String METADATA_CONTEXT_DATA_TYPE = "DATA_TYPE";
	public static final String METADATA_CONTEXT_CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
}
