package com.lanmeren.dm.core;

import com.lanmeren.dm.dataqueue.DMQueue;

/**
 * What readers, transformers and writers share: their settings, their data queue, their counters
 * and the error that stopped them. Each runs in a thread of its own.
 */
public abstract class DMPlugin implements Runnable {

	protected DMProperty prop = new DMProperty();
	protected DMQueue dataQueue;
	protected String description = "";
	protected volatile boolean initialized = false;
	protected volatile boolean interrupted = false;
	/** Set when the plugin stops before its work is done (e.g. initialization failed). */
	protected volatile boolean stopFlag = false;
	protected volatile long recordCount = 0;
	protected long startProcessTime = 0;
	protected long endProcessTime = 0;
	private String uid;
	private volatile Throwable error;
	protected volatile int returnCode = 0;

	/** The plugin's id in the job (set by the configuration). */
	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
		if (description.isEmpty())
			description = uid;
	}

	public String getName() {
		return uid != null ? uid : getClass().getSimpleName();
	}

	public DMProperty getProperty() {
		return prop;
	}

	public void setProperty(DMProperty prop) {
		this.prop = prop;
	}

	public DMQueue getDataQueue() {
		return dataQueue;
	}

	public void setDataQueue(DMQueue dataQueue) {
		this.dataQueue = dataQueue;
	}

	public long getRecordCount() {
		return recordCount;
	}

	/** "[id] process time: n ms". */
	public String getProcessTime() {
		long end = endProcessTime == 0 ? System.currentTimeMillis() : endProcessTime;
		return "[" + getName() + "] process time: " + (startProcessTime == 0 ? 0 : end - startProcessTime) + " ms";
	}

	/** Asks the plugin to stop at the next record. */
	public void interrupt() {
		interrupted = true;
	}

	/** The error that stopped the plugin, or null. */
	public Throwable getError() {
		return error;
	}

	public String getErrorText() {
		return error == null ? null : String.valueOf(error.getMessage());
	}

	public int getErrorCode() {
		return returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setError(Throwable e) {
		error = e;
		if (returnCode == 0)
			returnCode = 101;
	}

	public abstract void initialize() throws DMException;

	public void uninitialize() {
		initialized = false;
	}
}
