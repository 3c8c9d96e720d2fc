/*
 * Converts between one-letter table type codes and display names. NOTES shares code "F" with
 * FUNCTION, so getViewType resolves "F" using the database type.
 */
package com.lanmeren.trinity.lib.metadata;

public enum MetaTableType {
	TABLE("T", "Table"),
	VIEW("V", "View"),
	SYNONYM("S", "Synonym"),
	FUNCTION("F","Function"),
	NOTES("F","Form");
	
	private String type;
	
	private String name;
	
	MetaTableType(String type, String name){
		this.type = type;
		this.name = name;
	}

	/**
	 * Matches the name case-insensitively; unknown names give "U".
	 */
	public static String getDbType(String name) {
		for (MetaTableType mtt : MetaTableType.values()) {
			if (mtt.name.equalsIgnoreCase(name)) {
				return mtt.type;
			}
		}
		return "U";
	}
	
	public static String getViewType(String type, String dbType) {
		if ("SAP".equals(dbType) && "F".equals(type)) {
			return "Function";
		} else if ("Notes".equals(dbType) && "F".equals(type)) {
			return "Form";
		}
		// Without the special cases above, "F" yields "Function" because FUNCTION is declared
		// before NOTES. Unknown codes give "Unidentified".
		for (MetaTableType mtt : MetaTableType.values()) {
			if (mtt.type.equals(type)) {
				return mtt.name;
			}
		}
		return "Unidentified";

	}

}
