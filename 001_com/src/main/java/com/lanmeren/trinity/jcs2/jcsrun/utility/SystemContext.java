/*
 * Holds process-wide state as public static fields that any class reads and writes directly. The
 * ST_ constants are key names for server and platform details, and the SUBFOLDER_ constants name
 * two folders.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * System context for system service
 */
public class SystemContext {
    public static final String ST_SERVERVERSION = "serverversion";
    public static final String ST_STARTUPTIME = "startuptime";
    public static final String ST_SERVERIP = "serverip";
    public static final String ST_TCPPORT = "tcpport";
    public static final String ST_SERVERTIME = "servertime";
    public static final String ST_OSNAME = "osname";
    public static final String ST_OSVERSION = "osversion";
    public static final String ST_OSARCH = "osarch";
    public static final String ST_JAVAVERSION = "javaversion";
    public static final String ST_JAVAVENDOR = "javavendor";

    public static final String SUBFOLDER_REPLIED = "replied";
    public static final String SUBFOLDER_UNREPLIED = "unreplied";
    

    public static String mid = "";
    public static Date expDate = null;

    public static String serverip = null;

    /**
     * Starts empty; the one list is shared, so an address added through any reference is seen by
     * every reader.
     */
    public static List<String> allowIP = new ArrayList<String>();
    
    //monitoring
    public static boolean monitorFlag = false;
    public static int processMonitorCount = 0;
}
