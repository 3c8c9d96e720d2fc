/*
 * One-letter codes for the JDBC, database and FTP connection types, held in public, reassignable
 * static fields.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

public class ConnectionType {
    // connection type codes

    public static String JDBC = "J";
    public static String DATABASE = "D";
    public static String FTP = "F";
}
