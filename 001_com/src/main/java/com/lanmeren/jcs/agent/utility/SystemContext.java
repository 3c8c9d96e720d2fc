/*
 * Holds process-wide settings as public static fields: fixed key and folder-name strings, plus
 * mutable values that any class can read or overwrite directly. None of the fields is synchronized
 * or volatile. The defaults shown hold until other code assigns new values.
 */
package com.lanmeren.jcs.agent.utility;

import com.lanmeren.jcs.agent.AgentProcessMonitor;
import com.lanmeren.jcs.agent.res.AgentResourceService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * system context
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
	public static final String ST_ENVVERSION = "envversion";
	public static final String ST_UPDATE_STATUS = "updatestatus";
	public static final String ST_AGENT_UPDATE_TIME = "agentupdatetime";
	
	/**
	 * Starts as an empty string, whereas expDate and serverip start as null, so callers test these
	 * fields in different ways.
	 */
	public static String mid = "";
	public static Date expDate = null;
	public static String serverip = null;

	/**
	 * A plain ArrayList shared by every caller through this static field; this class does nothing
	 * to coordinate adds and reads from different threads.
	 */
	public static List<String> allowIP = new ArrayList<String>();
	
	public static boolean monitorFlag = false;
	public static int processMonitorCount = 0;
	public static AgentProcessMonitor agentProcessMonitor;
	public static AgentResourceService agentResourceService;
	
	public static boolean useSSL = true;
	
	public static boolean debug = false;
}
