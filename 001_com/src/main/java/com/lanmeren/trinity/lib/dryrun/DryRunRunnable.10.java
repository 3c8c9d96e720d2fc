package com.lanmeren.trinity.lib.dryrun;
import com.lanmeren.trinity.web.model.DryRunResultDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class DryRunRunnable implements Runnable {
	private Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<>();

	private SseEmitter emitter;

	public List<String> getWorkingCalendarList(String wcUid) {
		List<String> retList = new ArrayList<>();
		Vector<Map<String, Object>> records = wcalendarListMap.get(wcUid);
		// An unknown calendar uid or one with no records yields an empty list.
		if (records == null || records.size() == 0) {
			return retList;
		}
		for (Map<String, Object> record : records) {
			String year = (String) record.get("YearNum");
			String month = (String) record.get("MonthNum");
			String day = (String) record.get("DayNum");
			// Month and day are zero-padded to two digits so each entry reads yyyyMMdd, e.g. year
			// "2024", month "3", day "7" gives "20240307".
			if (month.length() == 1) {
				month = "0" + month;
			}
			if (day.length() == 1) {
				day = "0" + day;
			}
			retList.add(year + month + day);
		}
		return retList;
	}

	/**
	 * Returns the wait time in minutes between the schedule time and the start time.
	 * Only the time of day is compared, not the date.
	 */
	private Integer getWaitTime(Date scheduleTime, java.util.Calendar startTime) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(scheduleTime);

		int et = startTime.get(java.util.Calendar.HOUR_OF_DAY)*60 + startTime.get(java.util.Calendar.MINUTE);
		int st = c.get(java.util.Calendar.HOUR_OF_DAY)*60 + c.get(java.util.Calendar.MINUTE);
		// Negative when the start time of day is earlier than the schedule time, e.g. 10:15
		// schedule and 09:30 start gives -45.
		return et-st;
	}

	private String getElapseTime(java.util.Calendar start, java.util.Calendar end) {
		int et = end.get(java.util.Calendar.HOUR_OF_DAY)*60 + end.get(java.util.Calendar.MINUTE);
		int st = start.get(java.util.Calendar.HOUR_OF_DAY)*60 + start.get(java.util.Calendar.MINUTE);
		// For example, 08:05 to 10:50 is 165 minutes, which formats as "02:45".
		int elapse = et - st;
		int h = elapse/60;
		int m = elapse%60;


		String rets = "";
		rets += h<10 ? "0"+h : ""+h;
		rets += ":";
		rets += m<10 ? "0"+m : ""+m;
		return rets;
	}

	private void sendPercentage(int p, String labelStr) {
		try {
			// An interrupt during this pause is caught and ignored.
			Thread.sleep( 1 );
		} catch (InterruptedException e1) {
		}
		Map<String, Object> map = new HashMap<>();
		map.put("Running", true);
		map.put("Percentage", p);
		map.put("label", labelStr);
		try {
			emitter.send(ObjectUtils.clone(map));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendComplateWithError(String msg) {
		Map<String, Object> map = new HashMap<>();
		map.put("Running", false);
		map.put("IsError", true);
		map.put("ErrorMsg",msg);

		try {
			emitter.send(ObjectUtils.clone(map));
			// If the send throws, complete is skipped and the stream stays open.
			emitter.complete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendComplate(DryRunResultDTO dto) {
		Map<String, Object> map = new HashMap<>();
		map.put("Running", false);
		map.put("IsError", false);
		map.put("Result",dto);

		try {
			emitter.send(ObjectUtils.clone(map));
			emitter.complete();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
