/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

/**
 * Memory in KB: "total///used///free///rate:::time".
 */
public class Free {

	private static final Free INSTANCE = new Free();
	private final GlobalMemory mem = new SystemInfo().getHardware().getMemory();

	public static Free getInstance() {
		return INSTANCE;
	}

	public String getMem() {
		long total = mem.getTotal() / 1024;
		long free = mem.getAvailable() / 1024;
		long used = total - free;
		long rate = total == 0 ? 0 : Math.round(used * 100.0 / total);
		return total + "///" + used + "///" + free + "///" + rate + ":::" + System.currentTimeMillis();
	}
}
