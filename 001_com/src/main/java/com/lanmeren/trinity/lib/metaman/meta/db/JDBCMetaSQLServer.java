/*
 * Maps SQL Server type names to declaration text and to layout code strings, and names the
 * fixed-length types. getColumnTypeInDB checks names in order and returns at the first match,
 * otherwise the name unchanged. getColumnTypeInUI first tries its own table of names and then
 * falls back to LayoutTypeUtil.classify.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import com.lanmeren.trinity.lib.metaman.util.LayoutTypeUtil;

import java.sql.Connection;

public class JDBCMetaSQLServer extends JDBCMetaAbstract {

	
	public JDBCMetaSQLServer() {
		super();
	}
	
	public JDBCMetaSQLServer(Connection con) {
		super(con);
	}
	
	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		if ("numeric".equalsIgnoreCase(dataType) && size!= null && decimalDigits!= null) return dataType + "(" + size + ", " + decimalDigits + ")";
		if ("decimal".equalsIgnoreCase(dataType) && size!= null && decimalDigits!= null) return dataType + "(" + size + ", " + decimalDigits + ")";
		// Character and binary types need a non-zero size. A size of 0 falls through to the bare
		// type name.
		if ("char".equalsIgnoreCase(dataType) && size!= null && size!=0) return dataType + "(" + size + ")";
		if ("varchar".equalsIgnoreCase(dataType) && size!= null && size!=0) {
			// A size of Integer.MAX_VALUE or more becomes "(max)". For example, varchar at
			// Integer.MAX_VALUE gives "varchar(max)" and varchar 50 gives "varchar(50)".
			if (size>=Integer.MAX_VALUE) return dataType + "(max)";
			return dataType + "(" + size + ")";
		}
		if ("nchar".equalsIgnoreCase(dataType) && size!= null && size!=0) return dataType + "(" + size + ")";
		if ("nvarchar".equalsIgnoreCase(dataType) && size!= null && size!=0) {
			if (size>=Integer.MAX_VALUE) return dataType + "(max)";
			return dataType + "(" + size + ")";
		}
		if ("binary".equalsIgnoreCase(dataType) && size!= null && size!=0) return dataType + "(" + size + ")";
		if ("varbinary".equalsIgnoreCase(dataType) && size!= null && size!=0) {
			if (size>=Integer.MAX_VALUE) return dataType + "(max)";
			return dataType + "(" + size + ")";
		}
		
		// For these types, decimalDigits is the fractional-seconds scale. For example, time 7
		// gives "time(7)".
		if ("time".equalsIgnoreCase(dataType) && decimalDigits!= null) return dataType + "(" + decimalDigits + ")";
		if ("datetimeoffset".equalsIgnoreCase(dataType) && decimalDigits!= null) return dataType + "(" + decimalDigits + ")";
		if ("datetime2".equalsIgnoreCase(dataType) && decimalDigits!= null) return dataType + "(" + decimalDigits + ")";
		
		return dataType;
	}
	
	@Override
	public String getColumnTypeInUI(String dataType) {
		String layoutType="";
		// A null type gives "" without calling classify. The int and serial names are matched
		// case-sensitively, and the rest ignore case.
		if(dataType != null){
			if(dataType.equalsIgnoreCase("timestamp")){
		   	 	layoutType ="1";
		   	}
		    else if (dataType.equals("int2")){
		   	 	layoutType ="2";
		    }
		    else if (dataType.equals("int4")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("int8")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("float4")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("serial4")){
		    	layoutType ="2";
		    }
		    else if (dataType.equals("serial8")){
		     	layoutType ="2";
		    }
		    else if (dataType.equals("reltime")){
		    	layoutType ="4";
		    }
		    
		    else if (dataType.equalsIgnoreCase("binary")){
		    	layoutType ="6"; 
		    }
		    else if (dataType.equalsIgnoreCase("varbinary")){
		    	layoutType ="6"; 
		    }
		    else if("image".equalsIgnoreCase(dataType)){
		      	layoutType ="6";
		    }	
		    else if (dataType.equalsIgnoreCase("datetime2")){
		    	layoutType ="8"; 
		    }
		    // no specific mapping above, fall back to the generic classification
		    if (layoutType==""){
	    		layoutType = LayoutTypeUtil.classify(dataType);
	    	}
		    
		}
		return layoutType;
	}
	
	/**
	 * typename must not be null. Any case of "timestamp" gives 16, and every other name gives 0.
	 */
	public int getTimestampSize(String typename){
	if(typename.equalsIgnoreCase("timestamp")){
		return 16;
	}
	return 0;
	}
	
	@Override
	public boolean isFixedLength(String dbyType) {
		// After trimDBType, only char, nchar and binary count as fixed length. The var and max
		// forms do not.
		dbyType = trimDBType(dbyType);
		if ("char".equalsIgnoreCase(dbyType)) return true;
		if ("nchar".equalsIgnoreCase(dbyType)) return true;
		if ("binary".equalsIgnoreCase(dbyType)) return true;
		
		return false;
	}
	
}
