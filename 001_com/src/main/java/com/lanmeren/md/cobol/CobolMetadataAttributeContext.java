/*
 * Holds only string constants, the key names for COBOL-specific attribute entries such as group,
 * filler, level number, usage and sign.
 */
package com.lanmeren.md.cobol;

public abstract class CobolMetadataAttributeContext {
	public static final String COBOL_METADATA_ATTRIBUTE_GROUP = "GROUP";
	public static final String COBOL_METADATA_ATTRIBUTE_FILLER = "FILLER";
	public static final String COBOL_METADATA_ATTRIBUTE_LEVEL_NUMBER = "LEVEL_NUMBER";
	public static final String COBOL_METADATA_ATTRIBUTE_USAGE = "USAGE";
	public static final String COBOL_METADATA_ATTRIBUTE_SIGN = "SIGN";
}
