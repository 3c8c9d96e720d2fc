/*
 * Command interface a caller uses to probe or stop a running BDMain.
 */
package com.lanmeren.bd.server;

public interface IBDCmdService {
	public Boolean isAlive();

	public void stop();

}
