/*
 * Maps a generic column type, with its length, scale and fixed-length flag, to a Vertica column
 * type string. The constructor fills a lookup table of base types, and getDBType refines the text,
 * number, decimal and float bases with the given length and scale. An unknown column type yields
 * an empty string.
 */
package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

public class DatabaseVerticaImpl implements IDBTypeMapping {
	private Map<String, String> verticaMap;

	public DatabaseVerticaImpl() {
		verticaMap = new HashMap<>();
		verticaMap.put("blob", "varbinary");
		verticaMap.put("clob", "varchar(65000)");
		verticaMap.put("date", "date");
		verticaMap.put("datetime", "datetime");
		verticaMap.put("decimal", "decimal");
		verticaMap.put("number", "number");
		verticaMap.put("other", "text");
		verticaMap.put("system", "text");
		verticaMap.put("text", "text");
		verticaMap.put("time", "time");
		verticaMap.put("timestamp", "timestamp");
		verticaMap.put("float", "float");
		verticaMap.put("double", "float");
	}

	public String getDBType(String columnType, int max, int decimalDigits, String fixed, String dbtype) {
		String type = "";
		// A column type missing from the table, null included, skips all mapping and returns the
		// empty string.
		if (verticaMap.get(columnType) != null) {
			type = verticaMap.get(columnType);
			if (type.equals("text")) {
				// With no fixed flag, lengths under 5 become char: max 3 gives char(3), max 20
				// gives varchar(20). A fixed value other than true or false leaves plain text.
				if (fixed == null || fixed.trim().equals("")) {
					if (max < 5) {
						type = "char(" + max + ")";
					} else {
						type = "varchar(" + max + ")";
					}
				} else if (fixed.trim().equals("true")) {
					type = "char(" + max + ")";
				} else if (fixed.trim().equals("false")) {
					type = "varchar(" + max + ")";
				}
			} else if (type.equals("number")) {
				// Precision over 8 becomes numeric, so max 12 with scale 2 gives numeric(12, 2).
				// Precision 8 or less gives int(max) and drops the scale.
				if (max > 8) {
					if (decimalDigits != 0) {
						type = "numeric(" + max + ", " + decimalDigits + ")";
					} else {
						type = "numeric(" + max + ")";
					}
				} else {
					type = "int(" + max + ")";
				}
			} else if (type.equalsIgnoreCase("decimal")) {
				// With max 0 the bare decimal is kept.
				if (max != 0 && decimalDigits != 0) {
					type = "decimal(" + max + ", " + decimalDigits + ")";
				} else if (max != 0) {
					type = "decimal(" + max + ")";
				}
			} else if (type.equalsIgnoreCase("float")) {
				type = "float(" + max + ")";
			}
			return type;
		}

		return type;
	}
}
