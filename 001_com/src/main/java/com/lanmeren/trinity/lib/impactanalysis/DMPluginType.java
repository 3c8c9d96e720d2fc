/*
 * The int constants tag DMPlugin's type, and the one-letter strings are relation, source and
 * target codes written into relation records.
 */
package com.lanmeren.trinity.lib.impactanalysis;

public interface DMPluginType {
	// plugin types
	public static final int I_READER = 1;
	public static final int I_TRANSFORMER = 2;
	public static final int I_WRITER = 3;
	
	public static final String TABEL = "T";
	public static final String READER = "R";
	public static final String TRANSFORMER = "X";
	public static final String WRITER = "W";
}
