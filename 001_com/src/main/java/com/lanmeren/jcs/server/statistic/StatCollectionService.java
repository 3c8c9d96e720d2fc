package com.lanmeren.jcs.server.statistic;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Purge records from StatisticCollection
 * 
 */
public class StatCollectionService implements Runnable {
	/**
	 * The purge runs in the second whose value equals triggerSecond, about once a minute.
	 */
	static int triggerSecond = 1;// the trigger time of second
	static Calendar now;
	static Map statistics;
	static Long lastSnapshotTime = 0L;

	@Override
	public void run() {

		while (SystemContext.loggingEnabled) {
			try {
				now = Calendar.getInstance();
				if (now.get(Calendar.SECOND) == triggerSecond) {
					lastSnapshotTime = now.getTimeInMillis();
					// make a copy to statistics
					statistics = StatisticCollection.copyRecords();

					// check every records, remove unrenewed records
					for (Iterator i = new HashMap(statistics).keySet().iterator(); i.hasNext();) {
						String rc_key = (String) i.next();
						StatisticRecord record = (StatisticRecord) statistics.get(rc_key);
						// record was not renewed in the last minute, so check
						// timestamp
						if (record != null && (lastSnapshotTime - record.timestamp >= 60 * 1000)) {
							StatisticCollection.removeRecord(rc_key);
						}
					}
				}
				Thread.sleep(1000L);

			} catch (InterruptedException e) {
				JCSLog.c(StatCollectionService.class, e);
				break;
			} catch (Exception e1) {
				JCSLog.c(StatCollectionService.class, e1);
			}
		}

	}

}
