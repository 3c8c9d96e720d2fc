/*
 * Runs a background loop that sleeps on a timer and then stops every listed module whose license
 * status reads expired, skipping the jettystart, uiap and schedule jars. The thread and the loop
 * flag are static, so all instances share one worker. start() replaces the thread and sets the
 * flag; stop() interrupts the sleep and clears the flag so the loop exits.
 */
package com.lanmeren.dis.scl;

import com.lanmeren.dis.scl.handler.ServiceManager;
import com.lanmeren.dis.scl.handler.ServiceManagerImpl;
import com.lanmeren.dis.scl.vo.ServiceVO;
import com.lanmeren.netservice.INetService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceCheckService implements Runnable {

	private static Logger log = LoggerFactory.getLogger(LicenceCheckService.class);

	private static Thread thread;

	private static boolean flag = true;

	public void start() {
		thread = new Thread(this);
		flag = true;
		thread.start();
		log.info("Start monitor service licence status");
	}

	public void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		flag = false;
		log.info("Stop monitor service licence status");
	}

	@Override
	public void run() {
		while (flag) {
			try {
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("HH");
				String hr = sdf.format(date);
				// The sleep shrinks as the day goes on. At hour 20 the interval is 4, which gives
				// 4 * 360000 = 1440000 ms; at hour 0 it is 24 * 360000 = 8640000 ms.
				int interval = 24 - Integer.valueOf(hr).intValue();
				Thread.sleep(interval * 360000);
			} catch (InterruptedException e) {
			}
			// The interrupt sent by stop() is swallowed above, so this check is what ends the
			// loop.
			if (!flag) {
				break;
			}
			try {
				ServiceManager manager = new ServiceManagerImpl();
				List<ServiceVO> list = manager.getServiceList();
				for (ServiceVO vo : list) {
					if ("jettystart.jar".equals(vo.getJarname()) || "uiap.jar".equals(vo.getJarname())
							|| "schedule.jar".equals(vo.getJarname())) {
						continue;
					}
					if (INetService.LicenseStatus.EXPIRED.status == vo.getLicenseStatus()) {
						String moduleName = vo.getJarname().replaceAll(".jar", "");
						manager.stopService(moduleName);
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
