/*
 * One-letter codes for job, database, file, OS and mail connections.
 */
package com.lanmeren.jcs.server.dispatcher;

public class ConnectionType {
	public static String jobType = "J";
	public static String databaseType = "D";
	public static String fileType = "F";
	public static String osType = "O";
	public static String mailType = "M";
}
