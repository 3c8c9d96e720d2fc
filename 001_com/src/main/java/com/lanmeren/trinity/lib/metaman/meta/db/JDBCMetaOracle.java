/*
 * Describes Oracle tables through the JDBC connection held in the inherited conn field: their
 * columns, their DDL, and column types written back as declaration text. getMetaColumns reads
 * DatabaseMetaData.getColumns into one map per column. The five-argument getColumnTypeInDB
 * rebuilds a declaration from a reported type and asks getCharacterType whether a character length
 * counts characters or bytes. getTableDDL and getCharacterType run SQL on the connection and need
 * a non-null conn. getColumnTypeInUI maps a type name to a layout code string and falls back to
 * LayoutTypeUtil.classify.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import com.lanmeren.trinity.lib.metaman.util.LayoutTypeUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JDBCMetaOracle extends JDBCMetaAbstract implements IJDBCMetadata {

	public JDBCMetaOracle() {
		super();
	}
	
	public JDBCMetaOracle(Connection con) {
		super(con);
	}
	
	/**
	 * The type of one column of a table: as the three-argument form, with the length of a
	 * character column counted in characters ("VARCHAR2(10 CHAR)") where the column was declared
	 * so, which the driver's metadata does not tell.
	 */
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits, String tableName,
			String columnName) {
		String type = getColumnTypeInDB(dataType, size, decimalDigits);
		// Only VARCHAR2 and CHAR with a known size are looked up in the dictionary. Without a
		// connection, and for NVARCHAR2, NCHAR and every other type, the plain form is returned.
		if (conn == null || size == null || !("VARCHAR2".equalsIgnoreCase(dataType) || "CHAR".equalsIgnoreCase(dataType))) {
			return type;
		}
		// "B" when the dictionary view cannot be read: the length stays as the driver gives it
		if ("C".equals(getCharacterType(tableName, columnName))) {
			// For example, VARCHAR2 with size 10 on a column whose CHAR_USED is "C" gives
			// "VARCHAR2(10 CHAR)".
			return dataType + "(" + size + " CHAR)";
		}
		return type;
	}

	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		// Checks run in order and the first match wins. A listed type with a null size falls
		// through to the bare name at the end.
		if ("VARCHAR2".equalsIgnoreCase(dataType) && size!= null) {
			return dataType + "(" + size + ")";
		}
		
		if ("NVARCHAR2".equalsIgnoreCase(dataType) && size!= null) {
			return dataType + "(" + size + ")";
		}
		
		if ("NUMBER".equalsIgnoreCase(dataType) && size!= null && decimalDigits!= null) {
			// Size 0 with scale -127 is written as a bare NUMBER with no precision.
			if (size==0 && decimalDigits==-127) {
				return dataType;
			}
			
			// For example, (10, 0) gives "NUMBER(10)" and (10, 2) gives "NUMBER(10, 2)". Size 0
			// with any scale other than -127 still takes the two-part form, so (0, 5) gives
			// "NUMBER(0, 5)".
			if (size!=0 && decimalDigits==0) {
				return dataType + "(" + size + ")";
			}
			
			return dataType + "(" + size + ", " + decimalDigits + ")";
		}
		
		if ("FLOAT".equalsIgnoreCase(dataType) && size!= null) {
			// 126 is Oracle's default binary precision for FLOAT, so it is left out. FLOAT 63
			// gives "FLOAT(63)".
			if (size==126) {
				return dataType;
				
			}
			return dataType + "(" + size + ")";
			
		}
		
		if ("RAW".equalsIgnoreCase(dataType) && size!= null) {
			return dataType + "(" + size + ")";
		}
		
		if ("UROWID".equalsIgnoreCase(dataType) && size!= null) {
			return dataType + "(" + size + ")";
		}
		
		if ("CHAR".equalsIgnoreCase(dataType) && size!= null) {
			return dataType + "(" + size + ")";
		}
		
		if ("NCHAR".equalsIgnoreCase(dataType) && size!= null) {
			return dataType + "(" + size + ")";
		}
		
		
		// Types with no length, such as DATE or CLOB, come back unchanged.
		return dataType;
	}
	
	@Override
	public String getTableDDL(String catalog, String schema, String tablename) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// DBMS_METADATA.GET_DDL takes the object type, then the name, then the schema, so the
			// table name is bound before the schema.
			String sql = "SELECT DBMS_METADATA.GET_DDL('TABLE', ?, ?) FROM DUAL";
			ps = conn.prepareStatement(sql);
			ps.setString(1, tablename);
			ps.setString(2, schema);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (SQLException e) {
			// The trace is printed and control falls through to the empty-string return. Callers
			// get "" both on error and when no row comes back.
			e.printStackTrace();
		} finally {
			try {
				if (rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception err) {
				;
			}
			
			try {
				if (ps!=null) {
					ps.close();
					ps = null;
				}
			} catch (Exception err) {
				;
			}
		}
		return "";
	}
	
	@Override
	public String getColumnTypeInUI(String dataType) {
		String layoutType="";
		// A null type yields "" with no fallback. The int and serial names are matched
		// case-sensitively, while timestamp, number and date ignore case.
		if(dataType != null){
			if(dataType.equalsIgnoreCase("timestamp")){
		   	 	layoutType ="1";
		   	}
		    else if (dataType.equals("int2")){
		   	 	layoutType ="2";
		    }
		    else if (dataType.equals("int4")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("int8")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("float4")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("serial4")){
		    	layoutType ="2";
		    }
		    else if (dataType.equals("serial8")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("reltime")){
		    	layoutType ="4";
		    }

		    else if (dataType.equalsIgnoreCase("number")){
		    	layoutType ="2";
		    }
		    
		     else if (dataType.equalsIgnoreCase("date")){
		    	layoutType ="5"; 
		    }
		     
		    // no specific mapping above, fall back to the generic classification
		    if (layoutType==""){
	    		layoutType = LayoutTypeUtil.classify(dataType);
	    	}

		}
		return layoutType;
	}
	
	/**
	 * typename must not be null. Any case of "number" gives 38, and every other name gives 0.
	 */
	public int getNumberSize(String typename) {
		if (typename.equalsIgnoreCase("number")){
			return 38;
		}
		return 0;
	}
	
	public String getCharacterType(String tableName, String columnName) {
		PreparedStatement ps = null;
		ResultSet rset = null;
		String char_used = "B";
		try {
			// Rows are matched by table and column name only, with no owner. The names must be
			// spelled exactly as the dictionary stores them.
			String sql = "SELECT CHAR_USED FROM ALL_TAB_COLUMNS WHERE TABLE_NAME=? AND COLUMN_NAME=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, tableName);
			ps.setString(2, columnName);

		
			rset = ps.executeQuery();
			if (rset != null) {

				// If several visible owners have a matching column, the loop keeps the CHAR_USED
				// of the last row. A SQL NULL becomes the string "null".
				while (rset.next()) {
					 
					char_used = String.valueOf(rset.getString("CHAR_USED"));
					
				}
				
				if (char_used.equals("C")){
					char_used= "C";
					
				}
			}
			
		} catch (SQLException e1) {
			// On failure the result stays "B", so callers keep the driver's length as it is.
			char_used = "B";
		}  finally {
			try {
				if (rset!=null) {
					rset.close();
					rset = null;
				}
			} catch (Exception e) {
				;
			}
			try {
				if (ps!=null) {
					ps.close();
					ps = null;
				}
			} catch (Exception e) {
				;
			}
		}
		
		
		return char_used;
	}

	@Override 
	public boolean isFixedLength(String dbyType) {
		// trimDBType is applied first, and only CHAR and NCHAR count as fixed length.
		dbyType = trimDBType(dbyType);
		if ("CHAR".equalsIgnoreCase(dbyType) || "NCHAR".equalsIgnoreCase(dbyType)) return true;
		return false;
	}
	
	@Override
	public List<Map<String, Object>> getMetaColumns(String catalog, String schema, String tablename) {
		// null is returned both without a connection and on any SQLException. An empty list means
		// the query succeeded but matched no columns.
		if (conn==null) return null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ResultSet rs = null;
		try {
			DatabaseMetaData dmeta = conn.getMetaData();
			if(dmeta.supportsCatalogsInTableDefinitions() && dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog, schema, tablename, "%");
			}else if (dmeta.supportsCatalogsInTableDefinitions()  && ! dmeta.supportsSchemasInTableDefinitions()){
				rs = dmeta.getColumns(catalog, null, tablename, "%");
			}else if (!dmeta.supportsCatalogsInTableDefinitions()  && dmeta.supportsSchemasInTableDefinitions()){
				// An empty catalog asks getColumns for tables that have no catalog.
				rs = dmeta.getColumns("", schema, tablename, "%");
			}
			
			String tabname;
			String colname;
			String typename;
			Integer nullable;
			Integer columnSize;
			Integer decimalDigits;
			String defaultValue;
			String autoIncrement;
			int identityStart;
			Integer char_Length;
			// Counts rows read so far and stands in for ORDINAL_POSITION when that column cannot
			// be read.
			int defSeq = 0;
			Integer seq;

			while (rs.next()) {
				defSeq++;
				tabname = rs.getString("TABLE_NAME");
				colname = rs.getString("COLUMN_NAME");
				typename = rs.getString("TYPE_NAME");
				// getInt returns 0 for SQL NULL, so these Integer values are never null.
				nullable = rs.getInt("NULLABLE");
				columnSize = rs.getInt("COLUMN_SIZE");
				decimalDigits = rs.getInt("DECIMAL_DIGITS");
				defaultValue = rs.getString("COLUMN_DEF");
				autoIncrement = "";
				try {
					// Read inside try because not every driver reports this column. A failed read
					// leaves the value empty.
					autoIncrement = rs.getString("IS_AUTOINCREMENT");
				} catch (Exception err) {
					;
				}
	
				char_Length = rs.getInt("CHAR_OCTET_LENGTH");
				// For character types, COLUMN_SIZE is replaced by CHAR_OCTET_LENGTH, so the map
				// carries the byte length the driver reports.
				if (isCharType(typename))columnSize = char_Length;
				
				// strip the identity suffix from auto-increment type names
				if(autoIncrement.trim().equalsIgnoreCase("yes")){
					// Parentheses are removed from the whole name before the cut, and the match on
					// "identity" is case-sensitive. For example, "bigint identity" becomes
					// "bigint".
					if(typename.indexOf("identity") > -1){
						try{
							typename = typename.replace("(", "");
							typename = typename.replace(")", "");
							identityStart = typename.indexOf("identity");
							typename = typename.substring(0,identityStart);
							typename = typename.trim();
						}catch(Exception err){
							;
						}
					}
				}
				
				String remarks = "";
				try {
					remarks = rs.getString("REMARKS");
				} catch (Exception err) {
					;
				}
				seq = 0;
				try {
					seq = rs.getInt("ORDINAL_POSITION");
				} catch (Exception err) {
					seq = defSeq;
				}
				// The keys use the getColumns labels. TYPE_NAME and COLUMN_SIZE may hold the
				// adjusted values instead of the raw ones.
				Map<String, Object> column = new HashMap<String, Object> ();
				column.put("TABLE_NAME",tabname);
				column.put("ORDINAL_POSITION",seq);
				column.put("COLUMN_NAME",colname);
				column.put("TYPE_NAME",typename);
				column.put("NULLABLE",nullable);
				column.put("COLUMN_SIZE",columnSize);
				column.put("DECIMAL_DIGITS",decimalDigits);
				column.put("COLUMN_DEF", defaultValue);
				column.put("IS_AUTOINCREMENT", autoIncrement);
				column.put("REMARKS", remarks);
				
				list.add(column);
			}
		} catch (SQLException e ) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Only the result set is closed here; the connection stays open for later calls.
				if (rs!=null) rs.close();
			} catch (SQLException err) {;}
		}
		return list;
	}
	/**
	 * These are the four types whose size getMetaColumns replaces with the octet length.
	 */
	private boolean isCharType(String dataType) {

		if ("VARCHAR2".equalsIgnoreCase(dataType)) {
			return true;
		}
		if ("CHAR".equalsIgnoreCase(dataType)) {
			return true;
		}
		if ("NVARCHAR2".equalsIgnoreCase(dataType)) {
			return true;
		}
		if ("NCHAR".equalsIgnoreCase(dataType)) {
			return true;
		}
		return false;
	}
 }
