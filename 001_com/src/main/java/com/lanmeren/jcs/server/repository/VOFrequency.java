/*
 * Carries one schedule frequency record, with its link to a working calendar, as plain strings.
 * Values pass in and out unchanged, so the activate flags and the last check time stay in whatever
 * text form the caller stored, and each field is null until set.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A Frequency row of the repository as the JCS server's data store holds it.
 */
public class VOFrequency {

	private String frequencyUID;
	private String frequencyName;
	private String description;
	private String activate;
	private String lastCheckDateTime;
	private String wCActivate;
	private String wCalendarName;
	private String byWCalendar;
	private String wCalendarUID;
	private String wcDescription;

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public void setByWCalendar(String byWCalendar) {
		this.byWCalendar = byWCalendar;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFrequencyName() {
		return frequencyName;
	}

	public void setFrequencyName(String frequencyName) {
		this.frequencyName = frequencyName;
	}

	public String getFrequencyUID() {
		return frequencyUID;
	}

	public void setFrequencyUID(String frequencyUID) {
		this.frequencyUID = frequencyUID;
	}

	/**
	 * Kept as text, so any ordering or arithmetic on this time is left to the caller.
	 */
	public String getLastCheckDateTime() {
		return lastCheckDateTime;
	}

	public void setLastCheckDateTime(String lastCheckDateTime) {
		this.lastCheckDateTime = lastCheckDateTime;
	}

	/**
	 * getWCActivate and setWcActivate differ in letter case yet read and write the same wCActivate
	 * field.
	 */
	public String getWCActivate() {
		return wCActivate;
	}

	public void setWcActivate(String wCActivate) {
		this.wCActivate = wCActivate;
	}

	/**
	 * Likewise, getWCalendarName and setWcalendarName share the one wCalendarName field despite
	 * the different casing.
	 */
	public String getWCalendarName() {
		return wCalendarName;
	}

	public void setWcalendarName(String wCalendarName) {
		this.wCalendarName = wCalendarName;
	}

	public void setWCalendarUID(String wCalendarUID) {
		this.wCalendarUID = wCalendarUID;
	}

	public void setWcDescription(String wcDescription) {
		this.wcDescription = wcDescription;
	}
}
