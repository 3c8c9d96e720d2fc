/*
 * A circular bounded buffer between a producer that calls add and a consumer that calls remove,
 * which can also pause the producer for debugging. Both ends synchronize on the queue and poll
 * with 20 ms timed waits. add records each object in storedRecords, then blocks while the buffer
 * is full or isBreak reports a pause. A pause happens before play, when a breakpoint fires on the
 * current record, or when the step index reaches the step count. play and setStepCount reset the
 * stepping state, and getProperties gives the controller a snapshot of counters and recent
 * records.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.debug.breakpoint.IDMBreakPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMDebugQueue extends DMQueue {
	private static final Logger log = LoggerFactory.getLogger(DMDebugQueue.class);

	protected static int DEFAULT_QUEUE_SIZE = 64;
	private int m_QueueSize = 0;
	/**
	 * Start and end positions are equal both when the buffer is empty and when it is full, so this
	 * count is what tells the two states apart.
	 */
	private int m_ObjectInQueue = 0;

	private int m_StartPos = 0;
	private int m_EndPos = 0;

	private boolean bWaitForAdd = false;
	private boolean bWaitForRemove = false;

	/**
	 * A step count of -1 means no stepping, and a step index of -1 means play has not been called
	 * since the last reset.
	 */
	private volatile int iStepCount = -1;
	private volatile int iStepIndex = -1;
	private boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;

	private ArrayList<Object> m_QueueBuffer = null;
	private List<IDMBreakPoint> breakPoints;
	private Object currentObject;
	private String id;
	private List<DMRecord> storedRecords;
	private int maxStoredRecords = 10;
	private DMDebugConfig config;
	/**
	 * Holds the reason from the latest isBreak call (a String or the breakpoint that fired), or
	 * null when that call found no pause.
	 */
	private Object BreakBy = null;

	public DMDebugQueue(String id, DMDebugConfig config) {
		this(id, DEFAULT_QUEUE_SIZE, config);
	}

	public DMDebugQueue(String id, int size, DMDebugConfig config) {
		this.id = id;
		this.config = config;
		m_QueueSize = size;
		m_QueueBuffer = new ArrayList<Object>(m_QueueSize);
		// The list is synchronized because the controller changes it while the producer iterates
		// it in isBreak, which also locks it during iteration.
		breakPoints = Collections.synchronizedList(new ArrayList<IDMBreakPoint>());
		storedRecords = new LinkedList<DMRecord>();
		// Every slot is filled with null so that set(index) is valid for all positions from the
		// start.
		for (int i = 0; i < m_QueueSize; i++)
			m_QueueBuffer.add(i, null);
	}

	public String getId() {
		return id;
	}

	/**
	 * Resetting the index to -1 holds the producer again until the next play.
	 */
	public synchronized void setStepCount(int count) {
		showMsg("setStepCount " + count);
		iStepCount = count;
		iStepIndex = -1;
	}

	public void addBreakPoint(IDMBreakPoint breakPoint) {
		breakPoints.add(breakPoint);
	}

	/**
	 * The queue keeps its own list: the caller's elements are copied in, so later changes to the
	 * caller's list do not reach this queue.
	 */
	public void setBreakPoints(List<IDMBreakPoint> breakPoints) {
		this.breakPoints.clear();
		for (IDMBreakPoint breakPoint : breakPoints)
			addBreakPoint(breakPoint);
	}

	public IDMBreakPoint removeBreakPoint(int index) {
		return breakPoints.remove(index);
	}

	public void clearBreakPoints() {
		breakPoints.clear();
	}

	/**
	 * Counts every add call, including calls that return -1 without inserting; getProperties
	 * reports it under the LeftEndRecord key.
	 */
	private long RecordAdded = 0;

	public synchronized int add(Object o) {
		showMsg("adding...");
		currentObject = o;
		RecordAdded++;

		// The record is stored before any blocking, so a record held by a breakpoint already shows
		// in storedRecords; o must be a DMRecord.
		insertStoredRecord((DMRecord) o);

		try {
			// Block the producer while the queue is full or held by a breakpoint / step
			while (isFull() || isBreak()) {
				try {
					long t1 = System.currentTimeMillis();
					bWaitForRemove = true;
					// The timed wait releases the monitor so remove, play and setStepCount can
					// run, and the loop re-checks both conditions at least every 20 ms.
					wait(20);
					bWaitForRemove = false;
					LeftEndWaitTime += System.currentTimeMillis() - t1;

					// Once the right end is closed the object is dropped and -1 is returned
					// instead of a count.
					if (m_RightEndClosed) {
						return -1;
					}
				} catch (InterruptedException ex) {
				}

			}

		} catch (DMException ex) {
			// A breakpoint failure from isBreak reaches the producer as an unchecked exception.
			throw new RuntimeException(ex);
		}

		m_QueueBuffer.set(m_EndPos, o);
		LeftEndRecord++;

		moveEndPos();

		// notify is sent only when a consumer set the flag, meaning it is currently waiting.
		if (bWaitForAdd) {
			showMsg("\tnotify remove");
			notify();
		}

		showMsg("\tadded!");

		// Stepping example: with step count 3, play sets the index to 0; three adds raise it to 3,
		// and the fourth add blocks with "StepCount = 3". With step count -1 the index stays at 0,
		// so only breakpoints pause.
		doStep();

		return m_ObjectInQueue;
	}

	private void insertStoredRecord(DMRecord record) {
		// The same record reference offered twice in a row is stored only once.
		if (storedRecords.size() > 0 && storedRecords.get(0) == record)
			return;
		storedRecords.add(0, record);
		// Newest records are at index 0, and this call trims the oldest back to the limit.
		setMaxStoredRecords(maxStoredRecords);
	}

	public synchronized void play() {
		showMsg("play");
		iStepIndex = 0;
	}

	private void doStep() {
		if (iStepCount >= 0)
			iStepIndex++;
	}

	public synchronized boolean isBreak() throws DMException {
		Object tmpBreakBy = null;

		if (iStepIndex < 0) {
			tmpBreakBy = "Wait for Play...";
		} else if (iStepCount == 1 && iStepIndex == 0) {
			tmpBreakBy = null;
		} else {
			// The plugin named by getLeftEndName supplies the column metadata; the result can be
			// null when the config has no such plugin.
			ArrayList<DMMetaColumn> mataColumn = config.getPluginColumnMetaOutput(getLeftEndName());

			synchronized (breakPoints) {
			for (IDMBreakPoint breakpoint : breakPoints) {
				try {
					// The first breakpoint that fires wins. It receives the number of records
					// inserted so far, the current record and the columns.
					if (breakpoint.triggerBreak(LeftEndRecord, (DMRecord) currentObject, mataColumn)) {
						tmpBreakBy = breakpoint;
						break;
					}
				} catch (Exception ex) {
					String msg = "Exception ocurred in test breakpoint " + breakpoint + ". ";

					if (mataColumn == null)
						msg += " Unable to get column information!";

					throw new DMException(msg, ex);
				}
			}
			}

			// A firing breakpoint takes precedence over the step limit as the recorded reason.
			if (tmpBreakBy == null && iStepIndex == iStepCount)
				tmpBreakBy = "StepCount = " + iStepCount;
		}

		BreakBy = tmpBreakBy;

		return tmpBreakBy != null;
	}

	public synchronized Object remove() {
		showMsg("removing...");

		Object o;
		long t1;
		if (isEmpty()) {
			while (true) {
				try {
					t1 = System.currentTimeMillis();
					bWaitForAdd = true;
					wait(20);
					bWaitForAdd = false;
					RightEndWaitTime += System.currentTimeMillis() - t1;

					if (!isEmpty())
						break;
					// Emptiness is checked before closure, so items still buffered are drained
					// before null signals the end.
					if (m_LeftEndClosed)
						return null;
				} catch (InterruptedException ex) {
				}
			}
		}

		showMsg("\tcan remove now!");

		o = m_QueueBuffer.get(m_StartPos);
		// The slot is cleared so the buffer keeps no reference to an object that was already
		// handed out.
		m_QueueBuffer.set(m_StartPos, null);

		RightEndRecord++;

		moveStartPos();

		if (bWaitForRemove) {
			showMsg("\tnotify add");
			notify();
		}

		showMsg("\tremoved " + o);
		return o;

	}

	public DMRecord getCurrentRecord() {
		return (DMRecord) currentObject;
	}

	public boolean isEmpty() {
		return m_ObjectInQueue == 0;
	}

	public boolean isFull() {
		return m_ObjectInQueue == m_QueueSize;
	}

	/**
	 * One-slot example: after one add, start and end are both 0 with one object; this returns with
	 * the count at 0 and start left at 0.
	 */
	private void moveStartPos() {
		if ((m_StartPos == m_EndPos) && (m_ObjectInQueue == 0))
			return;

		if ((m_StartPos == m_EndPos) && (m_ObjectInQueue == 1)) {
			m_ObjectInQueue = 0;
			return;
		}

		// Wraps around: with 4 slots, a start position of 3 becomes 0.
		m_StartPos = m_StartPos == m_QueueSize - 1 ? 0 : m_StartPos + 1;

		m_ObjectInQueue--;
	}

	private void moveEndPos() {
		// When the buffer is full, neither the end position nor the count changes.
		if ((m_StartPos == m_EndPos) && (m_ObjectInQueue == m_QueueSize))
			return;

		m_EndPos = m_EndPos == m_QueueSize - 1 ? 0 : m_EndPos + 1;

		m_ObjectInQueue++;
	}

	public synchronized void dumpQueue() {
		showMsg("" + m_QueueBuffer);
		showMsg("Start:" + m_StartPos + ", End:" + m_EndPos + ", DataLength:" + m_ObjectInQueue);
	}

	public int getQueueSize() {
		return m_QueueSize;
	}

	public int getObjectInQueue() {
		return m_ObjectInQueue;
	}

	public boolean isLeftEndClosed() {
		return m_LeftEndClosed;
	}

	public boolean isRightEndClosed() {
		return m_RightEndClosed;
	}

	public synchronized void closeLeftEnd() {
		m_LeftEndClosed = true;
		// Wakes a waiting thread at once; without it, waiters would notice the closure only after
		// their 20 ms wait ran out.
		notify();
	}

	public synchronized void closeRightEnd() {
		m_RightEndClosed = true;
		notify();
	}

	public synchronized void setMaxStoredRecords(int count) {
		// The oldest records are removed from the tail; a count of 0 clears the list.
		while (storedRecords.size() > count)
			storedRecords.remove(storedRecords.size() - 1);
		maxStoredRecords = count;
	}

	public int getMaxStoredRecords() {
		return maxStoredRecords;
	}

	public synchronized DMRecord[] getStoredRecords() {
		DMRecord[] records = new DMRecord[storedRecords.size()];
		storedRecords.toArray(records);
		return records;
	}

	/**
	 * This snapshot is built without holding the queue lock, except for the stored-records copy.
	 */
	public Map<String, Object> getProperties() {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("id", id);
		ret.put("LeftEndRecord", RecordAdded);
		ret.put("RightEndRecord", RightEndRecord);
		ret.put("StepCount", iStepCount);
		ret.put("StepIndex", iStepIndex);
		ret.put("LeftEndClosed", m_LeftEndClosed);
		ret.put("RightEndClosed", m_RightEndClosed);
		ret.put("CurrentRecord", currentObject);
		ret.put("BreakBy", BreakBy);
		ret.put("storedRecords", getStoredRecords());
		return ret;
	}

	/**
	 * The body is empty, so every showMsg call discards its text.
	 */
	private void showMsg(String msg) {
	}
}
