/*
 * Lets callers probe liveness or end the process with status 0.
 */
package com.lanmeren.bd.server;

public class BDMainCmdService implements IBDCmdService{

	@Override
	public void stop(){
		System.exit(0);
	}

	@Override
	public Boolean isAlive(){
		return true;
	}
}
