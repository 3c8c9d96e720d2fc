/*
 * Holds the one-letter codes that mark a notification destination as a user or a group.
 */
package com.lanmeren.jcs.server.notification;

/**
 * Notification destination type.
 */
class DestinationType {
	static String userType = "U";
	static String groupType = "G";
}
