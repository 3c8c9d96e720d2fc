/*
 * Maps a database column type name to a one-character layout code by substring and equality tests
 * on the uppercased name. Null or unmatched names get "0".
 */
package com.lanmeren.trinity.lib.metaman.util;

public class LayoutTypeUtil {

	/**
	 * Runs every test in order and never stops early, so each match overwrites the result and the
	 * last matching test wins. For example INTERVAL first matches INT ("2") and ends as "4", and
	 * TIMESTAMP WITH TIME ZONE matches ZONE ("4"), then TIMESTAMP ("8").
	 */
	public static String classify(String dataType) {
		String layoutType = LAYOUTTYPE_CODE_DATATYPE_UNKOWN;

		if (dataType != null) {
			dataType = dataType.toUpperCase();

			// Tests are case-insensitive because the name was uppercased. STRING and LONG must
			// match the whole name, so LONG RAW falls through to the BLOB test.
			if ((dataType.indexOf("CHAR") > -1) || (dataType.indexOf("ROWID") > -1) || (dataType.indexOf("TEXT") > -1)||("STRING".equals(dataType))||(dataType.indexOf("ENUM") > -1)||(dataType.equals("LONG")))
				layoutType = LAYOUTTYPE_CODE_DATATYPE_TEXT;

			if ((dataType.indexOf("INT") > -1) || (dataType.indexOf("SERIAL") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_INT;

			}

			if (dataType.equals("DATE"))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_DATE;

			}

			if ((dataType.equals("TIME")) || (dataType.indexOf("INTERVAL") > -1) || (dataType.indexOf("ZONE") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_TIME;

			}

			// DATE alone gives "3", but any name containing DATETIME ends here as "5".
			if ((dataType.equals("DATETIME")) || (dataType.indexOf("DATETIME") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_TIMEONLY;

			}

			if ((dataType.indexOf("BLOB") > -1) || (dataType.indexOf("RAW") > -1) || (dataType.indexOf("BFILE") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_BLOB;

			}

			// NTEXT first matched TEXT above ("1") and is moved to "7" here.
			if ((dataType.indexOf("CLOB") > -1) || (dataType.indexOf("NTEXT") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_CLOB;

			}

			if ((dataType.equals("TIMESTAMP")) || (dataType.indexOf("TIMESTAMP") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_BINARY;

			}

			// ENUM contains NUM, so the last test excludes it and enums keep the text code "1".
			if ((dataType.indexOf("DECIMAL") > -1) || (dataType.indexOf("NUMBER") > -1) || (dataType.indexOf("NUMERIC") > -1)

					|| (dataType.indexOf("MONEY") > -1) || (dataType.indexOf("REAL") > -1) || (dataType.indexOf("NUM") > -1 && dataType.indexOf("ENUM") < 0))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_DECIMAL;

			}

			if ((dataType.indexOf("FLOAT") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_FLOAT;

			}

			if ((dataType.indexOf("DOUBLE") > -1))

			{

				layoutType = LAYOUTTYPE_CODE_DATATYPE_DOUBLE;

			}

		}

		return layoutType;

	}

	/**
	 * Codes are single-character strings "0" to "9", then "A" and "B".
	 */
	public static final String LAYOUTTYPE_CODE_DATATYPE_INT = "2";

	public static final String LAYOUTTYPE_CODE_DATATYPE_TEXT = "1";

	public static final String LAYOUTTYPE_CODE_DATATYPE_DATE = "3";

	public static final String LAYOUTTYPE_CODE_DATATYPE_TIME = "4";

	public static final String LAYOUTTYPE_CODE_DATATYPE_TIMEONLY = "5";

	public static final String LAYOUTTYPE_CODE_DATATYPE_BLOB = "6";

	public static final String LAYOUTTYPE_CODE_DATATYPE_CLOB = "7";

	public static final String LAYOUTTYPE_CODE_DATATYPE_BINARY = "8";

	public static final String LAYOUTTYPE_CODE_DATATYPE_UNKOWN = "0";

	public static final String LAYOUTTYPE_CODE_DATATYPE_DECIMAL = "9";

	public static final String LAYOUTTYPE_CODE_DATATYPE_FLOAT = "A";

	public static final String LAYOUTTYPE_CODE_DATATYPE_DOUBLE = "B";

	
}
