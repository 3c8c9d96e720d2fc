/*
 * Holds the values a dependency expression is evaluated against: the depended-on item's current
 * transaction date, task date, time and status, its last-run counterparts, and the evaluating
 * item's own dates. Function classes read it through the getters; for example, LTD() calls
 * getDepLastTaskDate(). Each combined date-time is a long packed as date * 10000 + time, so a
 * yyyyMMdd date and an HHmm time become one yyyyMMddHHmm number. The last-run fields start at -1
 * (status at null), meaning unset, and their getters then fall back to the matching current value.
 */
package com.lanmeren.trinity.dependency.expression;

public class DepObject {
	private int depTxDate = 0;
	private long depTxDateTime = 0;
	private int depTaskDate = 0;
	private int depTaskTime = 0;
	private long depTaskDateTime = 0;
	private String depTaskStatus = "";
	
	/**
	 * -1 marks each last-run field as unset. The getters test for exactly -1, so storing -1 later
	 * also restores the fallback to the current value.
	 */
	private int depLastTxDate = -1;
	private long depLastTxDateTime = -1;
	private int depLastTaskDate = -1;
	private int depLastTaskTime = -1;
	private long depLastTaskDateTime = -1;
	private String depLastTaskStatus = null;
	
	/**
	 * Values for the evaluating item itself; unlike the last-run fields they have no fallback and
	 * default to 0.
	 */
	private int thisTxDate = 0;
	private long thisTxDateTime = 0;
	private int thisTaskDate = 0;
	private int thisTaskTime = 0;
	private long thisTaskDateTime = 0;
	
	public int getDepTxDate() {
		return depTxDate;
	}
	public void setDepTxDate(int depTxDate) {
		this.depTxDate = depTxDate;
	}
	public long getDepTxDateTime() {
		return depTxDateTime;
	}
	public void setDepTxDateTime(long depTxDateTime) {
		this.depTxDateTime = depTxDateTime;
	}
	public void setDepTxDateTime(int txDate, int txTime) {
		// Multiplying by the long 10000L forces long arithmetic, because an int product would
		// overflow: 20200315 * 10000 exceeds Integer.MAX_VALUE. With time 1430 the result is
		// 202003151430.
		this.depTxDateTime = txDate * 10000L + txTime;
	}
	public int getDepTaskDate() {
		return depTaskDate;
	}
	public void setDepTaskDate(int depTaskDate) {
		this.depTaskDate = depTaskDate;
	}
	public int getDepTaskTime() {
		return depTaskTime;
	}
	public void setDepTaskTime(int depTaskTime) {
		this.depTaskTime = depTaskTime;
	}
	public long getDepTaskDateTime() {
		return depTaskDateTime;
	}
	public void setDepTaskDateTime(long depTaskDateTime) {
		this.depTaskDateTime = depTaskDateTime;
	}
	public void setDepTaskDateTime(int depTaskDate, int depTaskTime) {
		this.depTaskDateTime = depTaskDate * 10000L + depTaskTime;
	}
	public String getDepTaskStatus() {
		return depTaskStatus;
	}
	public void setDepTaskStatus(String depTaskStatus) {
		this.depTaskStatus = depTaskStatus;
	}
	/**
	 * Returns depTxDate until a last transaction date is set, so expressions on the last run see
	 * the current one when no earlier run exists.
	 */
	public int getDepLastTxDate() {
		if(depLastTxDate == -1)
			return depTxDate;
		else
			return depLastTxDate;
	}
	public void setDepLastTxDate(int lastTxDate) {
		this.depLastTxDate = lastTxDate;
	}
	public long getDepLastTxDateTime() {
		if(depLastTxDateTime == -1)
			return depTxDateTime;
		else
			return depLastTxDateTime;
	}
	public void setDepLastTxDateTime(long lastTxDateTime) {
		this.depLastTxDateTime = lastTxDateTime;
	}
	public void setDepLastTxDateTime(int txDate, int txTime) {
		this.depLastTxDateTime = txDate * 10000L + txTime;
	}
	public int getDepLastTaskDate() {
		if(depLastTaskDate == -1)
			return depTaskDate;
		else
		    return depLastTaskDate;
	}
	public void setDepLastTaskDate(int lastTaskDate) {
		this.depLastTaskDate = lastTaskDate;
	}
	public int getDepLastTaskTime() {
		if(depLastTaskTime == -1)
			return depTaskTime;
		else
			return depLastTaskTime;
	}
	public void setDepLastTaskTime(int lastTaskTime) {
		this.depLastTaskTime = lastTaskTime;
	}
	public long getDepLastTaskDateTime() {
		if(depLastTaskDateTime == -1)
			return depTaskDateTime;
		else
			return depLastTaskDateTime;
	}
	public void setDepLastTaskDateTime(long lastTaskDateTime) {
		this.depLastTaskDateTime = lastTaskDateTime;
	}
	public void setDepLastTaskDateTime(int lastTaskDate, int lastTaskTime) {
		this.depLastTaskDateTime = lastTaskDate * 10000L + lastTaskTime;
	}
	/**
	 * Null, not the empty string, is the unset marker here, so an explicitly stored empty status
	 * is returned as is rather than falling back.
	 */
	public String getDepLastTaskStatus() {
		if(depLastTaskStatus == null)
			return depTaskStatus;
		else
			return depLastTaskStatus;
	}
	public void setDepLastTaskStatus(String lastTaskStatus) {
		this.depLastTaskStatus = lastTaskStatus;
	}
	public int getThisTxDate() {
		return thisTxDate;
	}
	public void setThisTxDate(int thisTxDate) {
		this.thisTxDate = thisTxDate;
	}
	public long getThisTxDateTime() {
		return thisTxDateTime;
	}
	public void setThisTxDateTime(long thisTxDateTime) {
		this.thisTxDateTime = thisTxDateTime;
	}
	public void setThisTxDateTime(int thisTxDate, int thisTxTime) {
		this.thisTxDateTime = thisTxDate * 10000L + thisTxTime;
	}
	public int getThisTaskDate() {
		return thisTaskDate;
	}
	public void setThisTaskDate(int thisTaskDate) {
		this.thisTaskDate = thisTaskDate;
	}
	public int getThisTaskTime() {
		return thisTaskTime;
	}
	public void setThisTaskTime(int thisTaskTime) {
		this.thisTaskTime = thisTaskTime;
	}
	public long getThisTaskDateTime() {
		return thisTaskDateTime;
	}
	public void setThisTaskDateTime(long thisTaskDateTime) {
		this.thisTaskDateTime = thisTaskDateTime;
	}
	public void setThisTaskDateTime(int thisTaskDate, int thisTaskTime) {
		this.thisTaskDateTime = thisTaskDate * 10000L + thisTaskTime;
	}
}
