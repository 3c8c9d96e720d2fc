/*
 * Contract for components that can be started, stopped and queried for running state.
 */
package com.lanmeren.jcs.server.utility;

public interface JCSThreadInterface {
	public abstract void start();
	public abstract void stop();
	public abstract boolean isRunning();
}
