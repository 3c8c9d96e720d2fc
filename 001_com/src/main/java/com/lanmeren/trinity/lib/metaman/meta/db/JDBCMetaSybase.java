/*
 * Maps Sybase type names to declaration text and names the fixed-length types, using the
 * connection and trimDBType from JDBCMetaAbstract.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import java.sql.Connection;

public class JDBCMetaSybase extends JDBCMetaAbstract {

	
	public JDBCMetaSybase() {
		super();
	}
	
	public JDBCMetaSybase(Connection con) {
		super(con);
	}
	
	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		// The first matching name wins. A listed type with a null size or scale comes back as its
		// bare name. For example, numeric (10, 2) gives "numeric(10, 2)" and varchar 30 gives
		// "varchar(30)".
		if ("numeric".equalsIgnoreCase(dataType) && size!= null && decimalDigits!= null) return dataType + "(" + size + ", " + decimalDigits + ")";
		if ("decimal".equalsIgnoreCase(dataType) && size!= null && decimalDigits!= null) return dataType + "(" + size + ", " + decimalDigits + ")";
		
		if ("float".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		if ("binary".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		if ("varbinary".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		
		if ("char".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		if ("character".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		if ("character varying".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		if ("varchar".equalsIgnoreCase(dataType) && size!= null) return dataType + "(" + size + ")";
		
		return dataType;
	}
	
	@Override 
	public boolean isFixedLength(String dbyType) {
		// After trimDBType, only char, character and binary are treated as fixed length.
		dbyType = trimDBType(dbyType);
		if ("char".equalsIgnoreCase(dbyType)) return true;
		if ("character".equalsIgnoreCase(dbyType)) return true;
		if ("binary".equalsIgnoreCase(dbyType)) return true;
		
		return false;
	}
	
}
