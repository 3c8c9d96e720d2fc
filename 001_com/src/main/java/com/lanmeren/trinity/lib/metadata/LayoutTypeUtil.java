/*
 * Maps a database type name to a one-character layout code using substring tests on its
 * upper-cased form, and returns "0" when nothing matches.
 */
package com.lanmeren.trinity.lib.metadata;

public class LayoutTypeUtil {
	/**
	 * according dbtype to classify layoutType.
	 * 
	 * @param dataType
	 * @return
	 */
	public static String classify(String dataType) {
		// Tests run in order and a later match overwrites an earlier one: "INTERVAL" first matches
		// INT for "2" and then becomes "4", "TIMESTAMP WITH TIME ZONE" goes from "4" to "8",
		// "NTEXT" goes from "1" to "7", and "DOUBLE PRECISION" ends as "B".
		String layoutType = "0";
		dataType = dataType.toUpperCase();
		if (dataType != null) {
			if (dataType.indexOf("CHAR")>-1 || dataType.indexOf("ROWID")>-1 || dataType.indexOf("TEXT")>-1 || dataType.equals("LONG")) {
				layoutType = "1"; 
			}

			if (dataType.indexOf("STRING")>-1 || dataType.indexOf("ENUM")>-1) {
				layoutType = "1"; 
			}

			if (dataType.indexOf("INT")>-1 || dataType.indexOf("SERIAL")>-1) {//For PostgreSQL,layoutType may be 2.
				layoutType = "2"; 
			}

			if (dataType.equals("DATE")) {
				layoutType = "3";
			}

			if (dataType.equals("TIME") || dataType.indexOf("INTERVAL")>-1 || dataType.indexOf("ZONE")>-1) {//For PostgreSQL,INTERVAL type must be 4.
				layoutType = "4"; 
			}

			if (dataType.equals("DATETIME") || dataType.indexOf("DATETIME")>-1) {
				layoutType = "5";
			}
			
			if (dataType.indexOf("BLOB")>-1 || dataType.indexOf("RAW")>-1 || dataType.indexOf("BFILE")>-1) {
				layoutType = "6";
			}
			
			if (dataType.indexOf("CLOB")>-1 || dataType.indexOf("NTEXT")>-1) {
				layoutType = "7";
			}
			
			if (dataType.equals("TIMESTAMP") || dataType.indexOf("TIMESTAMP")>-1) {
				layoutType = "8";
			}
			
			// NUM counts only when ENUM is absent, so "ENUM" keeps code "1".
			if (dataType.indexOf("DECIMAL")>-1 || dataType.indexOf("NUMBER")>-1 || dataType.indexOf("NUMERIC") > -1 || dataType.indexOf("MONEY") > -1 || dataType.indexOf("REAL")>-1 || (dataType.indexOf("NUM")>-1 && dataType.indexOf("ENUM")<0)) {
				layoutType = "9"; //layout data type is number
			}
			if (dataType.indexOf("FLOAT") > -1)
			{
				layoutType = "A";
			}
			if (dataType.indexOf("DOUBLE") > -1)
			{
				layoutType = "B";
			}
			
		}
		//no items found return "0"
		return layoutType;
	}

}
