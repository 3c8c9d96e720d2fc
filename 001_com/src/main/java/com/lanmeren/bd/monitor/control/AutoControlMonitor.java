package com.lanmeren.bd.monitor.control;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.control.BDOpControl;
import com.lanmeren.bd.monitor.BDMonitor;
import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.bd.util.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Polls the control every 500 ms on one daemon thread and moves it forward: none runs doInit,
 * ready runs doStart, completed runs doComplete. Ok, error and term end polling.
 */
public class AutoControlMonitor implements BDMonitor, Runnable {

	protected Logger log = LogUtil.getLogger(this.getClass());

	private ScheduledExecutorService autoControl;

	private BDOpControl control;

	private String autoControlName = this.getClass().getName() + "-auto-control";

	private AtomicBoolean terminating = new AtomicBoolean(false);

	/**
	 * AutoControlMonitor constructor to start an AutoControlMonitor with the given
	 * BDOpControl to control its execution.
	 * 
	 * @param control BDOpControl object to control the execution of this executor.
	 */
	public AutoControlMonitor(BDOpControl control) {
		this.control = control;
	}

	/**
	 * run method to start a Runnable of AutoControlMonitor. It will check the
	 * BDStatus of the BDOpControl object, then run the related status operations.
	 * 
	 * @see com.lanmeren.bd.BDStatus
	 */
	@Override
	public void run() {
		log.finest("status = " + control.getStatus());
		// Status is read again here, so the logged value can differ from the one switched on.
		switch (control.getStatus()) {
		case none:
			try {
				control.doInit();
			} catch (BDException e) {
				// Failures are logged and swallowed, because an exception escaping run() would
				// cancel every later scheduled execution.
				log.severe(e.getMessage());
				e.printStackTrace();
			}
			break;
		case ready:
			try {
				control.doStart();
			} catch (BDException e) {
				log.severe(e.getMessage());
				e.printStackTrace();
			}
			break;
		case completed:
			try {
				control.doComplete();
			} catch (BDException e) {
				log.severe(e.getMessage());
				e.printStackTrace();
			}
			break;
		case ok:
		case error:
		case term:
			// Runs on the worker thread, so the executor is shut down without waiting for itself.
			autoControl.shutdown();
			break;
		default:
			break;
		}
	}

	/**
	 * start method to start an AutoControlMonitor.
	 */
	@Override
	public void start() {
		// Only the first call creates the executor. Later calls do nothing, even after stop().
		if (autoControl == null) {
			autoControl = Executors.newSingleThreadScheduledExecutor(BDUtil.newNamedDaemonThreadFactory(autoControlName));
			// First check after 10 ms, then every 500 ms. A slow action delays the next run rather
			// than overlapping it.
			autoControl.scheduleAtFixedRate(this, 10, 500, TimeUnit.MILLISECONDS);
			log.info("start auto control");
		}
	}

	/**
	 * stop method to stop an AutoControlMonitor.
	 */
	@Override
	synchronized public void stop() {
		// Synchronized makes the check and set atomic. After the first call, stop() returns at
		// once.
		if (terminating.get()) {
			return;
		}
		terminating.set(true);
		BDUtil.shutdownAndAwaitTermination(autoControlName, autoControl, 1000L);
		log.info("stop auto control");
	}

}
