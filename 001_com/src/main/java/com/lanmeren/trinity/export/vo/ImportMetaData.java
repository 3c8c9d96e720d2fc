/*
 * Reads catalog data at construction into per-table maps: primary key columns, the names of
 * integer, bigint, timestamp and boolean columns, and a fixed map from function keys to display
 * names. Only tables named in dbTableName are recorded, and tables of the streamjob schema are
 * keyed "streamjob.<name>" while others keep the bare name. The constructor fills the function
 * map, then keys from information_schema, then column types through JDBC DatabaseMetaData, and
 * each step catches its own SQLException, leaving only its maps partly filled. The Connection is
 * used but never closed here.
 */
package com.lanmeren.trinity.export.vo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportMetaData {
	
	/**
	 * Serves both as the filter for the key query and as the list of tables whose columns are
	 * read; an unlisted table gets no entry in any map.
	 */
	public static final String[] dbTableName = {"busentity", "busentitycategory",
			"busentityvariable", "connection", "connectionrelation", "connectioncategory", "domain", "domainresource",
			"domainvariable", "filesource", "filesourcecategory", "filesourcerelation", "frequency", "frequencycategory",
			"frequencylist", "frequencyrelation", "job", "jobcategory", "jobdependencyrule", "jobexecution", "jobexecutionschedule",
			"jobalert", "jobnote", "jobowner", "jobsourcemetatable", "jobstep", "jobstepdm", "jobstream", "jobflow",
			"jobflowmap", "jobdag", "jobdagmap", "jobtargetmetatable", "notification", "notificationlist", "workingcalendar",
			"workingcalendarlist", "mutex", "mutexjob", "mutexcategory", "mutexrelation", "stepstatistic", "jcsagent", 
			"jcsvirtualagent", "jcsvirtualagentlist", "excludefrequency", "excludefrequencylist", "jobexclude", "jobflowexclude", 
			"freqexclude", "trinityuser", "objectalias", "accessright", "metadatabase", "metatable", "metatablelayout",
			"jobcategoryvariable", "jobvariable", "jobvariableversion", "pluginlet", "pluginletrelation", "pluginletcategory",
			"streamjob", "jobruntime", "api", "apiauthrelation" };
	
	/**
	 * Each map goes from table key to column names in the order the database returned them; a
	 * table with no matching column has no entry, so get returns null, not an empty list.
	 */
	private Map<String, List<String>> tablePK = new HashMap<>();
	private Map<String, List<String>> tableIntegerColumn = new HashMap<>();
	private Map<String, List<String>> tableBigIntegerColumn = new HashMap<>();
	private Map<String, List<String>> tableTimestampColumn = new HashMap<>();
	private Map<String, List<String>> tableBooleanColumn = new HashMap<>();
	
	private Map<String, String> functionResNameMap = new HashMap<>();
	
	/**
	 * These getters hand out the maps themselves, so a caller's changes are seen by every other
	 * user of this object.
	 */
	public Map<String, List<String>> getTablePK() {
		return tablePK;
	}
	public Map<String, List<String>> getTableIntegerColumn() {
		return tableIntegerColumn;
	}
	public Map<String, List<String>> getTableBigIntegerColumn() {
		return tableBigIntegerColumn;
	}
	public Map<String, List<String>> getTableTimestampColumn() {
		return tableTimestampColumn;
	}
	public Map<String, List<String>> getTableBooleanColumn() {
		return tableBooleanColumn;
	}
	public Map<String, String> getFunctionResNameMap() {
		return functionResNameMap;
	}

	public ImportMetaData(Connection con) {
		initFunctionMap();
		initDBTablePK(con);
		initDBTableNumberColumn(con);
	}
	
	private void initDBTablePK(Connection con) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<String> dbTableNameList = Arrays.asList(dbTableName);
			// key_column_usage lists the columns of every key constraint, so it is joined with
			// table_constraints to keep only primary key columns, in result order.
			ps = con.prepareStatement("select kcu.* from information_schema.key_column_usage kcu join information_schema.table_constraints tc on kcu.constraint_schema = tc.constraint_schema and kcu.constraint_name = tc.constraint_name where tc.constraint_type = 'PRIMARY KEY' and kcu.table_schema in ('public', 'streamjob')");
			rs = ps.executeQuery();
			while(rs.next()) {
				String tName = rs.getString("table_name");
				String cName = rs.getString("column_name");
				String schema = rs.getString("table_schema");
				// The filter uses the bare name before any prefix is added, so a listed name
				// matches in both public and streamjob.
				if(!dbTableNameList.contains(tName)) {
					continue;
				}
				if("streamjob".equals(schema)) {
					tName = "streamjob." + tName;
				}
				// A key spanning two columns yields a two-element list under one table key.
				List<String> keyList = tablePK.get(tName);
				if(keyList == null) {
					keyList = new ArrayList<>();
					tablePK.put(tName, keyList);
				}
				keyList.add(cName);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}  finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void initDBTableNumberColumn(Connection con) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			DatabaseMetaData metaData = con.getMetaData();
	        for(int i = 0 ; i < dbTableName.length; i++) {
	        	String tableName = dbTableName[i];
	        	// Null schema and column patterns ask for every column of this table in every
	        	// schema of the connection's catalog.
	        	rs = metaData.getColumns(con.getCatalog(), null, tableName, null);
	        	while(rs.next()) {
	        		String dataType = rs.getString("TYPE_NAME");
	        		String columnName = rs.getString("COLUMN_NAME");
	        		String schema = rs.getString("TABLE_SCHEM");
	        		String tableNameKey = tableName;
	        		// Rows from any other schema, public included, land under the bare table name.
	        		if("streamjob".contentEquals(schema)) {
	        			tableNameKey = "streamjob." + tableName;
	        		}
	        		
	        		List<String> intColumnList;
	        		List<String> bigIntColumnList;
	        		List<String> tsColumnList;
	        		List<String> bColumnList;
	        		// These are PostgreSQL type names: int2 and int4 go to the integer map, int8
	        		// to bigint, any name containing timestamp (timestamp and timestamptz) to the
	        		// timestamp map, bool to boolean; other types are not recorded.
	        		if("int2".equals(dataType) || "int4".equals(dataType)) {
	        			intColumnList = tableIntegerColumn.get(tableNameKey);
		        		if(intColumnList == null) {
		        			intColumnList = new ArrayList<>();
		        			tableIntegerColumn.put(tableNameKey, intColumnList);
		        		}
		        		intColumnList.add(columnName);
	        		} else if("int8".equals(dataType)) {
	        			bigIntColumnList = tableBigIntegerColumn.get(tableNameKey);
		        		if(bigIntColumnList == null) {
		        			bigIntColumnList = new ArrayList<>();
		        			tableBigIntegerColumn.put(tableNameKey, bigIntColumnList);
		        		}
		        		bigIntColumnList.add(columnName);
	        		} else if(dataType.indexOf("timestamp") != -1) {
	        			tsColumnList = tableTimestampColumn.get(tableNameKey);
		        		if(tsColumnList == null) {
		        			tsColumnList = new ArrayList<>();
		        			tableTimestampColumn.put(tableNameKey, tsColumnList);
		        		}
		        		tsColumnList.add(columnName);
	        		} else if("bool".equalsIgnoreCase(dataType)) {
	        			bColumnList = tableBooleanColumn.get(tableNameKey);
		        		if(bColumnList == null) {
		        			bColumnList = new ArrayList<>();
		        			tableBooleanColumn.put(tableNameKey, bColumnList);
		        		}
		        		bColumnList.add(columnName);
	        		}
	        	}
	        	// Closed on each pass because rs is reassigned for the next table; the finally
	        	// block then closes the last one again, which has no effect on a closed ResultSet.
	        	rs.close();
	        } 
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initFunctionMap() {
		functionResNameMap.put("function-aliasref", "Resource Alias");
		functionResNameMap.put("function-connection", "Resource Connection");
		functionResNameMap.put("function-domain", "Resource Domain");
		functionResNameMap.put("function-entityvar", "Resource Business Entity Variable");
		functionResNameMap.put("function-extrule", "Resource External Rule");
		functionResNameMap.put("function-filesource", "Resource File Source");
		functionResNameMap.put("function-frequency", "Resource Frequency");
		functionResNameMap.put("function-jcsagent", "Resource JCS Agent");
		functionResNameMap.put("function-metadata", "Resource Metadata");
		functionResNameMap.put("function-performance", "Resource Performance");
		functionResNameMap.put("function-profile", "Resource Profile");
	}
}
