/*
 * Holds single-letter codes as package-visible static strings, each field's value being the letter
 * in its own name.
 */
package com.lanmeren.jcs.server.notification;

/**
 * Notification timing codes.
 */
class NotificationTiming
{

   static String codeB = "B";

   static String codeC = "C";

   static String codeS = "S";

   static String codeE = "E";

   static String codeT = "T";

   static String codeO = "O";

   static String codeW = "W";

   static String codeX = "X";

   static String codeV = "V";

   static String codeR = "R";

   static String codeN = "N";
}
