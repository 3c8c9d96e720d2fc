/*
 * Maps generic column type names to DDL type strings for this database. The constructor fills a
 * lookup table, and getDBType looks up columnType and, for text, numeric, decimal, decfloat and
 * double, adds a length or precision taken from max and decimalDigits. An unmapped type yields "".
 */
package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

public class DatabaseDB2Impl implements IDBTypeMapping{
	
	private Map<String,String> db2Map = new HashMap<String,String>();
	
	public DatabaseDB2Impl() {
		db2Map.put("blob", "blob");
		db2Map.put("clob", "clob");
		db2Map.put("date", "date");
		db2Map.put("datetime", "timestamp");
		db2Map.put("decimal", "decimal");
		db2Map.put("number", "numeric");
		db2Map.put("other", "text");
		db2Map.put("system", "text");
		db2Map.put("text", "text");		
		db2Map.put("time", "time");
		db2Map.put("timestamp", "timestamp");
		db2Map.put("float", "decfloat");
		db2Map.put("double","double");
	}

	@Override
	public String getDBType(String columnType,int max,int decimalDigits,String fixedLength,String dbtype) {
		String type = "";
		// The lookup is exact and case-sensitive; "other", "system" and "text" all map to text.
		if(db2Map.get(columnType) != null){
			type = db2Map.get(columnType);
			if(type.equals("text")){
				// a non-zero decimalDigits triples the text length
				if(max == 0){max=1;}
				if(decimalDigits != 0){max=max*3;}
				// fixedLength "true" gives char and "false" gives varchar, while any other
				// non-blank value leaves plain "text". When fixedLength is blank, max under 5
				// gives char. For example, max 3 with decimalDigits 2 becomes 9, which gives
				// varchar(9).
				if(fixedLength!=null && !fixedLength.trim().equals("")){
					if(fixedLength.trim().equals("true")){
						type = "char("+max+")";
					}else if(fixedLength.trim().equals("false")){
						type = "varchar("+max+")";
					}
				}else{
					if(max < 5){
						type = "char("+max+")";
					}else{
						type = "varchar("+max+")";
					}
				}
			}else if(type.equals("numeric")){
				// A scale is written only when both values are nonzero. For example, max 10 with
				// decimalDigits 2 gives numeric(10, 2); when max is 0 the result is bare
				// "numeric".
				if(max!=0 && decimalDigits != 0){
					type = "numeric("+max+", "+decimalDigits+")";
				}else{
					if(max!=0){
						type = "numeric("+max+")";
					}
				}
			}else if(type.equalsIgnoreCase("decimal")){				
				if(max!=0 && decimalDigits != 0){
					type = "decimal("+max+", "+decimalDigits+")";
				}else{
					if(max!=0){
						type = "decimal("+max+")";
					}
				}
			}else if(type.equals("decfloat")){
				/**
				 * decfloat precision is capped at 34
				 */
				if(max > 34){
					type = "decfloat(34)";
				}else{
					type = "decfloat("+max+")";
				}
			}else if(type.equals("double")){
				// Capped at 64, so max 80 gives double(64).
				if(max > 64){
					type = "double(64)";
				}else{
					type = "double("+max+")";
				}
			}
			return type;
		}else{
			return type;
		}				
	}
}
