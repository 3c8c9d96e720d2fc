/*
 * Supplies Teradata-specific answers to the IJDBCMetadata queries, working through the Connection
 * held by JDBCMetaAbstract. Schema lists and primary keys come from DatabaseMetaData. Column
 * details and column names come from the ResultSetMetaData of a prepared SELECT that is never
 * executed, usually wrapped in LOCKING ... FOR ACCESS. getSelectSQL uses the same probe to build a
 * query that names its columns, and getColumnTypeInDB turns a type name plus size back into a DDL
 * type string. Each method that returns a list gives null when conn is null and, except
 * getMetaColumnNameList, after a SQLException.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the place where metadata are implemented for Teradata database.
 */
public class JDBCMetaTeradata extends JDBCMetaAbstract implements IJDBCMetadata {

	public JDBCMetaTeradata() {		
	}
	
	public JDBCMetaTeradata(Connection con) {
		super(con);
	}
	
	/* (non-Javadoc)
	 * @see IJDBCMetadata#getMetaDatabases()
	 */
	@Override
	public List<String> getMetaDatabases() {
		
		if (conn==null)
			return null;

		List<String> list = new ArrayList<String>();
		String sname = null;
		String cname = null;
		DatabaseMetaData dmeta;
		ResultSet rs = null;
		
		try {
			// Get all database names
			dmeta = conn.getMetaData();
			// Each getSchemas row has the schema name in column 1 and its catalog in column 2.
			// Only the schema goes into the list; the catalog is just printed.
			rs = dmeta.getSchemas();
			
			while (rs.next()) {
				sname = rs.getString(1);
				cname = rs.getString(2);
				System.out.println("Catalog=" + cname + ", Schema=" + sname);
				list.add(sname);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing in finally releases the ResultSet on both the success and error paths. A
			// failure while closing is ignored, so it cannot replace the result already chosen.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
		}
		
		return list;
	}

	/* (non-Javadoc)
	 * @see IJDBCMetadata#getMetaSchemas(java.lang.String)
	 */
	@Override
	public List<String> getMetaSchemas(String dbname) {
		
		if (conn==null)
			return null;

		List<String> list = new ArrayList<String>();
		String sname = null;
		DatabaseMetaData dmeta;
		ResultSet rs = null;
		
		try {
			// Get all schema names
			dmeta = conn.getMetaData();
			// dbname is not used, so this returns the same schema names as getMetaDatabases, taken
			// from column 1 of getSchemas.
			rs = dmeta.getSchemas();
			
			while (rs.next()) {
				sname = rs.getString(1);
				
				list.add(sname);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
		}
		
		return list;
	}

	/* (non-Javadoc)
	 * @see IJDBCMetadata#getMetaColumns(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getMetaColumns(String dbname, String schname, String tablename) {
		
		if (conn==null)
			return null;

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		PreparedStatement pstmt = null;
		
		try {
			
			// The table is qualified by dbname when that is non-empty, else by schname, else left
			// bare. For example, dbname "sales" and tablename "orders" give sales,
			// catalogSeparator and orders in both the LOCKING and FROM parts.
			if (dbname!=null && !dbname.isEmpty()) {
				pstmt = conn.prepareStatement("LOCKING TABLE " + dbname + catalogSeparator + tablename + " FOR ACCESS SELECT * FROM " + dbname + catalogSeparator + tablename);
			} else if (schname!=null && !schname.isEmpty()) {
				pstmt = conn.prepareStatement("LOCKING TABLE " + schname + catalogSeparator + tablename + " FOR ACCESS SELECT * FROM " + schname + catalogSeparator + tablename);
			} else {
				pstmt = conn.prepareStatement("LOCKING TABLE " + tablename + " FOR ACCESS SELECT * FROM " + tablename);
			}
			
			// The statement is only prepared, and its column descriptions are read from the
			// prepared statement itself, so no rows are fetched.
			ResultSetMetaData rsmeta = pstmt.getMetaData();
			
			for (int n=1; n<=rsmeta.getColumnCount(); n++) {
				
				String tabname = rsmeta.getTableName(n);
				String colname = rsmeta.getColumnName(n);
				String typename = rsmeta.getColumnTypeName(n);
				Integer nullable = rsmeta.isNullable(n);
				Boolean autoIncrement = rsmeta.isAutoIncrement(n);
				Integer columnSize = rsmeta.getColumnDisplaySize(n);
				Integer precision = rsmeta.getPrecision(n);
				Integer scale = rsmeta.getScale(n);
				
				// A nonzero precision replaces the display size, so a DECIMAL(10,2) column reports
				// COLUMN_SIZE 10 rather than its display width. A precision of 0 keeps the display
				// size.
				if (precision!=0)
					columnSize = precision; 
				
				Map<String, Object> m = new HashMap<>();
				
				// Keys follow the column labels of DatabaseMetaData.getColumns. ORDINAL_POSITION
				// is the 1-based index n. COLUMN_DEF and REMARKS are always empty strings because
				// result-set metadata carries neither.
				m.put("TABLE_NAME", tabname);
				m.put("ORDINAL_POSITION", n);
				m.put("COLUMN_NAME", colname);
				m.put("TYPE_NAME", typename);
				m.put("NULLABLE", nullable);
				m.put("COLUMN_SIZE", columnSize);
				m.put("DECIMAL_DIGITS", scale);
				m.put("COLUMN_DEF", "");
				m.put("IS_AUTOINCREMENT", (autoIncrement ? "YES" : "NO"));
				m.put("REMARKS", "");
				
				list.add(m);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
			}
		}
		
		return list;
	}

	/* (non-Javadoc)
	 * @see JDBCMetaAbstract#getMetaColumnNameList(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getMetaColumnNameList(String dbname, String schname, String tablename) {
		
		if (conn==null)
			return null;
		
		List<String> list = new ArrayList<>();
		// The name is always qualified with dbname and schname is ignored. The probe is a plain
		// select with no locking clause.
		String sql = "select * from " + dbname + catalogSeparator + tablename;
		PreparedStatement pstmt = null;
		
		try {
			pstmt = conn.prepareStatement(sql);
			ResultSetMetaData rsmeta = pstmt.getMetaData();
			
			for (int n=1; n<=rsmeta.getColumnCount(); n++) {
				list.add(rsmeta.getColumnName(n));
			}
		} catch (SQLException e) {
			// Unlike the other lookups, a SQLException is only printed. The list gathered so far,
			// possibly empty, is returned instead of null.
			e.printStackTrace();
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
			}
		}
		
		return list;
	}
	
	/* (non-Javadoc)
	 * @see IJDBCMetadata#getPrimaryKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getPrimaryKeys(String catalog, String schema, String tablename) {
		
		if (conn==null)
			return null;
		
		List<String> list = new ArrayList<String>();
		DatabaseMetaData dmeta;
		ResultSet rs = null;
		
		try {
			dmeta = conn.getMetaData();
			
			// A qualifier the driver does not support in table definitions is passed as an empty
			// string, which JDBC treats as matching tables without that qualifier. When both are
			// supported, catalog and schema are passed through as given.
			if ((dmeta.supportsCatalogsInTableDefinitions()) && (dmeta.supportsSchemasInTableDefinitions()))
				rs = dmeta.getPrimaryKeys(catalog, schema, tablename);
			else if ((dmeta.supportsCatalogsInTableDefinitions()) && (!dmeta.supportsSchemasInTableDefinitions()))
				rs = dmeta.getPrimaryKeys(catalog, "", tablename);
			else if ((!dmeta.supportsCatalogsInTableDefinitions()) && (dmeta.supportsSchemasInTableDefinitions()))
				rs = dmeta.getPrimaryKeys("", schema, tablename);
			
			while (rs.next()) {
				String colname = rs.getString("COLUMN_NAME");
				
				// Rows with a null COLUMN_NAME are skipped, so the list holds only real column
				// names, in the order the driver returns them.
				if (colname == null)
					continue;
				
				list.add(colname);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
		}
		
		return list;
	}
	
	/* (non-Javadoc)
	 * @see IJDBCMetadata#getSelectSQL(java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.Integer, java.lang.Boolean, java.lang.Boolean)
	 */
	@Override
	public String getSelectSQL(String catalog, String schema, String tablename, Boolean accesslock, Integer limit, Boolean quote, Boolean blob) {
		StringBuffer sbuf = new StringBuffer();
		// The column probe always uses the schema-qualified name under an access lock, whatever
		// accesslock says. catalog is not used anywhere in this method.
		String sql = "LOCKING TABLE " + schema + catalogSeparator + tablename + " FOR ACCESS SELECT * FROM " + schema + catalogSeparator + tablename;
		
		// accesslock only decides whether the returned text carries the LOCKING prefix.
		if (accesslock!=null && accesslock) {
			sbuf.append("LOCKING TABLE ")
				.append(schema).append(catalogSeparator).append(tablename)
				.append(" FOR ACCESS ");
		}
		
		sbuf.append("SELECT ");
		// mark records the length just after "SELECT ". A failed probe can then cut off any partly
		// written column list.
		int mark = sbuf.length();
		
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			ResultSetMetaData rsmeta = pstmt.getMetaData();
			boolean bflag = false;
				
			
			for (int n=1; n<=rsmeta.getColumnCount(); n++) {
				int dtype = rsmeta.getColumnType(n);
				// Skip BLOB/CLOB columns unless they are requested
				if ((blob==null || !blob) && (dtype==Types.BLOB || dtype==Types.CLOB)) {
					continue;
				}
				// bflag turns on after the first written column, so commas go only between names.
				// A skipped LOB column never adds a comma.
				if (bflag)
					sbuf.append(",");
				// With quote true, each column name is wrapped in double quotes.
				if (quote!=null && quote)
					sbuf.append('"');
				sbuf.append(rsmeta.getColumnName(n));
				if (quote!=null && quote)
					sbuf.append('"');
				bflag = true;
			}
			sbuf.append(" FROM ")
				.append(schema).append(catalogSeparator).append(tablename);
			
		} catch (SQLException e) {
			e.printStackTrace();
			// On failure the text is cut back to mark and * is used instead. The query still
			// selects every column, LOB columns included.
			sbuf.setLength(mark);
			sbuf.append("* FROM ")
				.append(schema).append(catalogSeparator).append(tablename);
		}
		
		// limit becomes a Teradata SAMPLE clause. Take columns A, B (a CLOB) and C, with quote and
		// accesslock true, blob false and limit 10. The result is LOCKING TABLE s<sep>t FOR ACCESS
		// SELECT "A","C" FROM s<sep>t SAMPLE 10, where sep is catalogSeparator.
		if (limit!=null) {
			sbuf.append(" SAMPLE ")
				.append(limit)
				;
		}
		
		return sbuf.toString();
	}
	
	/* (non-Javadoc)
	 * @see IJDBCMetadata#getColumnTypeInDB(java.lang.String, java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		
		// Types that need a length or precision get size, and decimalDigits where listed,
		// appended. If a needed argument is null or the name matches no branch, dataType is
		// returned unchanged. Non-interval branches keep the caller's spelling, so "decimal" with
		// 10 and 2 gives "decimal(10, 2)".
		if ("blob".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		} else if ("byte".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		} else if ("varbyte".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		} else if ("decimal".equalsIgnoreCase(dataType) && size != null && decimalDigits != null) {
			return dataType + "(" + size + ", " + decimalDigits + ")";
		} else if ("number".equalsIgnoreCase(dataType) && size != null && decimalDigits != null) {
			return dataType + "(" + size + ", " + decimalDigits + ")";
		} else if ("numeric".equalsIgnoreCase(dataType) && size != null && decimalDigits != null) {
			return dataType + "(" + size + ", " + decimalDigits + ")";
		} else if ("time".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		} else if ("timestamp".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		} else if ("interval day".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL DAY(" + (size-1) + ")";
		} else if ("interval day to hour".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL DAY(" + (size-4) + ") TO HOUR";
		} else if ("interval day to minute".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL DAY(" + (size-7) + ") TO MINUTE";
		} else if ("interval day to second".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL DAY(" + (size-17) + ") TO SECOND";
		} else if ("interval hour".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL HOUR(" + (size-1) + ")";
		} else if ("interval hour to minute".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL HOUR(" + (size-4) + ") TO MINUTE";
		} else if ("interval hour to second".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL HOUR(" + (size-14) + ") TO SECOND";
		} else if ("interval minute".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL MINUTE(" + (size-1) + ")";
		} else if ("interval minute to second".equalsIgnoreCase(dataType) && size != null && decimalDigits != null) {
			return "INTERVAL MINUTE(" + (size-11) + ") TO SECOND(" + decimalDigits + ")";
		} else if ("interval second".equalsIgnoreCase(dataType) && size != null && decimalDigits != null) {
			return "INTERVAL SECOND(" + (size-8) + ", " + decimalDigits + ")";
		} else if ("interval year".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL YEAR(" + (size-1) + ")";
		} else if ("interval year to month".equalsIgnoreCase(dataType) && size != null) {
			return "INTERVAL YEAR(" + (size-4) + ") TO MONTH";
		} else if ("char".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		} else if ("varchar".equalsIgnoreCase(dataType) && size != null) {
			return dataType + "(" + size + ")";
		}
		return dataType;
	}

	/**
	 * No DDL is produced for Teradata; every call returns an empty string.
	 */
	@Override
	public String getTableDDL(final String catalog, final String schema, final String tablename) {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see IJDBCMetadata#isFixedLength(java.lang.String)
	 */
	@Override
	public boolean isFixedLength(String dbyType) {
		// The name is first passed through the parent's trimDBType. Only char and byte, compared
		// case-insensitively, count as fixed length.
		dbyType = trimDBType(dbyType);

		if ("char".equalsIgnoreCase(dbyType) || "byte".equalsIgnoreCase(dbyType))
			return true;
		else
			return false;
	}
}
