/*
 * Numeric and one-letter codes for table, reader, transformer and writer roles.
 */
package com.lanmeren.trinity.impactanalysis.service;

public interface DMPluginType {
	int I_READER = 1;
	int I_TRANSFORMER = 2;
	int I_WRITER = 3;
	String TABEL = "T";
	String READER = "R";
	String TRANSFORMER = "X";
	String WRITER = "W";
}
