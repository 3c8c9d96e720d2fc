/*
 * Maps generic column type names to DDL type strings using a constructor-built table. getDBType
 * sizes only text, numeric and decimal; other mapped types such as float are returned by name, and
 * an unmapped type yields "".
 */
package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

public class DatabaseNetezzaImpl implements IDBTypeMapping {
	private Map<String,String> netezzaMap = new HashMap<String,String>();		
	public DatabaseNetezzaImpl() {
		netezzaMap.put("blob", "blob");
		netezzaMap.put("clob", "clob");
		netezzaMap.put("date", "date");
		netezzaMap.put("datetime", "datetime");
		netezzaMap.put("decimal", "decimal");
		netezzaMap.put("number", "numeric");
		netezzaMap.put("other", "text");
		netezzaMap.put("system", "text");
		netezzaMap.put("text", "text");		
		netezzaMap.put("time", "time");
		netezzaMap.put("timestamp", "timestamp");
		netezzaMap.put("float", "float");
		netezzaMap.put("double","double");	
	}

	@Override
	public String getDBType(String columnType,int max,int decimalDigits,String fixedLength,String dbtype) {
	String type = "";
	if(netezzaMap.get(columnType) != null){
		type = netezzaMap.get(columnType);
		if(type.equals("text")){			
			// Here max is used as given, with no minimum of 1, for both the char and varchar
			// forms.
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
		}
		return type;
	}else{
		return type;
	}		
	}
}
