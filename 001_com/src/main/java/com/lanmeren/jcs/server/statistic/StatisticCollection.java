package com.lanmeren.jcs.server.statistic;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In memory collection of StatisticRecord.
 * 
 */
public class StatisticCollection {
	// collection of StatisticRecord
	// String is "taskUid + jobUid + stepUid"
	// synchronized for thread safety
	static private Map records = Collections.synchronizedMap(new HashMap());

	/**
	 * The timestamp is overwritten on each add, so re-adding a record saves it from the purge.
	 */
	static public synchronized void addRecord(String uid, StatisticRecord record) {
		// every record set with timestamp
		record.setTimestamp(Calendar.getInstance().getTimeInMillis());
		records.put(uid, record);
	}

	/**
	 * A new map over the same record objects. Changing the map does not touch records.
	 */
	static public synchronized Map copyRecords() {
		return Collections.synchronizedMap(new HashMap(records));
	}

	static public synchronized boolean removeRecord(String uid) {
		if (records.remove(uid) != null)
			return true;
		else
			return false;
	}

	/**
	 * Never returns null. An unknown uid gives an empty record that is not stored.
	 */
	static public synchronized StatisticRecord getRecord(String uid) {
		StatisticRecord record = (StatisticRecord) records.get(uid);
		if (record == null)
			record = new StatisticRecord();
		return record;
	}

	/**
	 * Generate the XML from the request
	 * 
	 * @param rc_key
	 * @param record
	 * @return xml string
	 */
	static public synchronized String generateReply(String rc_key, StatisticRecord record) {
		// Each requested counter defaults to 0, then takes the value of a stored counter with the
		// same name, ignoring case. The last match wins.
		for (Reccount reccount : (List<Reccount>) record.getReccounts()) {
			StatisticRecord rc = (StatisticRecord) records
					.get(record.taskUid + record.jobUid + record.stepUid);
			reccount.setValue(Long.valueOf(0L));
			if (rc != null) {
				for (Reccount reccount2 : (List<Reccount>) rc.reccounts) {
					if (reccount2.getName().equalsIgnoreCase(reccount.getName()))
						reccount.setValue(reccount2.getValue());
				}
			}
		}

		return new StatisticXMLGenerator(record).toXml();
	}

	// end of StatisticCollection
}
