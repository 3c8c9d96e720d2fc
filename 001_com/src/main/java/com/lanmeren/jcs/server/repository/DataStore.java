package com.lanmeren.jcs.server.repository;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

/**
 * The data store service: runs DataStoreThread, which keeps the server's copy of the job definitions
 * (DataStoreSingleton) in step with the repository.
 */
public class DataStore implements JCSThreadInterface {

	private Thread thread;
	private DataStoreThread dataStoreThread;

	public void start() {
		dataStoreThread = new DataStoreThread();
		thread = new Thread(ThreadHouse.systemThreadGroup, dataStoreThread);
		thread.setDaemon(true);
		thread.setName("Data Store");
		thread.start();
		JCSLog.logInfo(DataStore.class, "JCSServer Data Store service started.");
	}

	public void stop() {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
			}
		}
		JCSLog.logInfo(DataStore.class, "JCSServer Data Store service stopped.");
	}

	public boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	/** True while the thread is paused (by a suspend); a store that never started counts as suspended. */
	public boolean isSuspended() {
		return dataStoreThread == null || dataStoreThread.isPaused();
	}

	/** The next cycle reloads everything from the repository. */
	public void reset() {
		if (dataStoreThread != null) {
			dataStoreThread.resetInitialization();
		}
	}

	public boolean isAlive() {
		return isRunning();
	}
}
