/*
 * Failover implementation that makes this server the active one. takeover stops the standby
 * service if there is one, runs system initialization, creates each missing shared service on
 * JCSServerService, and then starts them. Services that already exist are reused and started
 * again. It then sets the worker counts from properties, starts the workers, and finally sets
 * SystemContext.shutdownRequested.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.backup.BackupManager;
import com.lanmeren.jcs.server.dispatcher.JobDispatcher;
import com.lanmeren.jcs.server.housekeeping.HousekeepingService;
import com.lanmeren.jcs.server.monitorstatistic.MonitorStatisticService;
import com.lanmeren.jcs.server.notification.EmailNotification;
import com.lanmeren.jcs.server.notification.ExCommandNotification;
import com.lanmeren.jcs.server.notification.HttpNotification;
import com.lanmeren.jcs.server.notification.SMSNotification;
import com.lanmeren.jcs.server.notification.SystemAlertService;
import com.lanmeren.jcs.server.pim.PimService;
import com.lanmeren.jcs.server.repository.DataStore;
import com.lanmeren.jcs.server.schedule.JobSchedule;
import com.lanmeren.jcs.server.statistic.StatCollection;
import com.lanmeren.jcs.server.system.SystemInitializer;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

public class JCSServerTakeOver implements JCSServerFailoverInterface {

	/**
	 * Read once, when the instance is created, which for the heartbeat monitor is just before
	 * takeover runs.
	 */
	private boolean mutexEnabled = MutexManager.getInstance().checkMutex;

	@Override
	public void takeover() {

		startServices();
	}

	private boolean startServices() {

		// Matches only the exact lowercase "true"; a missing property disables the PIM service.
		boolean pimServiceEnabled = "true".equals(PropertyReader
				.getProperty("PIM_SERVICE"));

		// The standby service is stopped before initialization so that the two roles do not run
		// together.
		if (JCSServerService.standbyService != null) {
			JCSServerService.standbyService.stop();
		}

		// Basic system initialization
		SystemInitializer.initialize();

		// Each null check keeps an instance that already exists and creates only the missing ones.
		if (JCSServerService.dataStore == null) {
			JCSServerService.dataStore = new DataStore();
		}

		if (JCSServerService.jobSchedule == null) {
			JCSServerService.jobSchedule = new JobSchedule();
		}

		if (JCSServerService.jobDispatcher == null) {
			JCSServerService.jobDispatcher = new JobDispatcher();
		}

		if (JCSServerService.statCollection == null) {
			JCSServerService.statCollection = new StatCollection();
		}

		if (JCSServerService.emailNotification == null) {
			JCSServerService.emailNotification = new EmailNotification();
		}

		if (JCSServerService.smsNotification == null) {
			JCSServerService.smsNotification = new SMSNotification();
		}

		if (JCSServerService.httpNotification == null) {
			JCSServerService.httpNotification = new HttpNotification();
		}

		if (JCSServerService.exCommandNotification == null) {
			JCSServerService.exCommandNotification = new ExCommandNotification();
		}

		if (JCSServerService.backupManager == null) {
			JCSServerService.backupManager = new BackupManager();
		}

		if (JCSServerService.monitorStatistic == null) {
			JCSServerService.monitorStatistic = new MonitorStatisticService();
		}

		if (JCSServerService.housekeepingService == null) {
			JCSServerService.housekeepingService = new HousekeepingService();
		}

		if (JCSServerService.systemAlertService == null) {
			JCSServerService.systemAlertService = new SystemAlertService();
		}

		// All services exist before any of them starts; dataStore starts first.
		JCSServerService.dataStore.start();
		JCSServerService.jobSchedule.start();
		JCSServerService.jobDispatcher.start();
		JCSServerService.statCollection.start();
		JCSServerService.emailNotification.start();
		JCSServerService.smsNotification.start();
		JCSServerService.httpNotification.start();
		JCSServerService.exCommandNotification.start();
		JCSServerService.backupManager.start();
		JCSServerService.monitorStatistic.start();
		JCSServerService.housekeepingService.start();
		// The alert service is always created but starts only in debug mode.
		if (SystemContext.debugEnabled) {
			JCSServerService.systemAlertService.start();
		}

		if (pimServiceEnabled) {
			if (JCSServerService.pimService == null) {
				JCSServerService.pimService = new PimService();
			}
			JCSServerService.pimService.start();
		}

		// Starts the JCS Worker

		int workerCount = 20;
		int auxWorkerCount = 5;
		int mutexWorkerCount = 5;

		// A missing or non-numeric NUMBER_OF_JCSWORKER1 throws NumberFormatException, which is
		// caught, so workerCount stays 20; the same holds for auxWorkerCount and 5.
		try {
			workerCount = Integer.valueOf(PropertyReader
					.getProperty("NUMBER_OF_JCSWORKER1"));
		} catch (NumberFormatException e) {
		}
		try {
			auxWorkerCount = Integer.valueOf(PropertyReader
					.getProperty("NUMBER_OF_JCSWORKER2"));
		} catch (NumberFormatException e) {
		}
		JCSWorkerManager.getInstance().setWorkerCounts(workerCount,
				auxWorkerCount);

		// The third count is read only when mutex checking is on; an empty, missing or non-numeric
		// value leaves 5.
		if (mutexEnabled) {
			try {
				String sWorkCnt = PropertyReader.getProperty("NUMBER_OF_JCSWORKER3");
				mutexWorkerCount = (sWorkCnt == null || sWorkCnt.equals("")) ? 5 : Integer
						.parseInt(sWorkCnt);
			} catch (NumberFormatException nfe) {
			}

			JCSWorkerManager.getInstance()
					.setMutexJobCount(mutexWorkerCount);
		}

		// Runs after every count is set, so the workers start with the configured sizes.
		JCSWorkerManager.getInstance().startWorkers();

		// Set only after all services and workers have started; takeover ignores the returned
		// true.
		SystemContext.shutdownRequested = true;

		return true;
	}
}
