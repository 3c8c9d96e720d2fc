/*
 * Returns each day, from the start day onward, whose Calendar.MONTH is listed in momths; MONTH
 * counts from 0, so listing 0 selects every January day.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class YearlyHandler extends Handler {

	private List<Integer> momths;

	public YearlyHandler(Date startDate, List<Integer> momths) {
		super(startDate);
		this.momths = momths;

	}

	@Override
	public Date getNextDate() {

		do {
			if (isFirst) {
				isFirst = false;
			} else {
				addDay(1);
			}

			int momth = calendar.get(Calendar.MONTH);
			if (momths.contains(momth)) {
				return calendar.getTime();
			}

		} while (true);
	}

}
