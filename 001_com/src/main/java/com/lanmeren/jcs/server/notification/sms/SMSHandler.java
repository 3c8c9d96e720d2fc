/*
 * Declares an empty public class that has no fields or methods.
 */
package com.lanmeren.jcs.server.notification.sms;

public class SMSHandler
{
}
