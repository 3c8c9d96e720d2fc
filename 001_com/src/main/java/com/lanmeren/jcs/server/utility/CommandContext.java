/*
 * Defines the string keys for command parameters, such as host, port, job, flow, credentials, time
 * window and transaction-date settings, and the names of actions such as run, rerun and query.
 */
package com.lanmeren.jcs.server.utility;

public class CommandContext {
	public static final String KEY = "key";
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String COMMAND = "command";
	public static final String LIST_TYPE = "listtype";
	public static final String TASK_TYPE = "tasktype";
	public static final String JOB = "job";
	public static final String FLOW = "flow";
	public static final String RUNTIME_VARIABLE = "runtimevariable";
	public static final String OVERWRITE_VARIABLE = "overwritevariable";
	public static final String PRIORITY = "priority";
	public static final String TIME_WINDOW_BEGIN = "timewindowbegin";
	public static final String TIME_WINDOW_END = "timewindowend";
	public static final String EXTERNAL_ID = "externalid";
	public static final String RERUN_STEP = "rerunstep";
	public static final String RERUN_SINGLE_STEP = "rerunsinglestep";
	
	public static final String USER_ID = "userid";
	public static final String PASSWORD = "password";
	public static final String SESSION_UID = "sessionuid";
	
	/**
	 * These action names share the same lowercase string style as the parameter keys above.
	 */
	public static final String RUN = "run";
	public static final String RERUN = "rerun";
	public static final String QUERY = "query";
	public static final String QUERY_ERR_OUT = "queryerrout";
	public static final String BUS_ENTITY = "busentity";
	public static final String CATEGORY = "category";
	/**
	 * JOB_PARAM and FLOW_PARAM hold the same strings as JOB and FLOW, so either constant matches
	 * the same key.
	 */
	public static final String JOB_PARAM = "job";
	public static final String FLOW_PARAM = "flow";
	
	public static final String DAG = "dag";
	
	public static final String TIME = "time";
	public static final String DATE = "date";
	public static final String JOB_STREAM = "jobstream";
	public static final String TX_DATE = "txdate";
	public static final String TX_DATE_RULE = "txdaterule";
	public static final String TX_OFFSET_DAY = "txoffsetday";
	public static final String TX_DATE_VAR = "txdatevar";
}
