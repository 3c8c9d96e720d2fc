/*
 * Turns the records held by StatisticCollection into text and reads one form back. serialize
 * writes one line per record, a step part followed by one prop part per counter, and parse splits
 * that text on the same separators into StatisticRecord objects. toJson writes a JSON object with
 * a recinfo array. Both writers work on a copyRecords snapshot, so changes made meanwhile do not
 * reach the output, and HashMap order decides record order.
 */
package com.lanmeren.jcs.server.statistic;

import com.lanmeren.jcs.server.log.JCSLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The StatisticRecord model to/from String converter
 * 
 */
public class StatisticStringHandler {
	/**
	 * Escaped form of RECORD_SEPARATOR, since split takes a regular expression and $ is an anchor
	 * there.
	 */
	private static final String RECORD_SEPARATOR_PATTERN = "<\\$>";
	private static final String RECORD_SEPARATOR = "<$>";
	private static final String PROP_SEPARATOR = "<&>";
	/**
	 * parse reads fields by position after splitting on this, so uids and counter names must not
	 * contain a colon to read back as written.
	 */
	private static final String FIELD_SEPARATOR = ":";
	private static final String STEP_KEY = "step";
	private static final String PROP_KEY = "prop";

	private static final String OPEN_BRACE = "{";
	private static final String CLOSE_BRACE = "}";
	private static final String OPEN_BRACKET = "[";
	private static final String CLOSE_BRACKET = "]";
	private static final String COMMA = ",";
	private static final String QUOTE = "\"";

	/**
	 * Convert the records of StatisticCollection to String
	 */
	public static String serialize() {
		// get a copy of all records in StatisticCollection
		Map m = StatisticCollection.copyRecords();
		StringBuffer buf = new StringBuffer();
		for (Iterator it = m.keySet().iterator(); it.hasNext();) {
			String lineStr = "";
			String uid_key = (String) it.next();
			StatisticRecord rcd = (StatisticRecord) m.get(uid_key);

			// A record with task t, job j, step s and counter rows=5 becomes
			// step:t:j:s<&>prop:rows:5<$>.
			lineStr = lineStr + STEP_KEY + FIELD_SEPARATOR + rcd.taskUid + FIELD_SEPARATOR
					+ rcd.jobUid + FIELD_SEPARATOR + rcd.stepUid;

			for (Reccount reccount : (List<Reccount>) rcd.getReccounts())
				lineStr += PROP_SEPARATOR + PROP_KEY + FIELD_SEPARATOR + reccount.getName()
						+ FIELD_SEPARATOR + reccount.getValue();

			buf.append(lineStr + RECORD_SEPARATOR);
		}

		return buf.toString();
	}

	public static String toJson() {
		Map m = StatisticCollection.copyRecords();
		StringBuffer buf = new StringBuffer();
		int count = 0;
		int total = m.size();
		// An empty collection yields an empty string, not an empty JSON object.
		if (total == 0)
			return "";
		buf.append("{" + QUOTE + "recinfo" + QUOTE + ":" + OPEN_BRACKET);
		for (Iterator it = m.keySet().iterator(); it.hasNext();) {
			count++;
			String uid_key = (String) it.next();
			StatisticRecord rcd = (StatisticRecord) m.get(uid_key);

			buf.append(OPEN_BRACE);
			String taskUidStr = QUOTE + "taskuid" + QUOTE + ":" + QUOTE + rcd.taskUid + QUOTE
					+ COMMA;
			String jobUidStr = QUOTE + "jobuid" + QUOTE + ":" + QUOTE + rcd.jobUid + QUOTE + COMMA;
			String stepUidStr = QUOTE + "stepuid" + QUOTE + ":" + QUOTE + rcd.stepUid + QUOTE
					+ COMMA;

			// add step information
			buf.append(taskUidStr);
			buf.append(jobUidStr);
			buf.append(stepUidStr);

			int total_c = rcd.getReccounts().size();
			int count_c = 0;

			// add reccounted properties, the last one closes the record
			for (Iterator i = rcd.getReccounts().iterator(); i.hasNext();) {
				count_c++;
				Reccount rc_p = (Reccount) i.next();
				// Values are written as JSON strings, e.g.
				// {"recinfo":[{"taskuid":"t","jobuid":"j","stepuid":"s","rows":"5"}]}.
				buf.append(QUOTE + rc_p.getName() + QUOTE + ":" + QUOTE + rc_p.getValue() + QUOTE);

				if (count_c != total_c)
					buf.append(COMMA);
				else
					buf.append(CLOSE_BRACE);
			}
			// a record without counters drops its trailing comma and is closed here
			if (total_c == 0)
				buf.replace(buf.length() - 1, buf.length(), CLOSE_BRACE);
			// Comparing count with total decides whether a comma follows or the array and outer
			// object are closed.
			if (count != total)
				buf.append(COMMA);
			else {
				buf.append(CLOSE_BRACKET);
				buf.append(CLOSE_BRACE);
			}
		}

		return buf.toString();
	}

	/**
	 * Convert String to StatisticRecord[]
	 */
	public static StatisticRecord[] parse(String input) {
		List ls = new ArrayList();
		// split drops trailing empty strings, so the final <$> written by serialize adds no empty
		// record.
		String[] inputs = input.split(RECORD_SEPARATOR_PATTERN);
		for (String line : inputs) {
			// A step or prop part with too few fields throws ArrayIndexOutOfBoundsException, which
			// is logged and drops that whole line.
			try {
				StatisticRecord rcd = new StatisticRecord();
				List ls_r = new ArrayList();
				String[] str = line.split(PROP_SEPARATOR);

				for (String prefix : str) {
					String[] items = prefix.split(FIELD_SEPARATOR);
					// Parts with any other first field are ignored, so an empty line still yields
					// a record with null uids and no counters.
					if (items[0].equalsIgnoreCase(STEP_KEY)) {
						rcd.taskUid = items[1];
						rcd.jobUid = items[2];
						rcd.stepUid = items[3];
					} else if (items[0].equalsIgnoreCase(PROP_KEY)) {
						Reccount rc = new Reccount();
						rc.setName(items[1]);
						try {
							// A non-number value is logged, and the counter is still added with a
							// null value.
							rc.setValue(Long.parseLong(items[2]));
						} catch (NumberFormatException e) {
							// value error
							JCSLog.f(StatisticStringHandler.class,
									e.getMessage() + " [" + items[1] + " gets non-number value "
											+ items[2] + "]");
						}
						ls_r.add(rc);
					}
				}

				rcd.setReccounts(ls_r);
				ls.add(rcd);

			} catch (ArrayIndexOutOfBoundsException e) {
				// error format
				JCSLog.f(StatisticStringHandler.class, e.getMessage() + " [" + line + "]");
			}
		}

		return (StatisticRecord[]) ls.toArray(new StatisticRecord[0]);
	}

	// end of Class
}
