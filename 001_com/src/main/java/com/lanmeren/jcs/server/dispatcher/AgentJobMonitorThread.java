/*
 * Polls the store's update timestamp every 20 seconds while SystemContext.loggingEnabled stays
 * true, and refreshes and scans agent jobs on each change.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.utility.SystemContext;

public class AgentJobMonitorThread implements Runnable {

	public AgentJobMonitorThread() {

	}

	public void run() {
		// updateCalendar 的时间戳变化时，重新加载 Agent 的作业信息
		Long lastTime = DataStoreSingleton.getInstance().getUpdateCalendar().getTimeInMillis();
		while (SystemContext.loggingEnabled) {
			Long newTime = DataStoreSingleton.getInstance().getUpdateCalendar().getTimeInMillis();
			if (!newTime.equals(lastTime)) {
				lastTime = newTime;
				AgentJobMonitor.refreshJobs();
				AgentJobMonitor.scanJobs();
			}
			// 每隔20秒钟扫描一次
			try {
				Thread.sleep(20000L);
			} catch (InterruptedException e) {
				// An interrupt only rechecks the loop flag; it does not end the thread.
				continue;
			}
		}
	}
}
