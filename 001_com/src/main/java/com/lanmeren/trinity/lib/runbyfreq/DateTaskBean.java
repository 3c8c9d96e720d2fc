/*
 * Pairs one date with a list of time intervals, dropping any interval whose start and end hour and
 * minute were already added.
 */
package com.lanmeren.trinity.lib.runbyfreq;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateTaskBean {
	private Date date;
	private List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();
	private List<String> keyList = new ArrayList<String>();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<TimeIntervalBean> getTimeList() {
		return timeList;
	}

	/**
	 * Later intervals with a key already seen are dropped, even when they come in the same call; a
	 * null sourceList throws NullPointerException.
	 */
	public void addTimeList(List<TimeIntervalBean> sourceList) {
		for(TimeIntervalBean tib:sourceList){
			String key = tib.getStartHour() + "," + tib.getStartMin() + "," + tib.getEndHour() + "," + tib.getEndMin();
			if (!keyList.contains(key)) {
				keyList.add(key);
				timeList.add(tib);
			}
		}
	}
}
