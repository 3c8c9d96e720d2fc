package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a generic column type to a SQL Server column definition. sourceType is lowercased for
 * substring checks, and an unknown columnType returns an empty string.
 */
public class DatabaseSQLServerImpl implements IDBTypeMapping{

	private Map<String, String> sqlServerMap;
	private String sourceType;
	
	public DatabaseSQLServerImpl(String sourceType){
		this.sourceType = sourceType.toLowerCase();
		sqlServerMap = new HashMap<>();
		sqlServerMap.put("blob", "varbinary(max)");
		sqlServerMap.put("clob","varchar(max)");
		sqlServerMap.put("date", "datetime");
		sqlServerMap.put("datetime","datetime");
		sqlServerMap.put("decimal","decimal");
		sqlServerMap.put("number", "numeric");
		sqlServerMap.put("other","text");
		sqlServerMap.put("system","text");
		sqlServerMap.put("text", "text");
		sqlServerMap.put("time","time");
		sqlServerMap.put("timestamp","datetime");
		sqlServerMap.put("float","float");
		sqlServerMap.put("double","float");
	}

	public String getDBType(String columnType, int max, int decimalDigits, String fixed, String dbtype) {
		String type = "";
		if(sqlServerMap.get(columnType) != null){
			type = sqlServerMap.get(columnType);
			// Nonzero decimalDigits marks Unicode text and selects the n-types in the helpers.
			// With empty fixed, only lengths below 5 are fixed-length.
			if(type.equals("text")){
				if(fixed == null || fixed.trim().equals("")){
					if(max < 5){
						type = convertUITypeTextIsFixedLength(max, decimalDigits);
					}else{
						type = convertUITypeTextNotFixedLength(max, decimalDigits);						
					}
				}else if(fixed.trim().equals("true")){
					type = convertUITypeTextIsFixedLength(max, decimalDigits);
				}else if(fixed.trim().equals("false")){
					type = convertUITypeTextNotFixedLength(max, decimalDigits);
				}
			}else if(type.equals("numeric")){
				if(max != 0 && decimalDigits != 0){
					type = "numeric("+max+", "+decimalDigits+")";
				}else if(max != 0){
					// For Oracle sources only precision 38 without scale changes, to float. Any
					// other precision keeps plain numeric.
					if(sourceType.indexOf("oracle") != -1){
						if(max == 38 && decimalDigits == 0){
							type = "float";								
						}		
					}else{
						type = "numeric("+max+")";
					}					
				}
			}else if(type.equalsIgnoreCase("decimal")){
				if(max != 0 && decimalDigits != 0){
					type = "decimal("+max+", "+decimalDigits+")";
				}else if(max != 0){
					// For PostgreSQL sources only 131089 changes, to float. Any other precision
					// keeps plain decimal.
					if(sourceType.indexOf("postgresql") != -1){
						// Unbounded PostgreSQL decimal maps to float
						if(max == 131089){
							type = "float";								
						}
					}else{
						type = "decimal("+max+")";
					}
				}
			}else if(type.equals("time")){
				// decimalDigits is used as fractional-seconds precision, so 3 gives time(3).
				type = "time("+decimalDigits+")";	
			}else if(type.equals("float")){
				//SQL Server float range 1 through 53
				if(max > 53){
					type = "float(53)";
				}else if(max <= 0){
					type = "float";
				}else{
					type = "float("+max+")";
				}					
			}
			return type;
		}	
		return type;
	}

	/**
	 * The method is used to UI text type is Non-fixed CHAR
	 */
	protected String  convertUITypeTextNotFixedLength(int max, int decimalDigits){
		String type;
		// The limits are 4000 for Unicode and 8000 otherwise. Max 5000 with nonzero decimalDigits
		// gives nvarchar(max), and with zero gives varchar(5000).
		if((decimalDigits != 0 && max > 4000) || (decimalDigits == 0 && max > 8000) || max >= Integer.MAX_VALUE) { 
			//If source is Unicode with Non-fixed CHAR, when set the max length to maximum number,
			//this is considered as unlimited length, so the data type is up to designation.
			if(decimalDigits != 0){
				type = "nvarchar(max)";
			}else{
				type =  "varchar(max)";
			}
		}else{
			if(decimalDigits != 0){
				type = "nvarchar("+max+")";
			}else{
				type = "varchar("+max+")";
			}
		}
		return type;
	}
	
	/**
	 * The method is used to UI text type is fixed CHAR
	 */
	protected String convertUITypeTextIsFixedLength(int max, int decimalDigits){
		String type;
		if(decimalDigits != 0){//treated as Unicode CHAR, because SQL Server, maximum value of Unicode is nchar(4,000)
			// Unicode fixed length is clamped to 4000, so max 6000 gives nchar(4000).
			int length = (max > 4000)? 4000:max;
			type = "nchar("+length+")";
			
		}else{
			// This runs before the 8000 clamp, so 64000 becomes varchar(max) rather than
			// char(8000).
			if (max == 64000) {
				// CHAR with length 64000 is treated as varchar(max)
				type = "varchar(max)";
			}else{ //Non-unicode fixed length
				int length = (max > 8000)? 8000:max;
				type = "char("+length+")";
			}
		}
		return type;
	}
}
