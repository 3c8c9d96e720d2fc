package com.lanmeren.trinity.lib.metadata;

/**
 * Column labels and table type filters used with the JDBC DatabaseMetaData getTables and
 * getColumns result sets.
 */
public class MetaDataKeyWord {
	
	// database meta data table type
	public static final String[] DB_TABLE_TYPES = {"TABLE"};
	public static final String[] DB_VIEW_TYPES = {"VIEW"};
	/**
	 * Type filter passed to getTables for every dbtype except Hive2.
	 */
	public static final String[] DB_MIXED_TYPES = {"TABLE", "VIEW", "ALIAS", "SYNONYM"};
	
	// database meta data table columns in ResultSet with getTables() method
	public static final String METADATA_TABLE_NAME = "TABLE_NAME";
	public static final String METADATA_TABLE_TYPE = "TABLE_TYPE";
	public static final String METADATA_TABLE_CAT = "TABLE_CAT";
	public static final String METADATA_TABLE_SCHEM = "TABLE_SCHEM";

	// database meta data table columns in ResultSet with getColumns() method
	public static final String METADATA_COLUMN_NAME = "COLUMN_NAME";
	public static final String METADATA_COLUMN_TYPE_NAME = "TYPE_NAME";
	public static final String METADATA_COLUMN_ORDINAL_POSITION = "ORDINAL_POSITION";
	/**
	 * COLUMN_SIZE and DECIMAL_DIGITS are columns 7 and 9 of getColumns, which DatabaseHandler
	 * reads by index.
	 */
	public static final String METADATA_COLUMN_SIZE = "COLUMN_SIZE";
	public static final String METADATA_COLUMN_DECIMAL_DIGITS = "DECIMAL_DIGITS";
	public static final String METADATA_COLUMN_DATA_TYPE = "DATA_TYPE";
	public static final String METADATA_COLUMN_VIEW_NAME = "VIEW_NAME";
	public static final String METADATA_COLUMN_NULLABLE = "NULLABLE";
	public static final String METADATA_COLUMN_REMARK = "REMARKS";
}
