package com.lanmeren.bd.monitor.executor;

import com.lanmeren.bd.monitor.BDMonitor;
import com.lanmeren.bd.op.BDExecutable;
import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.bd.util.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Template for watching a BDExecutable. Subclasses supply initialization, monitoring,
 * uninitialization and processResult. call() runs on one daemon thread created by start().
 */
public abstract class BDExecutableMonitor<R, E extends BDExecutable<?>> implements BDMonitor, Callable<R> {

	protected Logger log = LogUtil.getLogger(this.getClass());

	private String name = "executor-monitor";

	private ExecutorService logService;

	protected volatile boolean run = false;

	protected E exec;

	private Future<R> task;

	protected long opStopTime = -1;

	/**
	 * Up to 3 consecutive failures are retried, 1 s apart. The counter resets after any success,
	 * so only consecutive failures count.
	 */
	private int maximumRetry = 3;

	private AtomicInteger retry;

	private long retryWaitSecond;

	/**
	 * constructor for BDExecutableMonitor with given BDExecutable.
	 * 
	 * @param exec the executable to monitor
	 */
	public BDExecutableMonitor(E exec) {
		this.exec = exec;
		this.retry = new AtomicInteger(0);
		this.retryWaitSecond = 1;
	}

	/**
	 * Starts the monitoring thread, which runs call() until monitoring is stopped
	 * or fails.
	 * 
	 * @see #stop()
	 */
	@Override
	public void start() throws BDExecutableMonitorException {
		if (logService == null) {
			// Only the first start() submits call(). Later calls do nothing.
			logService = Executors.newSingleThreadExecutor(BDUtil.newNamedDaemonThreadFactory(getClass(), this.name));
			task = logService.submit(this);
			log.info("monitoring started.");
		}
	}

	/**
	 * Stops monitoring, shuts down the monitoring thread, waits for the result of
	 * call() and passes it to processResult().
	 * 
	 * @see #start()
	 */
	@Override
	public void stop() throws BDExecutableMonitorException {
		run = false;
		// Clearing run lets call() leave its loop after the current cycle. The wait is at most 30
		// s.
		BDUtil.shutdownAndAwaitTermination(name, logService, 30000L);
		R result = null;
		try {
			result = task.get(); // it will be blocked here, if the task.call() is not successfully completed.
		} catch (InterruptedException | ExecutionException e) {
			// The finally block still runs, so processResult receives null when call() failed or
			// was interrupted.
			return;
		} finally {
			opStopTime = System.currentTimeMillis();
			processResult(result);
			log.info("monitoring stopped.");
		}
	}

	/**
	 * Initializes the monitor, then keeps calling monitoring() once a second until
	 * stopped, retrying on errors up to the maximum retry count. Returns the last
	 * monitoring result.
	 */
	@Override
	public R call() throws BDExecutableMonitorException {
		run = true;
		R result = null;
		while (true) { // retry loop
			try {
				initialization();
				// Reset so the monitoring stage gets its own full retry allowance.
				retry.set(0);
				log.info("job client monitor initialization completed.");
				break;
			} catch (BDExecutableMonitorException e) {
				// Initialization is retried until it succeeds or retries run out. Running out
				// clears run and rethrows.
				if (isRetry("monitor initialization", e.getMessage())) {
					continue;
				} else {
					log.severe("job client monitor initialization error: " + e.getMessage());
					throw e;
				}
			}
		}
		while (run) { // monitor loop
			try {
				result = monitoring();
				Thread.sleep(1000);
				retry.set(0);
			} catch (InterruptedException e) {
				// An interrupt is only logged. The loop continues while run is true.
				log.warning("monitoring interrupted.");
			} catch (BDExecutableMonitorException e) {
				if (isRetry("monitoring", e.getMessage())) {
					continue;
				} else {
					log.severe("job client monitoring error: " + e.getMessage());
					throw e;
				}
			} catch (Throwable e) {
				if (isRetry("monitoring", e.getMessage())) {
					continue;
				} else {
					log.severe("job client monitoring unknown error: " + e.getMessage());
					throw new BDExecutableMonitorException(e);
				}
			} finally {
				// Uninitialization runs on the pass where run became false, whether from stop() or
				// exhausted retries.
				if (!run) { // check if it is terminated
					uninitialization();
				}
			}
		}
		return result;
	}

	protected abstract void initialization() throws BDExecutableMonitorException;

	protected abstract R monitoring() throws BDExecutableMonitorException;

	protected abstract void uninitialization() throws BDExecutableMonitorException;

	protected abstract void processResult(R result);

	private boolean isRetry(String montiorExecuteStageMsg, String errorMsg) {
		// getAndAdd returns the count before the increment. With maximumRetry 3, failures 1 to 3
		// retry (logged as 1, 2, 3) and the 4th gives up.
		if (retry.getAndAdd(1) < maximumRetry) {
			log.warning(String.format("job client %s error: %s, retry [%d]", montiorExecuteStageMsg, errorMsg, retry.get()));
			try {
				TimeUnit.SECONDS.sleep(retryWaitSecond);
			} catch (InterruptedException ie) {
				// An interrupted wait still counts as a retry.
				;
			}
			return true;
		} else {
			// Giving up also clears run, so the monitor loop ends and uninitialization runs.
			run = false;
			return false;
		}
	}

}
