package com.lanmeren.trinity.db;

import java.util.List;
import java.util.Map;

/**
 * Database metadata access that each database implementation provides. The database and schema
 * arguments name the catalog and schema to read, and supportCatalog and supportSchema report
 * whether each one applies. getColumnTypeInDB turns a type plus optional size and decimal digits
 * into column type text. getColumnTypeInUI maps the other way. isFixedLength reports whether a
 * type name has a fixed length.
 */
public interface IMetaData {
	/**
	 * Get metadata of database
	 */
	public void getMetadataInfo();

	/**
	 * Get metadata of databases
	 * 
	 * @return The list of database
	 */
	public List<String> getMetaDatabases();

	/**
	 * Get metadata of schema
	 * 
	 * @return The list of schema
	 */
	public List<String> getMetaSchemas(String database);

	/**
	 * Get metadata of real tables
	 */
	List<Map<String, String>> getMetaTables(String database, String schema);

	/**
	 * Get metadata of real table
	 */
	List<Map<String, String>> getMetaTables(String database, String schema, String tableName);

	/**
	 * Get metadata of views
	 */
	List<Map<String, String>> getMetaViews(String database, String schema);

	/**
	 * Get metadata of view
	 */
	List<Map<String, String>> getMetaViews(String database, String schema, String viewName);

	/**
	 * Get metadata of aliases
	 */
	List<Map<String, String>> getMetaAliases(String database, String schema);

	/**
	 * Get metadata of alias
	 */
	List<Map<String, String>> getMetaAliases(String database,String schema, String aliasName);
	
	/**
	 * Get metadata of synonyms
	 */
	List<Map<String, String>> getMetaSynonyms(String database, String schema);

	/**
	 * Get metadata of synonym
	 */
	List<Map<String, String>> getMetaSynonyms(String database, String schema, String synonymName);
	
	/**
	 * Get primary keys
	 */
	List<String> getPrimaryKeys(String database,String schema, String tableName);

	/**
	 * Get meta table types
	 * 
	 * @return list of table type
	 */
	List<String> getMetaTableTypes();

	/**
	 * Get metadata of columns
	 */
	List<Map<String, Object>> getMetaColumns(String database,String schema, String tableName);

	/**
	 * Get simple metadata of columns
	 * 
	 * @return List<String> The list of column name
	 */
	List<String> getMetaColumnNameList(String database,String schema, String tableName);

	/**
	 * Construct the select sql string
	 */
	public String getSelectSQL(String database, String schema, String tableName, Boolean hasColumnList, Integer rows,
			Boolean hasLimit, Boolean hasSchema);

	/**
	 * Get the full table name
	 */
	String getFullTableName(String database, String schema, String tableName);

	/**
	 * Indicates whether real catalog is supported
	 * 
	 * @return boolean
	 */
	boolean supportCatalog();

	/**
	 * Indicates whether real schema is supported
	 * 
	 * @return boolean
	 */
	boolean supportSchema();

	/**
	 * mapping of data base type from TRINITY UI to data base
	 */
	String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits);

	/**
	 * mapping of data base type from data base to TRINITY UI
	 */
	String getColumnTypeInUI(String dataType);

	/**
	 * Get SQL DDL syntax of the table
	 */
	String getTableDDL(String catalog, String schema, String tableName);
	
	/**
	 * generate ERD diagram by meta data 
	 */
	Map<String,Map<String,String>> getMetaDiagram();
	
	/**
	 * Get the type of the dbType is fixed length or not.
	 * 
	 * @param dbType
	 * @return boolean
	 */
	boolean isFixedLength(String dbType);
	
}
