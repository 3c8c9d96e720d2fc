/*
 * Applies DB2 rules for rendering column types and deciding fixed length, on top of the shared
 * JDBC metadata behaviour.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import java.sql.Connection;

public class JDBCMetaDB2 extends JDBCMetaAbstract implements IJDBCMetadata {

	public JDBCMetaDB2() {
		super();
	}
	
	public JDBCMetaDB2(Connection con) {
		super(con);
	}

	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		// Character, graphic, LOB and binary types get their size appended when one is given, so
		// VARCHAR with 50 gives VARCHAR(50); any other type, or a null size, returns dataType
		// unchanged.
		if("CHARACTER".equalsIgnoreCase(dataType)  && null != size){
			return dataType+"("+size+")";

		} else if("VARCHAR".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("CLOB".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("GRAPHIC".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("VARGRAPHIC".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("DBCLOB".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("BINARY".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("VARBINARY".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} else if("BLOB".equalsIgnoreCase(dataType) && null != size){
			return dataType+"("+size+")";

		} 
		return dataType;
	}
	
	@Override
	public boolean isFixedLength(String dbyType) {
		// The type is passed through trimDBType before the case-insensitive comparison; only
		// CHARACTER, BINARY and GRAPHIC count as fixed length.
		dbyType = trimDBType(dbyType);
		if("CHARACTER".equalsIgnoreCase(dbyType) 
			|| "BINARY".equalsIgnoreCase(dbyType)
			|| "GRAPHIC".equalsIgnoreCase(dbyType)) {
			return true;
		}
		return false;
	}

}
