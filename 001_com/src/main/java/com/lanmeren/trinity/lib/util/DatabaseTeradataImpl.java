package com.lanmeren.trinity.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a generic column type to a Teradata column definition. sourceType is lowercased for
 * substring checks.
 */
public class DatabaseTeradataImpl implements IDBTypeMapping {
	private Map<String, String> teradataMap;
	private String sourceType;

	public DatabaseTeradataImpl(String sourceType) {
		this.sourceType = sourceType.toLowerCase();

		teradataMap = new HashMap<>();
		teradataMap.put("blob", "blob");
		teradataMap.put("clob", "clob");
		teradataMap.put("date", "date");
		teradataMap.put("datetime", "date");
		teradataMap.put("decimal", "decimal");
		teradataMap.put("number", "numeric");
		teradataMap.put("other", "text");
		teradataMap.put("system", "text");
		teradataMap.put("text", "text");
		teradataMap.put("time", "time");
		teradataMap.put("timestamp", "timestamp");
		teradataMap.put("float", "float");
		teradataMap.put("double", "float");
	}

	public String getDBType(String columnType, int max, int decimalDigits, String fixed, String dbtype) {

		// Teradata sources get the source dbtype back unchanged, null included, and the mapping is
		// skipped.
		if (sourceType.indexOf("teradata") != -1) {
			// fall back to original data type for teradata
			return dbtype;
		} else {
			// These Oracle checks run before the map lookup and return at once. Oracle long text
			// becomes long varchar. Other Oracle types fall through to the generic rules.
			if (sourceType.indexOf("oracle") != -1) {
				if ("number".equalsIgnoreCase(columnType)) {
					return "number"; // fall back to original data type for Oracle number column
				} else if ("text".equalsIgnoreCase(columnType) && "long".equalsIgnoreCase(dbtype)) {
					return "long varchar";
				} else if ("datetime".equalsIgnoreCase(columnType)) {
					// Oracle date columns map to timestamp(0) in Teradata
					return "timestamp(0)";
				} else if ("float".equalsIgnoreCase(columnType)) {
					return "float";
				}
			}

			String type = "";
			if (teradataMap.get(columnType) != null) {
				type = teradataMap.get(columnType);
				if (type.equals("text")) {
					// With empty fixed, only lengths below 5 become char. Any other fixed value
					// leaves plain text.
					if (fixed == null || fixed.trim().equals("")) {
						if (max < 5) {
							type = "char(" + max + ")";
						} else {
							type = "varchar(" + max + ")";
						}
					} else if (fixed.trim().equals("true")) { // char(n)
						type = "char(" + max + ")";
					} else if (fixed.trim().equals("false")) {
						// MySQL sources treat 65535 and 16777215 as unbounded. Other sources do so
						// only for Integer.MAX_VALUE.
						if (sourceType.indexOf("mysql") != -1) {
							if (max == 65535 || max == 16777215) {
								// If source is Non-fixed CHAR(n), when set the max length to maximum number,
								// this is considered as unlimited length, so the data type is up to
								// designation.
								type = "clob";
							} else {
								type = "varchar(" + max + ")";
							}
						} else {
							if (max == Integer.MAX_VALUE) { // If source is Non-fixed CHAR(n), when set the max length to
															// maximum number,
								// this is considered as unlimited length, so the data type is up to
								// designation.
								type = "clob";
							} else {
								type = "varchar(" + max + ")";
							}
						}
					}
				} else if (type.equals("numeric")) {
					if (max != 0 && decimalDigits != 0) {
						type = "numeric(" + max + ", " + decimalDigits + ")";
					} else if (max != 0) {
						type = "numeric(" + max + ")";
					}
				} else if (type.equalsIgnoreCase("decimal")) {
					if (max != 0 && decimalDigits != 0) {
						type = "decimal(" + max + ", " + decimalDigits + ")";
					} else if (max != 0) {
						// 131089 is treated as unbounded precision, so the result is bare decimal.
						if (max == 131089) {
							type = "decimal";
						} else {
							type = "decimal(" + max + ")";
						}
					}
				} else if (type.equals("float")) {
					// Max is used as given, so 15 gives float(15).
					type = "float(" + max + ")";
				}
				return type;
			}

			return type;
		}

	}
}
