package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a generic column type to an Oracle column definition. sourceType is lowercased once, so the
 * later substring checks ignore case; a null sourceType throws here.
 */
public class DatabaseOracleImpl implements IDBTypeMapping{
	private Map<String, String> oracleMap;
	private String sourceType;
			
	public DatabaseOracleImpl(String sourceType){
		this.sourceType = sourceType.toLowerCase();
		
		oracleMap = new HashMap<>();
		oracleMap.put("blob","blob");
		oracleMap.put("clob","clob");
		oracleMap.put("date", "date");
		oracleMap.put("datetime","date");
		oracleMap.put("decimal","number");
		oracleMap.put("number", "numeric");
		oracleMap.put("other","text");
		oracleMap.put("system","text");
		oracleMap.put("text", "text");
		oracleMap.put("time","text");
		oracleMap.put("timestamp","timestamp");
		oracleMap.put("float","double precision");
		oracleMap.put("double","double precision");
		
		oracleMap.put("raw", "text");//Oracle raw type is displayed as text.
	}

	public String getDBType(String columnType, int max, int decimalDigits, String fixed, String dbtype) {
		String type = "";
		// Keys are case-sensitive, and an unknown or null columnType returns an empty string.
		if(oracleMap.get(columnType) != null){
			type = oracleMap.get(columnType);
			// For Oracle sources, number is handled by the number branch below instead of numeric,
			// so the numeric rules apply only to other sources.
			if(sourceType.indexOf("oracle") != -1){
				if("numeric".equalsIgnoreCase(type)){
					type = "number";
				}else if("double".equalsIgnoreCase(type)){
					type = "float";
				}
			}
			
			if(type.equals("text")){ // For Oracle raw type, the data type will be varchar2.
				// Above 4000 characters the column becomes clob whatever fixed says. For example,
				// max 3 with empty fixed gives char(3), and max 3000 with fixed "true" gives
				// varchar2(3000). Any other fixed value leaves plain text.
				if(max>4000){
					type = "clob";
				}else if(fixed == null || fixed.trim().equals("")){
					if(max < 5){
						type = "char("+max+")";
					}else{
						type = "varchar2("+max+")";
					}
				}else if(fixed.trim().equals("true")){
					if(max> 2000){
						type = "varchar2("+max+")";
					}else{
						type = "char("+max+")";
					}
				}else if(fixed.trim().equals("false")){
					//if mysql has time type filed,then compatible to generate a varchar2 type column with value length 17
					if(sourceType.equals("mysql") && columnType.equals("time")){
						type = "varchar2(17)";
					}else{
						type = "varchar2("+max+")";
					}	
				}	
			}else if(type.equals("numeric")){
				if(max != 0 && decimalDigits != 0){
					type = "numeric("+max+", "+decimalDigits+")";
				}else if(max != 0){
					type = "numeric("+max+")";
				}
			}else if(type.equalsIgnoreCase("decimal")){
				//Precision above 126 maps to float without precision.
				if(max > 126){
					type = "float";
				}else{
					type = "float("+max+")";
				}
			}else if(type.equals("float")){
				type = "float("+max+")";
			}else if(type.equals("double")){
				type = "binary_double";
			}else if(type.equals("number")){
				// Max 0 with scale -127 or 0 means no declared precision. A precision of 38 or more
				// without scale also becomes bare number. Max 10 with scale 2 gives number(10, 2).
				if(max==0 && (decimalDigits ==-127 || decimalDigits == 0)){
					type = "number";
				}else if(max != 0 && decimalDigits == 0){ 		
					if(max>=38)
						type = "number";
					else
						type = "number("+max+")";
				}else{
					type = "number("+max+", "+decimalDigits+")";
				}
			}
			return type;
		}
		
		return type;
	}
}
