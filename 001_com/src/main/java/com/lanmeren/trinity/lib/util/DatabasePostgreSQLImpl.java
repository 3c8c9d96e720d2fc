package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a generic column type to a PostgreSQL column definition. sourceType is lowercased for
 * substring checks, and an unknown columnType returns an empty string.
 */
public class DatabasePostgreSQLImpl implements IDBTypeMapping{
	private Map<String, String> postgresMap;
	private String sourceType;
	
	public DatabasePostgreSQLImpl(String sourceType){
		this.sourceType = sourceType.toLowerCase();
		postgresMap = new HashMap<>();
		postgresMap.put("blob", "bytea");
		postgresMap.put("clob","text");
		postgresMap.put("date", "date");
		postgresMap.put("datetime","timestamp");
		postgresMap.put("decimal","decimal");
		postgresMap.put("number", "numeric");
		postgresMap.put("other","text");
		postgresMap.put("system","text");
		postgresMap.put("text", "text");
		postgresMap.put("time","time");
		postgresMap.put("timestamp","timestamp");
		postgresMap.put("float","double precision");
		postgresMap.put("double","double precision");
	}

	public String getDBType(String columnType, int max, int decimalDigits, String fixed, String dbtype) {
		String type = "";
		if(postgresMap.get(columnType) != null){
			type = postgresMap.get(columnType);
			// Oracle numbers go through the decimal branch, so a precision above 1000 without
			// scale becomes bare decimal.
			if(sourceType.indexOf("oracle") != -1){
				if("numeric".equalsIgnoreCase(type)){		
					//For Oracle point to PostgreSQL, numeric need covert to decimal
					type = "decimal";
				}
			}
			
			// With empty fixed, max 1 gives character, anything below 5 gives character(n), and 5
			// or more gives character varying(n).
			if(type.equals("text") && (fixed == null || fixed.trim().equals(""))){ // If fixed is empty and the max count is 1, then character is used.
				if(max == 1){
					type = "character";
				}else if(max < 5){
					type = "character("+max+")";
				}else{
					type = "character varying("+max+")";
				}
			}else if(type.equals("text")){
				if(fixed.trim().equals("true")){
					// A fixed length of 0 is treated like 1.
					if(max == 0 || max == 1){
						type = "character";
					}else{
						type = "character("+max+")";
					}
				}else if(fixed.trim().equals("false")){
					// These return at once. A Teradata source at 2097088000, or any source at
					// Integer.MAX_VALUE or 16777215, counts as unbounded text.
					if (sourceType.indexOf("teradata")!= -1 && max == 2097088000) {
						return "text";
					}
					if (max == Integer.MAX_VALUE || max == 16777215) {
						//If source is Non-fixed CHAR, when set the max length to maximum number,
						//this is considered as unlimited length, so the data type is up to designation.
						return "text";
					} else {
						return "character varying("+max+")"; 
					}
				}
			}else if(type.equals("numeric")){
				if(max != 0 && decimalDigits != 0){
					type = "numeric("+max+", "+decimalDigits+")";
				}else if(max != 0){
					type = "numeric("+max+")";
				}
			}else if(type.equalsIgnoreCase("decimal")){
				// Precision 12 with scale 0 gives decimal(12). Precision 1200 gives bare decimal.
				if(max != 0 && decimalDigits != 0){
					type = "decimal("+max+", "+decimalDigits+")";
				}else if(max != 0){
					if(max > 1000)
						type = "decimal"; 
					else
						type = "decimal("+max+")";
				}
			}	
			return type;
		}	
		return type;
	}
}
