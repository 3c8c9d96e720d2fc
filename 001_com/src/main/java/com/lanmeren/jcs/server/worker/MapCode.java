/*
 * String key constants for last step status, last step number, running count, last step reply code
 * and step size, visible only in this package.
 */
package com.lanmeren.jcs.server.worker;

class MapCode 
{
	static final String LAST_STEP_STATUS = "LASTSTEPSTATUS";
	static final String LAST_STEP_NUMBER = "LASTSTEPNUMBER";
	static final String RUNNING_COUNT = "RUNNINGCOUNT";
	static final String LAST_STEP_REPLY_CODE = "LASTSTEPREPLYCODE";
	static final String STEP_SIZE = "STEPSIZE";
}
