/*
 * Pairs lowercase column type names with one-character codes: "0" for other, then "1" through "9",
 * "A" and "B". The two static lookups scan the constants and compare exactly, case included,
 * returning an empty string when nothing matches. getComboBoxList gives the names for a selection
 * list and adds "system", which has no constant.
 */
package com.lanmeren.trinity.lib.util;

import java.util.ArrayList;
import java.util.List;

public enum MetaColumnTypeEnum {

    OTHER( "other", "0"),

    TEXT( "text", "1"),

    NUMBER( "number", "2"),

    DATE( "date", "3"),

    TIME( "time", "4"),

    DATETIME( "datetime", "5"),

    BLOB( "blob", "6"),

    CLOB( "clob", "7"),

    TIMESTAMP( "timestamp", "8"),

    DECIMAL( "decimal", "9"),

    FLOAT( "float", "A"),

    DOUBLE( "double", "B"),

    ;

    private String typeName;

    private String typeIndex;

    private MetaColumnTypeEnum(String typeName,
                               String typeIndex) {
        this.typeName = typeName;
        this.typeIndex = typeIndex;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeIndex() {
        return typeIndex;
    }

    /**
     * Case-sensitive: "text" gives "1" but "Text" gives "". A null name matches nothing and also
     * gives "", as does "system" from the combo list.
     */
    public static String getTypeIndex(String typeName) {
        for (MetaColumnTypeEnum mct : values()) {
            if (mct.getTypeName().equals(typeName))
                return mct.getTypeIndex();
        }
        return "";
    }

    /**
     * Codes are compared exactly, so "a" gives "" while "A" gives "float".
     */
    public static String getTypeName(String typeIndex) {
        for (MetaColumnTypeEnum mct : values()) {
            if (mct.getTypeIndex().equals(typeIndex))
                return mct.getTypeName();
        }
        return "";
    }
    
    /**
     * Builds a new list on each call, in alphabetical order, with "system" placed between "other"
     * and "text".
     */
    public static List<String> getComboBoxList() {
        List<String> retList = new ArrayList<>();
        retList.add(BLOB.getTypeName());
        retList.add(CLOB.getTypeName());
        retList.add(DATE.getTypeName());
        retList.add(DATETIME.getTypeName());
        retList.add(DECIMAL.getTypeName());
        retList.add(DOUBLE.getTypeName());
        retList.add(FLOAT.getTypeName());
        retList.add(NUMBER.getTypeName());
        retList.add(OTHER.getTypeName());
        retList.add("system");
        retList.add(TEXT.getTypeName());
        retList.add(TIME.getTypeName());
        retList.add(TIMESTAMP.getTypeName());
       
        return retList;
    }
}
