/*
 * Gives metadata implementations shared defaults: turning short type aliases such as int4 into
 * full SQL type names, mapping a column type to a UI layout code, and matching table names against
 * patterns that use % as the wildcard. Subclasses override the type methods for each database and
 * call checkPattern when filtering names.
 */
package com.lanmeren.trinity.lib.metaman;

import com.lanmeren.trinity.lib.metaman.util.LayoutTypeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractMetaData implements IMetaData{

	@Override
	public String getColumnTypeInDB(String dataType, Integer size, Integer decimalDigits) {
		// retrieve data types from target database, do not need to convert for other databases as its default implementation	
		if(dataType == null){
			return null;
		}
		// Anything from the first parenthesis on is dropped before the lookup, so "int4(10)"
		// becomes "int4" and is returned as "integer", and names not listed come back without
		// their size.
		if(dataType.indexOf("(") != -1){
			int left = dataType.indexOf("(");
			dataType = dataType.substring(0, left);
		}
		if(dataType.equals("int2")){
			return "smallint";
		}
		else if(dataType.equals("int4")){
			return "integer";
		}
		else if(dataType.equals("int8")){
			return "bigint";
		}
		else if(dataType.equals("bool")){
			return "boolean";
		}
		else if(dataType.equals("float4")){
			return "real";
		}
		else if(dataType.equals("float8")){
			return "double precision";
		}
		else if(dataType.equals("serial4")){
			return "serial";
		}
		else if(dataType.equals("serial8")){
			return "bigserial";
		}else{
			return dataType;
		}

	}

	@Override
	public String getColumnTypeInUI(String dataType) {
		// A null type returns ""; the types listed below get fixed codes, and any other type is
		// passed to LayoutTypeUtil.classify.
		String layoutType="";
		if(dataType!=null)
		{
			if(dataType.equals("int2")){
				layoutType="2";
				}
		if(dataType.equals("int4")){
			layoutType="2";
		}
		if(dataType.equals("int8")){
			layoutType="2";
		}
		
		if(dataType.equals("float4")){
			layoutType="2";
		}
		if(dataType.equals("serial4")){
			layoutType="2";
		}
		if(dataType.equals("serial8")){
			layoutType="2";
		}
		if(dataType.equals("reltime")){
			layoutType="4";
		}

			if(layoutType=="")
		layoutType=LayoutTypeUtil.classify(dataType);
		}
		return layoutType;
	}
	
	
	protected boolean checkPattern(String pattern, String tableName){
		if(pattern == null){
			return true;
		}
		if("%".equals(pattern)){
			return true;
		}
		boolean flag = false;
		int idx = pattern.indexOf("%");
		if(!(pattern.length()>0 && idx !=-1)){
			//a pattern without any % sign never matches
		}else{
			// Pattern.quote wraps the name in \Q...\E, and each % closes and reopens that quoting
			// around .+, so % stands for one or more characters: "T%" matches "TAB" but not "T".
			pattern = Pattern.quote(pattern).replace("%", "\\E.+\\Q");
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(tableName);
			if(m.matches()){
				flag = true;
			}
		}
		return flag;
	}
}
