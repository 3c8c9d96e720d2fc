package com.lanmeren.dm.dataqueue;

import com.lanmeren.dm.core.DMPlugin;

import java.util.ArrayDeque;

/**
 * The bounded queue between two plugins. The left end (a reader or transformer) adds records, the
 * right end takes them; add waits while the queue is full, remove while it is empty. When the left
 * end is closed and the queue is empty, remove gives null; when the right end is closed, add gives
 * -1.
 */
public class DMQueue {

	protected static int DEFAULT_SIZE = 1024;

	protected long LeftEndRecord = 0;
	protected long RightEndRecord = 0;
	protected long LeftEndWaitTime = 0;
	protected long RightEndWaitTime = 0;
	private String leftEndName;
	private DMPlugin leftEnd;
	private final int size;
	private final ArrayDeque<Object> buffer;
	private boolean leftEndClosed = false;
	private boolean rightEndClosed = false;

	public DMQueue() {
		this(DEFAULT_SIZE);
	}

	public DMQueue(int size) {
		this.size = size;
		this.buffer = new ArrayDeque<Object>(size);
	}

	public synchronized int add(Object o) {
		long t = System.currentTimeMillis();
		while (buffer.size() >= size && !rightEndClosed) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		LeftEndWaitTime += System.currentTimeMillis() - t;
		if (rightEndClosed)
			return -1;
		buffer.add(o);
		LeftEndRecord++;
		notifyAll();
		return buffer.size();
	}

	public synchronized Object remove() {
		long t = System.currentTimeMillis();
		while (buffer.isEmpty() && !leftEndClosed) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		RightEndWaitTime += System.currentTimeMillis() - t;
		Object o = buffer.poll();
		if (o != null) {
			RightEndRecord++;
			notifyAll();
		}
		return o;
	}

	public synchronized void closeLeftEnd() {
		leftEndClosed = true;
		notifyAll();
	}

	public synchronized void closeRightEnd() {
		rightEndClosed = true;
		notifyAll();
	}

	public synchronized int getObjectInQueue() {
		return buffer.size();
	}

	public long getLeftEndWaitTime() {
		return LeftEndWaitTime;
	}

	public long getRightEndWaitTime() {
		return RightEndWaitTime;
	}

	/** The leftendname of the configuration, else the id of the plugin that adds to the queue. */
	public String getLeftEndName() {
		return leftEndName != null && !leftEndName.isEmpty() ? leftEndName : leftEnd == null ? null : leftEnd.getUID();
	}

	public void setLeftEnd(DMPlugin plugin) {
		this.leftEnd = plugin;
	}


	public void setLeftEndName(String leftEndName) {
		this.leftEndName = leftEndName;
	}

}
