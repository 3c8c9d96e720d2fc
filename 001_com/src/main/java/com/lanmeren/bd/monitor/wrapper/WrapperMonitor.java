/*
 * Runs a BDOpControl on one daemon worker thread and blocks the caller until the control ends.
 * start sets the run flag, submits this object and waits on it. call starts the control, then
 * polls its status every 100 ms until it is ok, error or term, or until stop clears the flag from
 * another thread.
 */
package com.lanmeren.bd.monitor.wrapper;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.control.BDOpControl;
import com.lanmeren.bd.monitor.BDMonitor;
import com.lanmeren.bd.util.BDUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class WrapperMonitor implements BDMonitor, Callable<Void> {

	private volatile boolean run = false;
	private BDOpControl control;
	private ExecutorService service;
	private AtomicBoolean terminating = new AtomicBoolean(false);

	private WrapperMonitor(){
		service = Executors.newSingleThreadExecutor(BDUtil.newNamedDaemonThreadFactory(getClass(), "main"));
	}

	public WrapperMonitor(BDOpControl control){
		this();
		this.control = control;
	}

	@Override
	public Void call() throws BDException {
		try{
			control.start();
		}
		catch (BDException exec){
			run = false;
			service.shutdown();
			throw exec;
		}

		while (run){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				run = false;
				throw new BDException(e, 61);
			}
			switch (control.getStatus()){
				case ok:
				case error:
				case term:
					// Runs on the worker thread. Clears run and shuts the executor down without
					// waiting, so this loop ends after the current pass.
					run = false;
					service.shutdown();
					break;
				default:
					break;
			}
		}

		return null;
	}

	@Override
	public void start() throws BDException {
		// This must be set before submitting; if it were false, call would start the control and
		// return without polling.
		run = true;
		try {
			service.submit(this).get();
		} catch (InterruptedException e) {
			throw new BDException(e, 61);
		} catch (ExecutionException e) {
			throw new BDException(e, 60);
		}
	}

	@Override
	public synchronized void stop() throws BDException {
		if (terminating.get())
			return;
		terminating.set(true);
		run  = false;
		if (!service.isShutdown())
			BDUtil.shutdownAndAwaitTermination(getClass().getName(), service, 1000);
	}

}
