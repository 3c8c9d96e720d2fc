/*
 * Reads lines from standard input on one daemon thread, turns each into a BDCmd and passes it to
 * the matching BDOpControl method if the control's current status allows it. start() creates the
 * executor once and submits run(). stop() clears the run flag, which the polling loop checks every
 * 10 ms, then shuts the executor down with a one-second wait. A term command also ends the loop
 * after calling doStop.
 */
package com.lanmeren.bd.monitor.control;

import com.lanmeren.bd.BDCmd;
import com.lanmeren.bd.BDException;
import com.lanmeren.bd.BDStatus;
import com.lanmeren.bd.control.BDOpControl;
import com.lanmeren.bd.monitor.BDMonitor;
import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.bd.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class StdInControlMonitor implements BDMonitor, Runnable {

	protected Logger log = LogUtil.getLogger(this.getClass());

	/**
	 * Volatile so that a stop() call or term command on another thread is seen by the polling
	 * loop.
	 */
	private volatile boolean run = false;
	
	private ExecutorService stdInMonitor;

	private BDOpControl control;

	private String stdInMonitorName = this.getClass().getName() + "-monitor";

	private AtomicBoolean terminating = new AtomicBoolean(false);

	public StdInControlMonitor(BDOpControl control) {
		this.control = control;
	}
	
	@Override
	public void run() {
		BufferedReader scan = new BufferedReader(new InputStreamReader(System.in));
		String cmdStr = null;
		run = true;
		while (run) {
			try {
				// Polls ready() instead of blocking in readLine(), so clearing run ends the loop
				// within about 10 ms even when no input arrives.
				while ((!scan.ready()) && run) {
					Thread.sleep(10);
				}
				if (run) {
					cmdStr = scan.readLine();
					doOperation(cmdStr);
				}
			} catch (InterruptedException e) {
				log.info("stdin cancelled!");
				return;
			} catch (IOException e) {
				log.warning("stdin io error!");
				e.printStackTrace();
				return;
			}
		}
	}

	private void doOperation(String cmdStr) {
		BDCmd cmd = BDCmd.none;
		try {
			// Names must match a constant exactly: "Start" or "start " become none. A null line at
			// end of stream makes valueOf throw, which also gives none.
			cmd = BDCmd.valueOf(cmdStr);
		} catch (Exception e) {
			cmd = BDCmd.none;
		}
		BDStatus status = control.getStatus();
		// A command not allowed in the current status is logged and dropped without reaching the
		// control.
		if (!cmd.isValid(status)) { // check if it is valid
			log.warning("incorrect status: " + status + "! It should be " + cmd.getValidStatus() + ".");
			return;
		}
		switch (cmd) {
		case term:
			// Cleared before doStop so the read loop ends even if doStop throws.
			run = false;
			try {
				control.doStop();
				log.warning("termination command");
			} catch (BDException e) {
				e.printStackTrace();
			}
			break;
		case init:
			log.info("init command");
			try {
				control.doInit();
			} catch (BDException e) {
				e.printStackTrace();
			}
			break;
		case start:
			log.info("start command");
			try {
				control.doStart();
			} catch (BDException e) {
				e.printStackTrace();
			}
			break;
		case pause:
			log.info("sleep command");
			try {
				control.doPause();
			} catch (BDException e) {
				e.printStackTrace();
			}
			break;
		case status:
			log.info("status command");
			try {
				control.doGetStatus();
			} catch (BDException e) {
				e.printStackTrace();
			}
			break;
		case resume:
			log.info("resume command");
			try {
				control.doResume();
			} catch (BDException e) {
				e.printStackTrace();
			}
			break;
		default:
			log.warning("unknown command: " + cmdStr);
			break;
		}
	}
	
	/**
	 * start method to start an StdInControlMonitor.
	 */
	@Override
	public void start() {
		if (stdInMonitor == null) {
			stdInMonitor = Executors.newSingleThreadScheduledExecutor(BDUtil.newNamedDaemonThreadFactory(stdInMonitorName));
			stdInMonitor.execute(this);
			log.info("start control");
		}
	}

	/**
	 * stop method to stop an StdInControlMonitor.
	 */
	@Override
	synchronized public void stop() {
		// Later calls return at once, so the executor is shut down only once.
		if (terminating.get()) {
			return;
		}
		terminating.set(true);
		run = false;
		BDUtil.shutdownAndAwaitTermination(stdInMonitorName, stdInMonitor, 1000L);
		log.info("stop control");
	}

}
