/*
 * Turns column types into DB2 DDL text and reports which DB2 types are fixed length; all other
 * metadata work comes from JDBCMetaAbstract.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;

public class JDBCMetaDB2 extends JDBCMetaAbstract implements IJDBCMetadata {
	public JDBCMetaDB2(){}
	
	public JDBCMetaDB2(Connection con){
		super(con);
	}
	
	/**
	 * Matching ignores case but keeps the caller's spelling: the nine listed character, graphic,
	 * binary and LOB types get (size) when size is given, so ("varchar", 40, null) gives
	 * varchar(40). Any other type, or a null size, returns dataType unchanged, and decimalDigits
	 * is never read.
	 */
	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		if ("CHARACTER".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("VARCHAR".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("CLOB".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("GRAPHIC".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("VARGRAPHIC".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("DBCLOB".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("BINARY".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("VARBINARY".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		} else if ("BLOB".equalsIgnoreCase(dataType)) {
			if(size!=null){
				return dataType + "(" + size + ")";
			}
		}
		return dataType;
	}
	
	
	/**
	 * Get the type of the dbType is fixed length or not.
	 * 
	 * @param dbType
	 * @return boolean
	 */
	@Override
	public boolean isFixedLength(String dbType){
		// Only CHARACTER, BINARY and GRAPHIC count as fixed length, compared after trimDBType.
		dbType = trimDBType(dbType);
		if("CHARACTER".equalsIgnoreCase(dbType)||"BINARY".equalsIgnoreCase(dbType)||"GRAPHIC".equalsIgnoreCase(dbType)){
			return true;
		}
		return false;
	}
}
