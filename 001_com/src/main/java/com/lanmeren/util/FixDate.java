package com.lanmeren.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Normalizes date text written in one of the common layouts (year first with -, / or . or
 * nothing between the parts, optionally followed by a time) into the given format. Text that is
 * no date gives null.
 */
public class FixDate {

	private static final String[] LAYOUTS = { "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMddHHmmss", "yyyyMMdd" };

	public String fixDate(String date, String format) {
		if (date == null)
			return null;
		String text = date.trim();
		for (String layout : LAYOUTS) {
			SimpleDateFormat in = new SimpleDateFormat(layout);
			in.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = in.parse(text, pos);
			if (d != null && pos.getIndex() == text.length()) {
				return new SimpleDateFormat(format).format(d);
			}
		}
		return null;
	}
}
