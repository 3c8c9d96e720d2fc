/*
 * Reads table lists and column details from a live JDBC connection's DatabaseMetaData and turns
 * each row into a map with fixed string keys. getTables walks the getTables rows. getDetailColumns
 * decides whether primary keys are fetched and hands off to getColumnsDetail, which normalises
 * vendor type names by driver class, derives a layout code and a maximum length, and may call
 * getVarchar2Type for Oracle VARCHAR2 columns. All methods share the connection, catalog, schema
 * and result-set fields inherited from MetaDataHandler, so connect must run first. Hive runs clear
 * the shared schema field, which stays cleared for later calls.
 */
package com.lanmeren.trinity.lib.metadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHandler extends MetaDataHandler {
	
	/**
	 * Builds one map per table or view holding its name, its mapped type and empty Xmldata and
	 * Description. Returns null when no metadata or result set is available, and an empty list
	 * when there are no rows.
	 */
	public List<Map<String, Object>> getTables() throws SQLException {
		List<Map<String, Object>> tablesList = new ArrayList<Map<String,Object>>();
		try {
			meta = conn.getMetaData();
			try{
				// When a driver cannot report a catalog it stays null, so the lookup is not
				// limited to one catalog.
				catalog = conn.getCatalog();
			}catch (Exception e) {
				catalog = null;
			}
			
			if(meta == null)
				return null;

			if ("Hive".equals(dbtype)) {
				// Hive not supported catalog and schema	
				catalog = null;
				schema = null;
			}
			
			// Hive2 passes no type filter, so every table type is listed; other databases are
			// limited to TABLE, VIEW, ALIAS and SYNONYM.
			if ("Hive2".equals(dbtype)) {
				rsTables = meta.getTables(catalog, schema, null, null);				
			} else {
				rsTables = meta.getTables(catalog, schema, null, MetaDataKeyWord.DB_MIXED_TYPES);
			}
			
			if (rsTables == null)
				return null;
			while (rsTables.next()) {
				String tableName = rsTables.getString(MetaDataKeyWord.METADATA_TABLE_NAME);
				String tableType = rsTables.getString(MetaDataKeyWord.METADATA_TABLE_TYPE);
				
				Map<String, Object> metaTables = new HashMap<String, Object>();
				metaTables.put("Metatablename", tableName);
				metaTables.put("Tabletype", MetaTableType.getDbType(tableType));
				metaTables.put("Xmldata", "");
				metaTables.put("Description", "");
				tablesList.add(metaTables);	
			}
		} catch (Exception e) {
			throw e;
		}finally{
			try {
            // Close errors are swallowed, so the list or the original exception still reaches the
            // caller.
            if(rsTables!=null) rsTables.close();
       
            }
            catch (SQLException e) {;}
		}
		return tablesList;
	}
	
	/**
	 * Database Connect, get table or view columns
	 * @param tableName
	 * @param getPk
	 * @return
	 * @throws SQLException 
	 */
	
	private List<Map<String, Object>> getColumnsDetail(String tableName, boolean getPk) throws SQLException{ 
		
		// A null or empty table name yields null rather than an empty list.
		if (tableName == null || tableName.length() == 0) 
			return null;
		
		List<Map<String, Object>> columnList = new ArrayList<Map<String,Object>>();

		try {
			meta = conn.getMetaData();			
			try{
				catalog = conn.getCatalog();
			}catch (Exception e) {
				catalog = null;
			}
			
			if(meta == null)
				return null;

			// Any dbtype containing "Hive", including "Hive2", drops catalog and schema here,
			// unlike getTables, which only checks for exactly "Hive".
			if(dbtype != null && dbtype.indexOf("Hive") != -1){
				// Hive not supported catalog and schema	
				catalog = null;
				schema = null;
			}
			
			rsColumns = meta.getColumns(catalog, schema, tableName, null);

			//get primary key if necessary
			if (getPk)
				keySet = meta.getPrimaryKeys(catalog, schema, tableName);
			
			// Collects primary key column names, filled only when a key result set is present.
			List<String> keyList = new LinkedList<String>();
			if (keySet != null) {
				while (keySet.next()) {
					keyList.add(keySet.getString("COLUMN_NAME"));
				}
			}
			
			int default_lay_seq = 0;
			Set<String> internal_type = new HashSet<String>();
			internal_type.add("abstime");
			internal_type.add("aclitem");
			
			// Upper-case type names that never get a "(length)" suffix; the lookup uses the
			// upper-cased type name.
			Set<String> none_digits_type = new HashSet<String>();
			//for oracle
			none_digits_type.add("DATE");
			none_digits_type.add("BFILE");
			none_digits_type.add("BLOB");
			none_digits_type.add("CLOB");
			none_digits_type.add("NCLOB");
			none_digits_type.add("TIMESTAMP");
			none_digits_type.add("LONG");
			none_digits_type.add("UROWID");
			//for postgresql
			none_digits_type.add("VARBIT");
			none_digits_type.add("BYTEA");
			none_digits_type.add("BOOLEAN");
			none_digits_type.add("CID");
			none_digits_type.add("CIDR");
			none_digits_type.add("CIRCLE");
			none_digits_type.add("GTSVECTOR");
			none_digits_type.add("INET");
			none_digits_type.add("MACADDR");
			none_digits_type.add("MONEY");
			none_digits_type.add("PATH");
			none_digits_type.add("SMALLINT");
			//for userdefined
			none_digits_type.add("BINARY_DOUBLE");
			//hive
			none_digits_type.add("DATETIME");
			none_digits_type.add("STRING");
			none_digits_type.add("BOOLEAN");
			none_digits_type.add("BINARY");
			//Sybase
			none_digits_type.add("TEXT");
			
			while (rsColumns.next()) {
				String dataType;
				String columnName;
				int layoutSeq;
				int maxLength;
				// Counts rows, so a column whose ORDINAL_POSITION cannot be read still gets its
				// 1-based row position.
				default_lay_seq++;
				dataType = rsColumns.getString("TYPE_NAME");
				columnName = rsColumns.getString(MetaDataKeyWord.METADATA_COLUMN_NAME);				
				try{
					layoutSeq = rsColumns.getInt("ORDINAL_POSITION");
				}
				catch (Exception e){
					layoutSeq = default_lay_seq;
				}
				// Column 7 of a JDBC getColumns row is COLUMN_SIZE; it is the starting maximum
				// length before the overrides below.
				maxLength = rsColumns.getInt(7);
				//for Sybase
				try{
					// Strips an identity marker, e.g. "int identity" becomes "int"; names without
					// "identity" are left as they are.
					if (dataType.indexOf("identity") > -1){
						dataType = dataType.replace("(", "");
						dataType = dataType.replace(")", "");
						int identity_start = dataType.indexOf("identity");
						dataType = dataType.substring(0, identity_start);
						dataType = dataType.trim();
					}
				}
				catch (Exception exe){
					// ignore malformed type name
				}	

				//for Hive varchar,char
				try{
					// A length inside the type name wins over COLUMN_SIZE, e.g. "varchar(10)"
					// gives maxLength 10 and type "varchar"; without ")" or with non-numeric
					// content both stay unchanged.
					if (dataType.indexOf("(") != -1) {
						int left = dataType.indexOf("(");
						int right = dataType.indexOf(")");
						maxLength = Integer.valueOf(dataType.substring(left+1, right));//10
						dataType = dataType.substring(0, left);//varchar
					}
				}
				catch (Exception exe){
					// ignore malformed type name
				}
				
				//for oracle
				if ((driver.equals("oracle.jdbc.driver.OracleDriver") || driver.equals("oracle.jdbc.OracleDriver")) && dataType.toLowerCase().equals("date")){
					// Oracle DATE gets a length of 21, that is 19 plus 2.
					maxLength = 19+2;
				}
				
				String layoutType = "";

				// Renames some PostgreSQL internal names and fixes their layout codes first; any
				// code set here or by the driver checks below means LayoutTypeUtil.classify is
				// skipped.
				if (dataType != null) {
					//for postgreSQL: transfer internal type names to universal types.
					if (dataType.equals("int2")) {
						dataType = "smallint";
						layoutType = "2";
					}
					
					if (dataType.equals("int4")) {
						dataType = "integer";
						layoutType = "2";
					}
					
					if (dataType.equals("int8")) {
						dataType = "bigint";
						layoutType = "2";
					}
					
					if (dataType.equals("bool")) {
						dataType = "boolean";
					}
					
					if (dataType.equals("float4")) {
						dataType = "real";
						layoutType = "2";
					}
					
					if (dataType.equals("float8")) {
						dataType = "double precision";
					}				

					if (dataType.equals("serial4")) {
						dataType = "serial";
						layoutType = "2";
					}
					
					if (dataType.equals("serial8")) {
						dataType = "bigserial";
						layoutType = "2";
					}
					
					if (dataType.equals("reltime")){
						layoutType = "4";
					}
					
					if (driver.equals("oracle.jdbc.driver.OracleDriver") || driver.equals("oracle.jdbc.OracleDriver")){
						String oracleDataType = dataType.toUpperCase();
						if (oracleDataType.indexOf("DATE") > -1)
							layoutType = "5";
						
					}
					
					if (driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")){
						String sqlserverDataType = dataType.toUpperCase();
						// Any SQL Server type containing BINARY, VARBINARY included, gets code 6,
						// and any containing DATETIME2 gets code 8.
						if (sqlserverDataType.indexOf("BINARY") > -1)
							layoutType = "6";
						if (sqlserverDataType.indexOf("VARBINARY") > -1)
							layoutType = "6";
						
						if (sqlserverDataType.indexOf("DATETIME2") > -1)
							layoutType = "8";
						
					}
					
					if (layoutType == "") {
						layoutType = LayoutTypeUtil.classify(dataType);
					}	
					
					// Runs after classify, so a SQL Server timestamp always ends with code "1" and
					// length 16 (8 times 2).
					if (driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver") && dataType.toLowerCase().equals("timestamp")){
						layoutType = "1";
						maxLength = 8*2;
					}
					
					// Types outside the set with a positive length get a suffix. DECIMAL or NUM
					// types get "(size,digits)", e.g. decimal with size 10 and 2 digits becomes
					// "decimal(10,2)" with code "9", or code "2" for Oracle NUMBER. INT types keep
					// their bare name, and all others get "(size)".
					String temp_dataType = dataType.toUpperCase();
					
					// the type of the column does not need append (xxx)
					if (!none_digits_type.contains(temp_dataType) && maxLength > 0) {
						// decimal and num type need decimal digits.
						if (temp_dataType.indexOf("DECIMAL")>-1 || temp_dataType.indexOf("NUM")>-1) {
							// Column 9 of a getColumns row is DECIMAL_DIGITS; when it is null or
							// empty only "(size" plus ")" is added and the layout code is kept.
							String digits = rsColumns.getString(9);
							StringBuffer data_type = new StringBuffer(dataType);
							data_type.append("("+maxLength); 
							if (digits != null && digits.length() > 0) {
								data_type.append("," + digits);
								if (temp_dataType.indexOf("NUMBER") > -1  && 
										(driver.equals("oracle.jdbc.driver.OracleDriver") || driver.equals("oracle.jdbc.OracleDriver"))){
									layoutType = "2";
								}
								else{
									layoutType = "9";
								}
							}
							data_type.append(")");
							dataType = data_type.toString();
						}else if(temp_dataType.indexOf("INT") > -1){									
						}else {
							StringBuffer data_type = new StringBuffer(dataType);
							data_type.append("(" + maxLength + ")");
							dataType = data_type.toString();
							
							//Other places is not supported char_used function and temp_dataType is not INTEGER, temp_dataType.indexOf("INT") > -1
							//So it is only check the varchar2 type is char format.
							if ((driver.equals("oracle.jdbc.driver.OracleDriver") || driver.equals("oracle.jdbc.OracleDriver")) && dataType.toLowerCase().indexOf("varchar2") > -1){
								// An Oracle VARCHAR2 measured in characters turns "(20)" into "(20
								// char)" and triples maxLength to 60; any other char_used value
								// leaves both as they are.
								String char_used = getVarchar2Type(tableName, columnName);
								if (char_used.equals("C")){
									dataType = dataType.replace(")"," char)");
									maxLength = maxLength*3;
								}

							}
						} 
					} 

					// An Oracle NUMBER with no reported size gets length 38 and code "A",
					// overriding any earlier code.
					if((driver.equals("oracle.jdbc.driver.OracleDriver") || driver.equals("oracle.jdbc.OracleDriver")) && temp_dataType.indexOf("NUMBER") > -1 && maxLength == 0){
						maxLength = 38;
						layoutType = "A";
					}
					
					// Date and time types fall back to length 8, and year types below to 4, only
					// when the length is 0.
					if(temp_dataType.indexOf("DATE")>-1 || temp_dataType.indexOf("TIME")>-1){
						maxLength = (maxLength==0) ? 8 : maxLength;
					}
					
					if(temp_dataType.indexOf("YEAR")>-1){
						maxLength = (maxLength==0) ? 4 : maxLength;
					}

					// The JDBC NULLABLE value is stored as its string form.
					Integer nullable = rsColumns.getInt("NULLABLE");
					if(nullable == null)
						nullable = 0;
					String remark = rsColumns.getString("REMARKS");
					
					Map<String, Object> columns = new HashMap<String, Object>();
					columns.put("Layoutseq", layoutSeq);
					// Keycol is "1" when the column name is among the primary key names, otherwise
					// "0"; Minlength is always 0.
					columns.put("Keycol", keyList.contains(columnName) ? "1" : "0");
					columns.put("Layoutname", columnName);
					columns.put("Dbtype", dataType);
					columns.put("Layouttype", layoutType);
					columns.put("Minlength", 0);
					columns.put("Maxlength", maxLength);
					columns.put("Nullable", String.valueOf(nullable));
					columns.put("Xmldata", "");
					columns.put("Description", "");
					columns.put("Remark", remark);
					
					columnList.add(columns);
				}
			}
		} catch (Exception e) {
				throw e;
		}finally{
		    try {
		    		// Close errors are swallowed, so the list or the original exception still
		    		// reaches the caller.
		    		if(keySet!=null) keySet.close();
	               	if(rsColumns!=null) rsColumns.close();
	                }
	            catch (SQLException e) {
	            	;
	            }
		}
		return columnList;
	}
	
	/**
	 * Hive connections skip the primary key lookup and all others request it; a null from
	 * getColumnsDetail is passed through.
	 */
	public List<Map<String, Object>> getDetailColumns(String tableName) throws SQLException{ 
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (dbtype != null && dbtype.indexOf("Hive") != -1) {
			list = getColumnsDetail(tableName, false);
		}else{
			list = getColumnsDetail(tableName, true);
		}
		return list;
	}
	
	/**
	 * Returns a CHAR_USED flag for one column. It is "B" by default and after a SQLException,
	 * otherwise the value of the last row read, as a string ("null" when that column is SQL NULL).
	 */
	private String getVarchar2Type(String tableName, String columnName){
		PreparedStatement ps = null;
		ResultSet rset = null;
		String char_used = "B";
		try {
			ps = conn.prepareStatement("");
			ps.setString(1, tableName);
			ps.setString(2, columnName);
			rset = ps.executeQuery();
			if(rset != null){
				while(rset.next()){
					char_used = String.valueOf(rset.getString("CHAR_USED"));
				}
				if(char_used.equals("C")){
					char_used = "C";
				}
			}
			return char_used;
		} catch (SQLException e) {
			char_used = "B";
		} finally {
			try {
				// Each resource is closed in its own try, so a failure closing the result set
				// still lets the statement close.
				if (rset != null) rset.close();
			} catch (SQLException e) {
				;
			}
			try {
				if (ps != null) ps.close();
			} catch (SQLException e) {
				;
			}
		}
		return char_used;
	}
}
