package com.lanmeren.jcs.server.repository;

import com.lanmeren.jcs.server.log.JCSLog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The JCS server's pool of repository connections (JDBCAccess, made by JDBCConnectionFactory from the
 * POSTGRESQL_* settings). acquire, getAccess, getConnection and a(Class) hand out a connected access;
 * release, releaseAccess, releaseConnection and a(Class, access) give it back. The class that asks is
 * only used in the log.
 */
public class ConnectionPool {

	private static final ConnectionPool instance = new ConnectionPool();

	private final Deque<JDBCAccess> idle = new ArrayDeque<JDBCAccess>();
	private static int activeCount = 0;
	private static int waitCount = 0;

	private ConnectionPool() {
	}

	public static ConnectionPool getInstance() {
		return instance;
	}

	public static ConnectionPool c() {
		return instance;
	}

	public static synchronized int getActiveCount() {
		return activeCount;
	}

	public static synchronized int getWaitCount() {
		return waitCount;
	}

	/**
	 * An access that is connected when the repository can be reached; callers check isConnected().
	 */
	public JDBCAccess acquire(Class<?> caller) {
		JDBCAccess access;
		synchronized (ConnectionPool.class) {
			waitCount++;
			access = idle.pollFirst();
		}
		try {
			if (access == null) {
				access = new JDBCConnectionFactory().getDataAccess();
			}
			if (!access.ensureConnection(false)) {
				JCSLog.error(caller, "Cannot connect to the repository database.");
			}
			synchronized (ConnectionPool.class) {
				activeCount++;
			}
			return access;
		} finally {
			synchronized (ConnectionPool.class) {
				waitCount--;
			}
		}
	}

	public void release(Class<?> caller, JDBCAccess access) {
		if (access == null) {
			return;
		}
		synchronized (ConnectionPool.class) {
			activeCount--;
			if (access.isConnected()) {
				idle.addFirst(access);
				return;
			}
		}
		access.closeConnection();
	}

	public JDBCAccess getAccess(Class<?> caller) {
		return acquire(caller);
	}

	public JDBCAccess getConnection(Class<?> caller) {
		return acquire(caller);
	}

	public JDBCAccess a(Class<?> caller) {
		return acquire(caller);
	}

	public void releaseAccess(Class<?> caller, JDBCAccess access) {
		release(caller, access);
	}

	public void releaseConnection(Class<?> caller, JDBCAccess access) {
		release(caller, access);
	}

	public void a(Class<?> caller, JDBCAccess access) {
		release(caller, access);
	}
}
