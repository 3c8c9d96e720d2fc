/*
 * Five handler kinds: SQL, JAVA, GROUP, PATTERN and FOLDER.
 */
package com.lanmeren.dp.enums;


public enum DpHandlerType {
    SQL,
    JAVA,
    GROUP,
    PATTERN,
    FOLDER;
}
