/*
 * Adapts JDBCMetaAbstract to MySQL: it builds column type text for DDL, fetches a table's CREATE
 * statement, maps YEAR for the UI and reports CHAR and BINARY as fixed length.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCMetaMySql extends JDBCMetaAbstract implements IJDBCMetadata {
	
	public JDBCMetaMySql(){}
	
	public JDBCMetaMySql(Connection con){
		super(con);
	}

	/**
	 * Matching ignores case; a type not handled below, or a case missing its size or digits, falls
	 * through to plain dataType.
	 */
	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		if ("BIT".equalsIgnoreCase(dataType)) {
			if(size != null){
				return dataType + "(" + size + ")";
			}else{
				// BIT without a size becomes tinyint(1) instead of bare BIT.
				return "tinyint(1)";
			}
		} else if ("TINYINT".equalsIgnoreCase(dataType)) {
			if(size != null){
				return dataType + "(" + size + ")";
			}
		} else if ("DECIMAL".equalsIgnoreCase(dataType)) {
			// Both values are needed: (DECIMAL, 10, 0) gives DECIMAL, (DECIMAL, 12, 0) gives
			// DECIMAL(12), and (DECIMAL, 8, 2) gives DECIMAL(8, 2).
			if(size != null && decimalDigits != null){
				if(size.intValue()==10 && decimalDigits.intValue()==0){
					return dataType;
				}else if(size.intValue()==0||decimalDigits.intValue()==0){
					return dataType + "(" + size + ")";
				}else{
					return dataType + "(" + size + ", " + decimalDigits + ")";
				}
			}
		} else if ("FLOAT".equalsIgnoreCase(dataType)) {
			if (size != null) {
				// Size 12 without digits prints bare FLOAT; any other size without digits also
				// reaches the bare return below.
				if (size.intValue()==12&&decimalDigits==null) {
					return dataType;
				} else if(decimalDigits!=null){
					return dataType + "(" + size + ", " + decimalDigits + ")";
				}
			} 
		} else if ("DOUBLE".equalsIgnoreCase(dataType)) {
			if (size != null) {
				// Same rule as FLOAT, with 22 as the bare size.
				if (size.intValue()==22&&decimalDigits==null) {
					return dataType;
				} else if(decimalDigits!=null){
					return dataType + "(" + size + ", " + decimalDigits + ")";
				}
			} 
		} else if ("CHAR".equalsIgnoreCase(dataType)) {
			if(size != null){
				return dataType + "(" + size + ")";
			}
		} else if ("VARCHAR".equalsIgnoreCase(dataType)) {
			if(size != null){
				return dataType + "(" + size + ")";
			}
		} else if ("BINARY".equalsIgnoreCase(dataType)) {
			if(size != null){
				return dataType + "(" + size + ")";
			}
		} else if ("VARBINARY".equalsIgnoreCase(dataType)) {
			if(size != null){
				return dataType + "(" + size + ")";
			}
		}
		return dataType;
	}
	
	
	
	@Override
	public String getTableDDL(String catalog, String schema, String tableName) {
		try {
			// Only tableName is used, and catalog and schema are ignored. The second result column
			// holds the CREATE TABLE text; no row or an SQLException yields an empty string.
			String sql = "SHOW CREATE TABLE " + quoteIdentifier(tableName) + ";";
			try (PreparedStatement ps = conn.prepareStatement(sql);
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getString(2);
				} else {
					return "";
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Wraps the name in backticks and doubles any backticks inside, so a`b becomes `a``b`; a null
	 * name becomes `null`.
	 */
	private static String quoteIdentifier(String name) {
		String value = String.valueOf(name);
		return "`" + value.replace("`", "``") + "`";
	}
	
	/**
	 * Get the type of the dbType is fixed length or not.
	 * 
	 * @param dbType
	 * @return boolean
	 */
	@Override
	public boolean isFixedLength(String dbType){
		dbType = trimDBType(dbType);
		if("CHAR".equalsIgnoreCase(dbType)||"BINARY".equalsIgnoreCase(dbType)){
			return true;
		}
		return false;
		
	}
	
	@Override
	public String getColumnTypeInUI(String dataType){
		// YEAR in any case maps to "2"; every other type uses the inherited mapping.
		if (null != dataType && "YEAR".equals(dataType.toUpperCase())) {
			return "2";
		}
		return super.getColumnTypeInUI(dataType);
	}
}
