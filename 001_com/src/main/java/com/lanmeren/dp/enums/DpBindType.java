/*
 * Four bind kinds: COLUMN, TABLE, DATABASE and VALUE.
 */
package com.lanmeren.dp.enums;

public enum DpBindType {
    COLUMN,
    TABLE,
    DATABASE,
    VALUE;
}
