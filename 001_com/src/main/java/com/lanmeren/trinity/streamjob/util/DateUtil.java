/*
 * Checks the "yyyy-MM-dd HH:mm:ss" format and moves wall-clock times between zones by formatting
 * an instant in one zone and reparsing the text as system-default local time. The Dates returned
 * hold shifted instants, cut to whole seconds.
 */
package com.lanmeren.trinity.streamjob.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtil {

	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static boolean isFormatValid(String time) {
		try {
			LocalDateTime.parse(time, formatter);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/**
	 * With a UTC+8 default zone and zoneId UTC, 12:00 UTC formats as "12:00:00", which is read
	 * back as 12:00 local, that is 04:00 UTC.
	 */
	public static Date offsetWithZone(Date date, ZoneId zoneId) {

		ZonedDateTime targetDateTime = date.toInstant().atZone(zoneId);
		String utcTime = targetDateTime.format(formatter);

		LocalDateTime localDateTime = LocalDateTime.parse(utcTime, formatter);

		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	public static Date getCurrentInUTC() {

		ZonedDateTime utcDateTime = ZonedDateTime.now(ZoneId.of("UTC"));
		String utcTime = utcDateTime.format(formatter);

		LocalDateTime localDateTime = LocalDateTime.parse(utcTime, formatter);

		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}


	/**
	 * The ISO offset is dropped and the clock reading is kept, so "...T10:00+02:00" becomes 10:00
	 * in the system default zone.
	 */
	public static Date getDateWithoutZoneAdjust(String time) {

		ZonedDateTime zonedDateTime = ZonedDateTime.parse(time);
		LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();

		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}
}
