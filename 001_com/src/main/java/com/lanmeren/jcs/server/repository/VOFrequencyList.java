/*
 * Holds one entry of a frequency's time list: a frequency UID, a sequence number and integer
 * calendar fields, each 0 until set. Year, month, day and weekday each have both a plain field and
 * a *Num field.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A FrequencyList row of the repository as the JCS server's data store holds it.
 */
public class VOFrequencyList {

	private String frequencyUID;
	private int seq;
	private int yearNum;
	private int monthNum;
	private int dayNum;
	private int weekdayNum;
	private int hour;
	private int minute;
	private int year;
	private int month;
	private int day;
	private int weekday;

	/**
	 * getDay reads day, while setDayNum writes the separate dayNum field. The same split holds for
	 * month, weekday and year, so calling a *Num setter does not change what the matching getter
	 * returns.
	 */
	public int getDay() {
		return day;
	}

	public void setDayNum(int dayNum) {
		this.dayNum = dayNum;
	}

	public String getFrequencyUID() {
		return frequencyUID;
	}

	public void setFrequencyUID(String frequencyUID) {
		this.frequencyUID = frequencyUID;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getMonth() {
		return month;
	}

	public void setMonthNum(int monthNum) {
		this.monthNum = monthNum;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getWeekday() {
		return weekday;
	}

	public void setWeekdayNum(int weekdayNum) {
		this.weekdayNum = weekdayNum;
	}

	public int getYear() {
		return year;
	}

	public void setYearNum(int yearNum) {
		this.yearNum = yearNum;
	}
}
