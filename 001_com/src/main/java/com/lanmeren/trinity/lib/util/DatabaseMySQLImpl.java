/*
 * Maps generic column type names to DDL type strings using a table built in the constructor.
 * getDBType picks text types by length bands, fills in the maximum decimal precision and scale for
 * certain sizes, and caps float and double at 53. An unmapped type yields "".
 */
package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

public class DatabaseMySQLImpl implements IDBTypeMapping {
	private Map<String,String> mysqlMap = new HashMap<String,String>();
		
	public DatabaseMySQLImpl() {
	mysqlMap.put("blob", "longblob");
	mysqlMap.put("clob", "longtext");
	mysqlMap.put("date", "date");
	mysqlMap.put("datetime", "datetime");
	mysqlMap.put("decimal", "decimal");
	mysqlMap.put("number", "numeric");
	mysqlMap.put("other", "text");
	mysqlMap.put("system", "text");
	mysqlMap.put("text", "text");		
	mysqlMap.put("time", "time");
	// "year" matches no branch below, so year is returned as "year".
	mysqlMap.put("year", "year");
	mysqlMap.put("timestamp", "timestamp");	
	mysqlMap.put("float", "float");
	mysqlMap.put("double", "double");
	}

	@Override
	public String getDBType(String columnType,int max,int decimalDigits,String fixedLength,String dbtype){
		String type = "";
		if(mysqlMap.get(columnType) != null){
			type = mysqlMap.get(columnType);
			if(!columnType.equalsIgnoreCase("clob") && type.equals("text")){				
				if(max == 0){max=1;}
				// With "true", max up to 255 gives char, exactly 64000 gives text, and anything
				// else gives varchar. With "false", the bands are under 256 varchar, under 65536
				// text, under 16777216 mediumtext, and longtext above that. For example, 70000
				// with "false" gives mediumtext.
				if(fixedLength!=null && !fixedLength.trim().equals("")){
					if(fixedLength.trim().equals("true")){
						if(max<=255){
							type = "char("+max+")";
						}else{
							if(max==64000){
								type = "text";
							}else{
								type = "varchar("+max+")";
							}
						}
					}else if(fixedLength.trim().equals("false")){
						if(max<256){
							type = "varchar("+max+")";
						}else{
							if(max<65536){
								type = "text";
							}else if(max<16777216){
								type = "mediumtext";
							}else{
								type = "longtext";
							}
						}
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
				/**
				 * mysql: decimal 65 digits，and 30 decimalDigits
				 */
				if((max==131089 && decimalDigits==0) || 
				  (max == 65535 && decimalDigits == 0) || 
				  (max == 65536 && decimalDigits == 0)||
				  (max == Integer.MAX_VALUE && decimalDigits == 0)){
					
					max = 65;
					decimalDigits = 30;
					type = "decimal("+max+", "+decimalDigits+")";
			    }else{
			    	if(max!=0 && decimalDigits != 0){
						type = "decimal("+max+", "+decimalDigits+")";
					}else{
						if(max!=0){
							type = "decimal("+max+")";
						}
					}
			    }
			}else if(type.equals("float")){
				// The value is capped at 53. For example, max 60 with decimalDigits 0 gives
				// float(53), while max 17 with nonzero digits gives "double".
				if(max>53){
					max=53;
				}
				if(decimalDigits == 0){
					type = "float("+max+")";
				}else{
					if(max==17){
						type = "double";
					}else{
						type = "float("+max+", "+ decimalDigits+")";
					}
				}
			}else if(type.equals("double")){
				if(max>53){
					max=53;
				}
				// Zero decimalDigits gives bare "double" and ignores max.
				if(decimalDigits == 0){
					type = "double";
				}else{
					type = "double("+max+", "+decimalDigits+")";
				}				
			}
			return type;
		}else{
			return type;
		}				
	}

	
}
