/*
 * Checks how a recurrence produces dates: an all-day handler steps day by day from its start, an
 * end-date handler bounds the range, and a holiday handler drops or moves holiday dates according
 * to its action code, optionally within a list of working days.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanmeren.trinity.lib.runbyfreq.pattern.endhandler.EndDateHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.AllDayHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.holidayhandler.HolidayHandler;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecurrenceTest {

	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Builds the five-day run with day 3 as the only holiday and no working-day list, and formats
	 * each produced date as yyyyMMdd so whole lists can be compared.
	 */
	private List<String> days(int holidayAction) throws Exception {
		Recurrence rec = new Recurrence(null);
		rec.setHandler(new AllDayHandler(sdf.parse("20270101")));
		rec.setEndDateHandler(new EndDateHandler(sdf.parse("20270101"), sdf.parse("20270105")));
		rec.setHolidayHandler(new HolidayHandler(null, Arrays.asList("20270103"), holidayAction));
		List<String> ret = new ArrayList<>();
		for (Date d : rec.getDate()) {
			ret.add(sdf.format(d));
		}
		return ret;
	}

	@Test
	void daysRunToTheEndAndDropAHolidayWithoutAction() throws Exception {
		assertEquals(Arrays.asList("20270101", "20270102", "20270104", "20270105"), days(0));
	}

	@Test
	void holidayMovesToTheDayBefore() throws Exception {
		// With action 1 the holiday is replaced by the day before, so day 2 appears twice and the
		// list keeps five entries.
		assertEquals(Arrays.asList("20270101", "20270102", "20270102", "20270104", "20270105"), days(1));
	}

	@Test
	void aWorkingDayThatIsAlsoAHolidayMovesToTheWorkingDayBefore() throws Exception {
		List<String> workingDays = Arrays.asList("20270101", "20270102", "20270104", "20270105");
		Recurrence rec = new Recurrence(workingDays);
		rec.setHandler(new AllDayHandler(sdf.parse("20270101")));
		rec.setEndDateHandler(new EndDateHandler(sdf.parse("20270101"), sdf.parse("20270105")));
		rec.setHolidayHandler(new HolidayHandler(workingDays, Arrays.asList("20270104"), 1));
		List<String> ret = new ArrayList<>();
		// Day 3 is not a working day, so the holiday on day 4 moves back past it to day 2; the
		// preemptive timeout fails the test if the search for that earlier working day does not
		// end.
		for (Date d : assertTimeoutPreemptively(Duration.ofSeconds(2), () -> rec.getDate())) {
			ret.add(sdf.format(d));
		}
		assertEquals(Arrays.asList("20270101", "20270102", "20270102", "20270105"), ret);
	}
}
