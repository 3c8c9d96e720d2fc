/*
 * Static entry points that pass loading and stopping of service modules to ServiceHandler. The
 * stoping flag lets the stop-all path run at most once per class load; stopping a single jar is
 * never guarded.
 */
package com.lanmeren.dis.scl;

import com.lanmeren.dis.scl.handler.ServiceHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceController {
	private static final Logger _log = LoggerFactory.getLogger(ServiceController.class);
	private static boolean stoping = false;

	public static final void launch(String ip) {
		_log.info("ServiceController: launch Start");
		ServiceHandler.loadService(ip);
		_log.info("ServiceController: launch Finished");
	}

	public static final void shutdown() {
		_log.info("ServiceController.shutdown()");
		if (!stoping) {
			ServiceHandler.stopService();
			stoping = true;
		}
		_log.info("ServiceController.shutdown() end");
	}
	
	public static final void shutdown(String jarname) {
		ServiceHandler.stopService(jarname);
	}

}
