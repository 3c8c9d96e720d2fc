/*
 * Drives one debug session over the queues of a DMDebugWrapper built from an XML document. init
 * must be called first: it creates the wrapper and keeps its config's queue map, which every other
 * method reads and casts to DMDebugQueue. play starts the task only once until stop clears
 * started, then releases every queue and waits on the wrapper. Step counts, breakpoints and
 * stored-record limits are forwarded to the queues, for all of them or one by id.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.debug.breakpoint.IDMBreakPoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;

public class DMDebugController implements IDMDebugController {

	private DMDebugWrapper wrapper;
	private DMDebugConfig config;
	/**
	 * True from the first play until stop; it decides whether play must start the task again.
	 */
	private boolean started = false;
	private HashMap<String, DMQueue> queues;
	private int maxStoredRecords = 10;

	public void init(Document document) throws Exception {
		wrapper = new DMDebugWrapper(document);
		config = wrapper.getConfig();
		queues = config.getQueues();
	}

	public void play() throws Exception {
		if (!started) {
			// SQL executors run before the task starts, and only on the first play after init or
			// stop.
			wrapper.runSQLExecutorBeforePlugin();
			wrapper.runTask();
			started = true;
		}
		for (DMQueue q : queues.values()) {
			DMDebugQueue queue = (DMDebugQueue) q;
			// Each queue's step index is reset to 0, which releases producers held in the "Wait
			// for Play..." state.
			queue.play();
		}
		wrapper.waitRunning();
	}

	/**
	 * Before the first play this reports false without asking the wrapper.
	 */
	public boolean isFinished() {
		if (!started)
			return false;
		return wrapper.isFinished();
	}

	public void stop() {
		wrapper.uninitializePlugin();
		started = false;
	}

	public void setStepCount(int stepCount) {
		for (DMQueue q : queues.values()) {
			DMDebugQueue queue = (DMDebugQueue) q;
			queue.setStepCount(stepCount);
		}
	}

	public void setStepCount(String queueId, int stepCount) {
		// queueId must name a loaded queue; otherwise queue is null and the call throws
		// NullPointerException.
		DMDebugQueue queue = (DMDebugQueue) queues.get(queueId);
		queue.setStepCount(stepCount);
	}

	/**
	 * Queues whose id is missing from bpMap keep their current breakpoints, and ids in bpMap that
	 * match no queue are ignored.
	 */
	public void setBreakpoints(Map<String, List<IDMBreakPoint>> bpMap) {
		for (DMQueue q : queues.values()) {
			DMDebugQueue queue = (DMDebugQueue) q;
			List<IDMBreakPoint> bp = bpMap.get(queue.getId());
			if (bp != null) {
				setBreakpoints(queue.getId(), bp);
			}
		}
	}

	public void setBreakpoints(String queueId, List<IDMBreakPoint> breakPoints) {
		DMDebugQueue queue = (DMDebugQueue) queues.get(queueId);
		queue.setBreakPoints(breakPoints);
	}

	public void clearBreakpoints(String queueId) {
		DMDebugQueue queue = (DMDebugQueue) queues.get(queueId);
		queue.clearBreakPoints();
	}

	public List<Map<String, Object>> getQueueProperties() {
		List<Map<String, Object>> ret = new LinkedList<Map<String, Object>>();
		for (DMQueue q : queues.values()) {
			DMDebugQueue queue = (DMDebugQueue) q;
			ret.add(queue.getProperties());
		}
		return ret;
	}

	public void setMaxStoredRecords(int count) {
		for (DMQueue q : queues.values()) {
			DMDebugQueue queue = (DMDebugQueue) q;
			queue.setMaxStoredRecords(count);
		}
		// The value is also kept here so that getMaxStoredRecords reports the last value applied
		// to the queues.
		maxStoredRecords = count;
	}

	public int getMaxStoredRecords() {
		return maxStoredRecords;
	}

}
