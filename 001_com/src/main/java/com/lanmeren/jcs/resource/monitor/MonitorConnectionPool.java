/*
 * Keeps one process-wide pool of JDBCAccess objects, created once in a static block from
 * DB_POOL_SIZE. In bounded mode the constructor creates poolSize entries named conn0 onward, and
 * borrowConnection blocks while none is idle. In unlimited mode, chosen by a size below 1, an
 * entry is created on demand whenever the idle list is empty. returnConnection closes the
 * connection, puts it back and wakes any waiting borrowers. Both methods are synchronized on the
 * instance, which is also the monitor for wait and notifyAll.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MonitorConnectionPool {
	private int poolSize = 0; // Number of total connections in the pool.
	private List idleConnections = Collections.synchronizedList(new ArrayList()); // Available connections in the pool.
	private static MonitorConnectionPool instance = null;
	private boolean unlimited = false;
	/**
	 * Advances only in unlimited mode and numbers the connections created on demand.
	 */
	int connectionCount = 0;
	private int waitingCount = 0;

	

	// create instance of this class to be used by all consumers.
	static {
		if (instance == null) {
			int dbPoolSize = 10;
			boolean noLimit = false;
			try {
				// Integer.parseInt throws NumberFormatException for a null or non-numeric value,
				// so 10 is kept. Zero or a negative value, for example -1, switches to unlimited
				// mode.
				dbPoolSize = Integer.parseInt(PropertyReader.getProperty("DB_POOL_SIZE"));

				if (dbPoolSize < 1) {
					noLimit = true;
				}
			} catch (NumberFormatException e) {
			}

			instance = new MonitorConnectionPool(dbPoolSize, noLimit);
		}
	}

	

	private MonitorConnectionPool(int poolSize, boolean isUnlimited) {
		this.poolSize = poolSize;
		this.idleConnections = Collections.synchronizedList(new ArrayList());
		this.unlimited = isUnlimited;

		// An unlimited pool starts empty; a bounded pool is filled at construction.
		if (!unlimited) {
			fillPool();
		}
	}

	

	public static int getIdleCount() {
		return instance.idleConnections.size();
	}

	public static int getWaitingCount() {
		return instance.waitingCount;
	}

	public static synchronized MonitorConnectionPool getInstance() {
		return instance;
	}

	public int getPoolSize() {
		return poolSize;
	}

	private synchronized boolean fillPool() {
		for (int i = 0; i < poolSize; i++) {
			JDBCAccess connection = new JDBCConnectionFactory().getDataAccess();
			connection.setDataSourceName("conn" + i);
			idleConnections.add(connection);
		}
		return true;
	}

	public synchronized JDBCAccess borrowConnection(Class filter) {
		JDBCAccess connection;

		// Adds an entry only when none is idle, so the remove below always finds one.
		if (unlimited) {
			if (idleConnections.isEmpty()) {
				connection = new JDBCConnectionFactory().getDataAccess();
				connection.setDataSourceName("conn" + connectionCount++);
				idleConnections.add(connection);
			}
		} else {
			// Loops rather than waiting once, because another borrower can take the freed entry
			// first and wait(60000) can time out while the list is still empty.
			while (idleConnections.isEmpty()) {
				waitingCount++;

				try {
					wait(60000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns null, so callers must be ready for a
					// null connection.
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return null;
				} finally {
					// Decrements in finally, so getWaitingCount counts only threads still inside
					// wait.
					waitingCount--;
				}
			}
		}

		connection = (JDBCAccess) idleConnections.remove(0);
		idleConnections.remove(connection);

		// The log lists the driver names of the remaining idle entries.
		if (PropertyReader.getProperty("LOGPRINT_MYSQL").equalsIgnoreCase("true")) {
			String s = "";

			// The body adds a comma only when s is non-empty, and the update then appends the
			// name, so two entries give "n1,n2".
			for (Iterator iterator = idleConnections.iterator(); iterator.hasNext(); s += ((JDBCAccess) iterator.next()).getDriverName()) {
				s += s.length() == 0 ? "" : ",";
			}

			JCSLog.log(4, getClass(), filter.getSimpleName() + " borrowed JDBC Connection " + connection.getDriverName() + " [" + s + "].");
		}

		return connection;
	}

	public synchronized void returnConnection(Class filter, JDBCAccess connection) {
		// A null connection is ignored apart from an optional warning, and waiting borrowers are
		// not woken.
		if (connection == null) {
			if (PropertyReader.getProperty("LOGPRINT_MYSQL").equalsIgnoreCase("true")) {
				JCSLog.warn(getClass(), filter.getSimpleName() + " returned a null JDBC Connection!");
			}

			return;
		}

		// Idle entries are kept closed.
		connection.closeConnection();

		// The contains check stops a second return of the same object from adding a duplicate.
		if (!idleConnections.contains(connection)) {
			idleConnections.add(connection);
		}

		String s = "";
		for (Iterator iterator = idleConnections.iterator(); iterator.hasNext(); s += ((JDBCAccess) iterator.next()).getDriverName()) {
			s += s.length() == 0 ? "" : ",";
		}

		if (PropertyReader.getProperty("LOGPRINT_MYSQL").equalsIgnoreCase("true")) {
			JCSLog.log(4, getClass(), filter.getSimpleName() + " returned JDBC Connection " + connection.getDriverName() + " [" + s + "].");
		}

		// Wakes every thread waiting in borrowConnection, and each one rechecks the idle list in
		// its loop.
		notifyAll();
	}

}
