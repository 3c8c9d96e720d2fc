package com.lanmeren.tcpcmd;

/**
 * SYNC: the caller waits for the server's answer. ASYNC: the call is sent and not waited for.
 */
public enum InvokeType {
	SYNC, ASYNC
}
