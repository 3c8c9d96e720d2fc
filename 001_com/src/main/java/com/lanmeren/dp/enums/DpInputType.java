/*
 * Four input kinds: ROW, COLUMN, TABLE and DATABASE.
 */
package com.lanmeren.dp.enums;

public enum DpInputType {
    ROW,
    COLUMN,
    TABLE,
    DATABASE;
}
