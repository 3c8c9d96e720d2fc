package com.lanmeren.md;

/**
 * The Java type that a field of a source layout maps to.
 */
public enum JavaBasicType {
	UNKNOWN, STRING, SHORT, INTEGER, LONG, BIG_INTEGER, FLOAT, DOUBLE, BIG_DECIMAL
}
