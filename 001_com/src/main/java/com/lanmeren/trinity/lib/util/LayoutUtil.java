/*
 * Translates between layout type names and one-character codes in both directions, trimming the
 * input and ignoring case. The codes are "1" to "9", then "A" and "B", the same as the indices in
 * MetaColumnTypeEnum, though the names here are capitalised differently.
 */
package com.lanmeren.trinity.lib.util;

public class LayoutUtil {

    /**
     * Checks each name in turn; for example, " datetime " gives "5" and "float" gives "A". Any
     * unknown name gives "0", and a null input throws NullPointerException.
     */
    public static String convertLayoutTypeToNum(String layoutType){
        if (layoutType.trim().equalsIgnoreCase("Text")) return "1";
        if (layoutType.trim().equalsIgnoreCase("Number")) return "2";
        if (layoutType.trim().equalsIgnoreCase("Date")) return "3";
        if (layoutType.trim().equalsIgnoreCase("Time")) return "4";
        if (layoutType.trim().equalsIgnoreCase("Datetime")) return "5";
        if (layoutType.trim().equalsIgnoreCase("Blob")) return "6";
        if (layoutType.trim().equalsIgnoreCase("Clob")) return "7";
        if (layoutType.trim().equalsIgnoreCase("TimeStamp")) return "8";
        if (layoutType.trim().equalsIgnoreCase("Decimal")) return "9";
        if (layoutType.trim().equalsIgnoreCase("FLOAT")) return "A";
        if (layoutType.trim().equalsIgnoreCase("DOUBLE")) return "B";
        return "0";
    }

    /**
     * The inverse of convertLayoutTypeToNum. Matching ignores case, so "a" also gives "FLOAT".
     * Unknown codes, including "0", give "Others", which convertLayoutTypeToNum maps back to "0".
     */
    public static String convertNumToLayoutType(String layoutType){
        if (layoutType.trim().equalsIgnoreCase("1")) return "Text";
        if (layoutType.trim().equalsIgnoreCase("2")) return "Number";
        if (layoutType.trim().equalsIgnoreCase("3")) return "Date";
        if (layoutType.trim().equalsIgnoreCase("4")) return "Time";
        if (layoutType.trim().equalsIgnoreCase("5")) return "Datetime";
        if (layoutType.trim().equalsIgnoreCase("6")) return "Blob";
        if (layoutType.trim().equalsIgnoreCase("7")) return "Clob";
        if (layoutType.trim().equalsIgnoreCase("8")) return "TimeStamp";
        if (layoutType.trim().equalsIgnoreCase("9")) return "Decimal";
        if (layoutType.trim().equalsIgnoreCase("A")) return "FLOAT";
        if (layoutType.trim().equalsIgnoreCase("B")) return "DOUBLE";
        return "Others";
    }
}
