/*
 * Pairs one date with the time intervals scheduled on it. addTimeList appends intervals but skips
 * any whose start and end hour and minute were already added.
 */
package com.lanmeren.trinity.lib.jobexecution.preview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//日期类中包含多个时间类
public class DateTaskBean {

	private Date date;
	private List<TimeIntervalBean> timeList;
	private List<String> keyList;

	public DateTaskBean() {
		timeList = new ArrayList<>();
		keyList = new ArrayList<>();
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<TimeIntervalBean> getTimeList() {
		return timeList;
	}

	public void addTimeList(List<TimeIntervalBean> rSourceList) {

		for (TimeIntervalBean tib : rSourceList) {
			// An interval from 9:00 to 10:30 gets the key "9,0,10,30", and a later interval with
			// the same key is dropped, so the first one kept wins.
			String key = tib.getStartHour() + "," + tib.getStartMin() + "," + tib.getEndHour() + "," + tib.getEndMin();
			if (!this.keyList.contains(key)) {
				this.keyList.add(key);
				this.timeList.add(tib);
			}
		}
	}

}
