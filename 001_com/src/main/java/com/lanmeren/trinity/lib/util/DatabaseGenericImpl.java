/*
 * Maps generic column type names to DDL type strings using a fixed table built in the constructor.
 * getDBType then adds a length or precision for text, numeric, decimal, float and double, and
 * returns "" for an unmapped type.
 */
package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

public class DatabaseGenericImpl implements IDBTypeMapping {
	private Map<String,String> generalMap = new HashMap<String,String>();
		
	public DatabaseGenericImpl() {		
		generalMap.put("blob", "blob");
		generalMap.put("clob", "clob");
		generalMap.put("date", "date");
		generalMap.put("datetime", "datetime");
		generalMap.put("decimal", "decimal");
		generalMap.put("number", "numeric");
		generalMap.put("other", "text");
		generalMap.put("system", "text");
		generalMap.put("text", "text");		
		generalMap.put("time", "time");
		generalMap.put("timestamp", "timestamp");	
		generalMap.put("float", "float");
		generalMap.put("double", "double");
	}

	@Override
	public String getDBType(String columnType,int max,int decimalDigits,String fixedLength,String dbtype){
		String type = "";
		if(generalMap.get(columnType) != null){
			type = generalMap.get(columnType);
			// Zero is raised to 1. When fixedLength is blank, max 4 gives char(4) and max 5 gives
			// varchar(5).
			if(type.equals("text")){				
			    if(max==0){max=1;}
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
			}else if(type.equals("float")){
				// float and double always take max in parentheses, with no cap.
				type = "float("+max+")";
			}else if(type.equals("double")){
				type = "double("+max+")";
			}
			return type;
		}else{
			return type;
		}				
	}

	
}
