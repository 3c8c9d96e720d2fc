package com.lanmeren.trinity.lib.metaman;

import java.util.List;
import java.util.Map;

/**
 * Metadata queries against one source, addressed by catalog, schema and table name.
 */
public interface IMetaData {

	/**
	 * 
	 * @return registered database list
	 */
	public abstract List<String> getMetaDatabases();

	/**
	 * 
	 * @param catalog
	 * @return registered schema list
	 */
	public abstract List<String> getMetaSchemas(String catalog);

	/**
	 * 
	 * @return meta table list
	 */
	public abstract List<Map<String, String>> getMetaTables(String catalog, String scheme);
	
	/**
	 * 
	 * @return meta table list which table name is tableNamePattern
	 */
	public abstract List<Map<String, String>> getMetaTables(String catalog, String scheme, String tableNamePattern);
	
	/**
	 * 
	 * @return meta view list
	 */
	public abstract List<Map<String, String>> getMetaViews(String catalog, String scheme);

	/**
	 * 
	 * @return meta view list
	 */
	public abstract List<Map<String, String>> getMetaViews(String catalog, String scheme, String viewNamePattern);
	
	/**
	 * 
	 * @return meta alias list
	 */
	public abstract List<Map<String, String>> getMetaAliases(String catalog, String scheme);

	/**
	 * 
	 * @return meta alias list
	 */
	public abstract List<Map<String, String>> getMetaAliases(String catalog, String scheme, String aliasNamePattern);
	
	/**
	 * 
	 * @return meta synonym list
	 */
	public abstract List<Map<String, String>> getMetaSynonyms(String catalog, String scheme);

	/**
	 * 
	 * @return meta synonym list
	 */
	public abstract List<Map<String, String>> getMetaSynonyms(String catalog, String scheme, String synonymNamePattern);	
	/**
	 * 
	 * @return primary key list
	 */
	public abstract List<String> getPrimaryKeys(String catalog, String scheme, String tableName);

	
	
	
	/**
	 * 
	 * @return table type list
	 */
	public abstract List<String> getMetaTableTypes();
		
	
	/**
	 * 
	 * @param catalog
	 * @param scheme
	 * @param tableName
	 * @return meta column List
	 */
	public abstract List<Map<String, Object>> getMetaColumns(String catalog, String scheme, String tableName);
		
	
	
	/**
	 * 
	 * @param catalog
	 * @param scheme
	 * @param tableName
	 * @return meta column name list
	 */
	public abstract List<String> getMetaColumnNameList(String catalog, String scheme, String tableName);
	
	
	/**
	 * 
	 * @param catalog
	 * @param scheme
	 * @param tableName
	 * @param isQuoted 
	 * @param limit
	 * @param selectOrdinal
	 * @param selectOrder
	 * @return the select sql for the table
	 */
	public abstract String getSelectSQL(String catalog, String scheme, String tableName, Boolean isQuoted, Integer limit, Boolean selectOrdinal, Boolean selectOrder);
	
	
	/**
	 * 
	 * @param catalog
	 * @param scheme
	 * @param tableName
	 * @return full table name to be used in SQL
	 */
	public abstract String getFullTableName(String catalog, String scheme, String tableName);
	
	
	/**
	 * 
	 * @return whether catalog is supported
	 */
	public abstract boolean supportCatalog();

	/**
	 * 
	 * @return whether schema is supported
	 */
	public abstract boolean supportSchema();
	
	
	
	
	/**
	 * Maps a reported column type to DDL text. colSize and decimalDigits may be null, and the
	 * implementations shown accept null for both.
	 */
	public abstract String getColumnTypeInDB(String colType, Integer colSize, Integer decimalDigits);
	
	
	/**
	 * Returns a layout code as a string. The shared implementation returns "" for a null type.
	 */
	public abstract String getColumnTypeInUI(String colType);
	
	
	/**
	 * 
	 * @param catalog
	 * @param scheme
	 * @param tableName
	 * @return DDL String for creating the table
	 */
	public abstract String getTableDDL(String catalog, String scheme, String tableName);
	

	
	/**
	 * True for fixed-width types. The implementations shown pass colType through trimDBType and
	 * then compare it ignoring case.
	 */
	public abstract boolean isFixedLength(String colType);
	
	
	
	public abstract void getMetadataInfo() ;



}
