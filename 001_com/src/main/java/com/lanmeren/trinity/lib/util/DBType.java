/*
 * Builds two lookup maps when the class loads, between java.sql.Types codes (as decimal strings)
 * and their field names, found by reflection over the public fields of Types. A fixed list of
 * binary, LOB, structured and similar types is left out of both maps. getTypeName sorts a code
 * into one of a few category words from typeName, and getJdbcTypeName reads nameMap.
 */
package com.lanmeren.trinity.lib.util;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * 資料庫Type型態
 * 
 */
public class DBType {
	public static Map<String, String> nameMap;
	public static Map<String, String> valueMap; 
	private static String[] typeName;

	static {
		if (nameMap == null) {

			nameMap = new HashMap<String, String>();
			valueMap = new HashMap<String, String>();

			// Each public field of Types is a static int, so get(null) returns a boxed Integer,
			// and the == checks below unbox it to compare numbers.
			Field[] fields = Types.class.getFields(); 
			for (int i = 0; i < fields.length; i++) { 
				try { 
					String name = fields[i].getName(); 
					Integer value = (Integer) fields[i].get(null);
					// 略過不需要的型態
					if (value == Types.ARRAY
							|| value == Types.BINARY || value == Types.BIT
							|| value == Types.DATALINK || value == Types.DISTINCT
							|| value == Types.JAVA_OBJECT || value == Types.REAL
							|| value == Types.REF || value == Types.ROWID
							|| value == Types.SQLXML || value == Types.STRUCT
							|| value == Types.VARBINARY || value == Types.BLOB
							|| value == Types.CLOB || value == Types.NCLOB)
						continue;
					// For Types.VARCHAR (12), nameMap gets "12" to "VARCHAR" and valueMap gets
					// "VARCHAR" to "12".
					nameMap.put(value.toString(), name); 
					valueMap.put(name,value.toString()); 					
				}catch(IllegalAccessException e) {
					continue;
				}
			}

		}

		// getTypeName picks entries by index (1, 3, 4, 6, 7, 8), so reordering this array changes
		// its results.
		typeName = new String[] { "date", "datetime", "decimal", "number",
				"other", "system", "text", "time", "timestamp" };

	}

	/**
	 * 取得Type名稱,供判斷使用
	 * 
	 * @return
	 */
	public static String[] getTypeNames() {
		return typeName;
	}

	/**
	 * 取得分類後的Type名稱
	 * 
	 * @param jdbcType
	 * @return
	 */
	public static String getTypeName(String jdbcType) {
		String name = "";
		
		// A null or non-numeric argument throws NumberFormatException.
		int type = Integer.valueOf(jdbcType);
		switch (type) {
		case Types.TIMESTAMP:
			name = typeName[8];
			break;
			
		case Types.TIME:
			name = typeName[7];
			break;
			
		// Index 1 is "datetime", so Types.DATE (91) gives "datetime".
		case Types.DATE:
			name = typeName[1];
			break;
			
		case Types.INTEGER:
		case Types.TINYINT:
		case Types.NUMERIC:
		case Types.BOOLEAN:
			name = typeName[3];
			break;
			
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.DECIMAL:
		case Types.BIGINT:
			name = typeName[3];
			break;
			
			
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			name = typeName[6];
			break;
			
		// Any code not listed, including the types left out of the maps, gives "other".
		default:
			name = typeName[4];
		}

		return name;
	}

	/**
	 * 取得JDBC Type名稱
	 * 
	 * @param jdbcType
	 * @return
	 */
	public static String getJdbcTypeName(String jdbcType) {
		// Returns null for codes that were left out or are unknown, so "2004" (BLOB) gives null.
		return nameMap.get(jdbcType);

	}

}
