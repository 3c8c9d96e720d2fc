/*
 * Applies MySQL rules for rendering column types with their size, reading a table's DDL with SHOW
 * CREATE TABLE, deciding fixed length and giving YEAR a layout code; everything else comes from
 * the parent class.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * MetaMannageImpl jdbc MYSQL database
 * 
 */
public class JDBCMetaMySql extends JDBCMetaAbstract implements IJDBCMetadata {

	public JDBCMetaMySql() {
		super();
	}
	
	public JDBCMetaMySql(Connection con) {
		super(con);
	}

	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		// BIT with size 0 or with no size becomes TINYINT(1), while BIT with size 8 becomes
		// BIT(8).
		if ("BIT".equalsIgnoreCase(dataType)) {
			if (null != size) {
				if(size == 0){
					// mysql bit(0) is tinyint(1) in db2
					return "TINYINT(1)";
				}
				return dataType+"("+size+")";
			} else {
				// mysql bit is tinyint(1) in db2
				return "TINYINT(1)";
			}

		} else if ("TINYINT".equalsIgnoreCase(dataType)) {
			if (null != size) {
				return dataType + "(" + size + ")";
			}
		} else if("DECIMAL".equalsIgnoreCase(dataType)){
			if (null != size && null != decimalDigits) {
				// Both size and decimal digits are needed: 10,0 gives plain DECIMAL, 8,0 gives
				// DECIMAL(8), and 8,2 gives "DECIMAL(8, 2)"; a missing value, like TINYINT without
				// a size, falls through to the bare type name.
				if (size == 10 && decimalDigits == 0) {
					// mysql decimal is decimal(10,0) in db2
					return dataType;
				} else {
					if(size == 0 || decimalDigits == 0){
						return dataType+"("+size+")";
					}
					return dataType + "(" + size + ", " + decimalDigits + ")";
				}
			}
		} else if("FLOAT".equalsIgnoreCase(dataType)){
			if (null != size) {
				// Size 12 with no digits gives plain FLOAT, and any size with digits gives
				// FLOAT(p, d); other sizes without digits fall through to plain FLOAT, and DOUBLE
				// follows the same rule with 22.
				if (size == 12 && decimalDigits == null) {
					// default float precision needs no size
					return dataType;
				} else if (null != decimalDigits) {
					return dataType + "(" + size + ", " + decimalDigits + ")";
				}
			}
		} else if("DOUBLE".equalsIgnoreCase(dataType)){
			if (null != size) {
				if (size == 22 && decimalDigits == null) {
					// default double precision needs no size
					return dataType;
				} else if (null != decimalDigits) {
					return dataType + "(" + size + ", " + decimalDigits + ")";
				}
			}
		} else if("CHAR".equalsIgnoreCase(dataType) && null != size) {
			return dataType+"("+size+")";
		} else if("VARCHAR".equalsIgnoreCase(dataType) && null != size) {
			return dataType+"("+size+")";
		} else if("BINARY".equalsIgnoreCase(dataType) && null != size) {
			return dataType+"("+size+")";
		} else if("VARBINARY".equalsIgnoreCase(dataType) && null != size) {
			return dataType+"("+size+")";
		}
		return dataType;
	}


	@Override
	public String getTableDDL(String catalog, String schema, String tablename) {
		if (tablename == null) {
			return "";
		}
		try {
			// table names can't be bound as parameters, so quote the identifier
			String sql = "SHOW CREATE TABLE `" + tablename.replace("`", "``") + "`";
			// Column 2 of the single result row holds the CREATE TABLE statement; a null name, no
			// row or an SQLException each yield an empty string.
			try (Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery(sql)) {
				if (!rs.next()) {
					return "";
				}
				return rs.getString(2);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public boolean isFixedLength(String dbyType) {
		dbyType = trimDBType(dbyType);
		if ("CHAR".equalsIgnoreCase(dbyType) || "BINARY".equalsIgnoreCase(dbyType)) {
			return true;
		}
		return false;
	}
	@Override
	public String getColumnTypeInUI(String dataType) {
		// YEAR, in any letter case, gets layout code 2, the code AbstractMetaData gives integer
		// types.
		if(null!=dataType && "YEAR".equals(dataType.toUpperCase()))
		{
			return "2";
		}
		else{
			return super.getColumnTypeInUI(dataType);	
		}
	
	
	}


}
