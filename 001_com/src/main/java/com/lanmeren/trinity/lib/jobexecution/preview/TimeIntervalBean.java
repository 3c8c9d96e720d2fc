package com.lanmeren.trinity.lib.jobexecution.preview;

/**
 * One time of day (start equals end) or a time window with an interval in minutes, read from a
 * frequency's time rule.
 */
public class TimeIntervalBean {
	private int startHour;
	private int startMin;
	private int endHour;
	private int endMin;
	private int interval;

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMin() {
		return startMin;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMin() {
		return endMin;
	}

	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
}
