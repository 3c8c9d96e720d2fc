/*
 * Watches the primary server from the standby and, once the primary stays silent long enough,
 * turns this server into the active one. loadConfig reads the primary address, the start time and
 * dead period in minutes, and an optional failover class, then startMonitor starts a
 * HeartbeatClient and a daemon thread that runs run. run polls the client every 10 seconds until
 * it reports a dead primary, then calls checkAndTakeover once. That method applies a second
 * elapsed-time gate, alerts, runs the PRE_FAILOVER command, loads and calls the failover class,
 * rewrites the opmode table in two databases, and runs the POST_FAILOVER command. The public
 * takeover runs the same steps with no heartbeat check, after resetting the task queue, mutexes
 * and agents.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.repository.JDBCPostgreSQL;
import com.lanmeren.jcs.server.standby.HeartbeatClient;
import com.lanmeren.jcs.server.utility.ExternalCommandUtils;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.TaskQueueManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;

import java.util.HashMap;

public class JCSServerHeartbeatMonitor implements Runnable {

	/**
	 * Single shared monitor, created on the first getInstance call.
	 */
	private static JCSServerHeartbeatMonitor instance;

	/**
	 * Both values are in minutes and are replaced by loadConfig when the properties parse;
	 * deadPeriod is also read by checkAndTakeover.
	 */
	private int startTime = 9;
	private int deadPeriod = 3;
	/**
	 * Default failover implementation; loadConfig replaces it only with a configured class that
	 * loads.
	 */
	private String failoverClass = "com.lanmeren.jcs.server.redundant.JCSServerTakeOver";

	private HeartbeatClient heartbeatClient = null;
	private Thread thread = null;
	/**
	 * Set just before the thread starts; cleared by stop or after the takeover attempt, and it
	 * ends the loop in run.
	 */
	private boolean running = false;

	private JCSServerHeartbeatMonitor() {

	}

	public static JCSServerHeartbeatMonitor getInstance() {

		if (instance == null) {
			instance = new JCSServerHeartbeatMonitor();
		}

		return instance;
	}

	/**
	 * The thread is joined before heartbeatClient is set to null, so run never reads the nulled
	 * field; the interrupt cuts the 10 second sleep short.
	 */
	public void stop() {

		if (thread != null && running) {
			running = false;
			thread.interrupt();
			try {
				thread.join();
	    	} catch (InterruptedException ie) {
	    	}
		}

		if (heartbeatClient != null) {
			heartbeatClient.stop();
			heartbeatClient = null;
			JCSLog.info(getClass(), "TCPServer Heartbeat Monitor stopped.");
		}
	}

	public void loadConfig() {

		String hostName = PropertyReader.getProperty("JCS_SERVER_PRIMARY_IP");
		// A missing or non-numeric port throws NumberFormatException, which is not caught here, so
		// nothing is started.
		int portNumber = Integer.valueOf(PropertyReader
				.getProperty("JCS_SERVER_PRIMARY_PORT_TCP"));

		try {
			String sValue = PropertyReader
					.getProperty("JCSSERVER_HEARTBEAT_MONITOR_START_TIME");
			// A missing or empty value keeps the default, and a non-numeric one is caught below,
			// which also keeps the default.
			if (sValue == null || sValue.length() <= 0) {
				JCSLog.error(JCSServerHeartbeatMonitor.class,
						"Read JCSSERVER_HEARTBEAT_MONITOR_START_TIME error.");
			} else {
				startTime = Integer.valueOf(sValue);
			}
		} catch (Exception e) {
			JCSLog.logException(JCSServerHeartbeatMonitor.class, e);
		}

		try {
			String sValue = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_DEAD_PERIOD");
			if (sValue == null || sValue.length() <= 0) {
				JCSLog.error(JCSServerHeartbeatMonitor.class,
						"Read JCSSERVER_HEARTBEAT_DEAD_PERIOD error.");
			} else {
				deadPeriod = Integer.valueOf(sValue);
			}
		} catch (Exception e) {
			JCSLog.logException(JCSServerHeartbeatMonitor.class, e);
		}

		try {
			String impleClass = PropertyReader.getProperty("JCSSERVER_FAILOVER_IMPL_CLASS");
			// Class.forName checks that the class loads before failoverClass changes; if it fails,
			// the exception is logged and the default stays.
			if (impleClass != null && impleClass.length() > 1) {
				Class.forName(impleClass);
				failoverClass = impleClass;
			}
		} catch (Exception e) {
			JCSLog.logException(JCSServerHeartbeatMonitor.class, e);
		}

		// Minutes become seconds here, so the defaults 9 and 3 pass as 540 and 180.
		startMonitor(hostName, portNumber, startTime * 60, deadPeriod * 60,
				failoverClass);
	}

	private void startMonitor(String hostName, int port, int startTime,
			int deadPeriod, String impleClass) {

		JCSLog.info(JCSServerHeartbeatMonitor.class, "========================================");
		JCSLog.info(JCSServerHeartbeatMonitor.class, "Initializing HeartBeat Service - Monitor");
		JCSLog.info(JCSServerHeartbeatMonitor.class, "----------------------------------------");
		JCSLog.info(JCSServerHeartbeatMonitor.class, "Start Time    : " + startTime);
		JCSLog.info(JCSServerHeartbeatMonitor.class, "Dead Time     : " + deadPeriod);
		JCSLog.info(JCSServerHeartbeatMonitor.class, "Imple. Class  : " + impleClass);
		JCSLog.info(JCSServerHeartbeatMonitor.class, "========================================");

		// The client is started before the thread, so run finds it in place, and running is set
		// before thread.start so the loop does not exit at once.
		heartbeatClient = new HeartbeatClient(hostName, port);
		heartbeatClient.setDeadPeriod(deadPeriod);
		heartbeatClient.start();

		thread = new Thread(this, "JCSServerHeartbeatMonitor");
		running = true;
		// Daemon, so this thread alone does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {

		while (running) {
			// Any one of these three keeps the loop waiting; the takeover path needs a dead
			// primary, an active client and an exceeded dead period all at once.
			if (heartbeatClient.isPrimaryAlive() || !heartbeatClient.isMonitoring()
					|| !heartbeatClient.isDeadPeriodExceeded()) {
				try {
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
				}
				continue;
			}

			// Only one attempt is made: the loop ends even when checkAndTakeover declines at its
			// own gate.
			checkAndTakeover();
			running = false;
			break;
		}
	}

	private void checkAndTakeover() {

		// This second gate compares the milliseconds since the last heartbeat with the deadPeriod
		// field as loaded, in minutes, so 3 means 180000 ms.
		if (JCSServerHBHealth.getInstance().isLongLife() == false) {
			long elapsedTime = JCSServerHBHealth.getInstance().elapsed();
			if ((elapsedTime > deadPeriod * 60 * 1000L) && (failoverClass != null)) {
				JCSLog.info(getClass(), "Takeover!");
				JCSLog.warn(getClass(), "Standby turns into takeover status.");
				// The client is stopped first so no more heartbeat work runs during the failover.
				heartbeatClient.stop();

				// The alert goes out before the failover steps, so it is sent even when those
				// steps fail.
				NoticeManager.createFromConfig().sendWatchdogAlert("Primary Server");

				try {
					ExternalCommandUtils.runExternalCommand(JCSServerHeartbeatMonitor.class, "prior failover", "PRE_FAILOVER");
					// newInstance needs a no-argument constructor; if one of the three caught
					// exceptions is thrown, the opmode updates and the POST_FAILOVER command are
					// skipped.
					JCSServerFailoverInterface failover = (JCSServerFailoverInterface) Class
							.forName(failoverClass).newInstance();
					failover.takeover();
					// Runs only after failover.takeover returns, so both opmode rows describe the
					// finished takeover.
					markStandbyOpMode();
					markPrimaryOpMode();
					ExternalCommandUtils.runExternalCommand(JCSServerHeartbeatMonitor.class,
							"post failover", "POST_FAILOVER");
				} catch (ClassNotFoundException cnfe) {
					JCSLog.logException(JCSServerHeartbeatMonitor.class, cnfe);
				} catch (InstantiationException ie) {
					JCSLog.logException(JCSServerHeartbeatMonitor.class, ie);
				} catch (IllegalAccessException iae) {
					JCSLog.logException(JCSServerHeartbeatMonitor.class, iae);
				}
			}
		}
	}

	/**
	 * Unlike checkAndTakeover, this neither checks heartbeat state nor stops heartbeatClient; the
	 * queue, mutex and agent resets come before the failover class runs.
	 */
	public void takeover() {

		JCSLog.info(getClass(), "Takeover!");
		JCSLog.warn(getClass(), "Standby turns into takeover status.");

		NoticeManager.createFromConfig().sendWatchdogAlert("Primary Server");

		try {
			TaskQueueManager.getInstance().reset();
			MutexManager.getInstance().restart();
			JCSAgentManager.getInstance().restart();

			ExternalCommandUtils.runExternalCommand(JCSServerHeartbeatMonitor.class, "prior failover", "PRE_FAILOVER");
			JCSServerFailoverInterface failover = (JCSServerFailoverInterface) Class
					.forName(failoverClass).newInstance();
			failover.takeover();
			markStandbyOpMode();
			markPrimaryOpMode();
			ExternalCommandUtils.runExternalCommand(JCSServerHeartbeatMonitor.class,
					"post failover", "POST_FAILOVER");
		} catch (ClassNotFoundException cnfe) {
			JCSLog.logException(JCSServerHeartbeatMonitor.class, cnfe);
		} catch (InstantiationException ie) {
			JCSLog.logException(JCSServerHeartbeatMonitor.class, ie);
		} catch (IllegalAccessException iae) {
			JCSLog.logException(JCSServerHeartbeatMonitor.class, iae);
		}
	}

	/**
	 * Uses the default connection factory, and inserts the standby/up row only when the truncate
	 * succeeded.
	 */
	private void markStandbyOpMode() {
		JDBCConnectionFactory dbFactory = new JDBCConnectionFactory();
		JDBCAccess da = dbFactory.getDataAccess();
		da.setDataSourceName("resetOPMode");
		if (da.isConnected()) {
			boolean bSucceeded = da.executeUpdate("TRUNCATE TABLE opmode");
			if (bSucceeded) {
				da.executeUpdate("INSERT INTO opmode (lastupdatetime, opmode, status) VALUES (to_char(now(), 'YYYY-MM-DD HH24:MI:SS'), 'standby', 'up')");
			}
			da.isValid();
		}
	}

	/**
	 * Connects with the separate POSTGRESQL_SOURCE_* properties and leaves one primary/down row
	 * there, inserted only after a successful truncate.
	 */
	private void markPrimaryOpMode() {
		JDBCPostgreSQL dbPostgreSQL = new JDBCPostgreSQL();
		HashMap<String, String> connParams = new HashMap<String, String>();
		connParams.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_SOURCE_DRIVERNAME"));
		connParams.put("DBURL", PropertyReader.getProperty("POSTGRESQL_SOURCE_DBURL"));
		connParams.put("USERNAME", PropertyReader.getProperty("POSTGRESQL_SOURCE_USERNAME"));
		connParams.put("PASSWORD", PropertyReader.getProperty("POSTGRESQL_SOURCE_PASSWORD"));
		dbPostgreSQL.setConnectionParams(connParams);
		dbPostgreSQL.setDataSourceName("resetPrimaryOPMode");
		if(dbPostgreSQL.isConnected()){
			boolean bSucceeded = dbPostgreSQL.executeUpdate("TRUNCATE TABLE opmode");
			if (bSucceeded) {
				dbPostgreSQL.executeUpdate("INSERT INTO opmode (lastupdatetime, opmode, status) VALUES (to_char(now(), 'YYYY-MM-DD HH24:MI:SS'), 'primary', 'down')");
			}
			dbPostgreSQL.isValid();
		}
	}

}
