/*
 * Maps generic column type names to this database's type names through a constructor-built table;
 * only varchar results get a length, and an unmapped type yields "".
 */
package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

public class DatabaseMSAccessImpl implements IDBTypeMapping {

	private Map<String,String> accessMap = new HashMap<String,String>();
	
	public DatabaseMSAccessImpl(){
		accessMap.put("blob", "longbinary");
		accessMap.put("clob", "longchar");
		accessMap.put("date", "datetime");
		accessMap.put("datetime", "datetime");
		accessMap.put("decimal", "integer");
		accessMap.put("number", "integer");
		accessMap.put("other", "varchar");
		accessMap.put("system", "varchar");
		accessMap.put("text", "varchar");		
		accessMap.put("time", "datetime");
		accessMap.put("timestamp", "datetime");
		accessMap.put("float","single");
		accessMap.put("double", "double");
	}
	
	@Override
	public String getDBType(String columnType,int max,int decimalDigits,String fixedLength,String dbtype){
		String type = "";
		if(accessMap.get(columnType) != null){
			type = accessMap.get(columnType);
		}else {
			return type;
		}
		// Other results are returned bare, so decimal and number both become "integer" whatever
		// max and decimalDigits are. A max of 0 gives varchar(1).
		if(type.equals("varchar")){
			if(max == 0){ max = 1; }
			type = "varchar("+max+")";
		}
		return type;
	}
}
