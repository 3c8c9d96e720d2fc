package com.lanmeren.bd.monitor;

import com.lanmeren.bd.BDException;

/**
 * Lifecycle of a background monitor: start() begins its work and stop() ends it. Either may fail
 * with BDException.
 */
public interface BDMonitor {

	/**
	 * start method to start an BDMonitor.
	 * 
	 * @throws BDException error when starting a BDMonitor
	 * 
	 * @see BDMonitor#stop()
	 */
	public void start() throws BDException;
	
	/**
	 * stop method to stop an BDMonitor.
	 * 
	 * @throws BDException error when stopping a BDMonitor
	 * 
	 * @see BDMonitor#start()
	 */
	public void stop() throws BDException;
	
}
