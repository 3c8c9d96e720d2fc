/*
 * Stand-in for the resource.monitor.oshi library (no registry serves it): a small replacement
 * written from the callers in com.lanmeren.jcs.agent, jcs.runner and jcs.resource.monitor. The
 * figures come from the oshi-core library (com.github.oshi).
 */
package resource.monitor.oshi;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/**
 * CPU use per processor: "name///rate" entries joined by ":::", the sample time (epoch ms) last.
 */
public class CpuInfo {

	private static final CpuInfo INSTANCE = new CpuInfo();
	private final CentralProcessor cpu = new SystemInfo().getHardware().getProcessor();

	public static CpuInfo getInstance() {
		return INSTANCE;
	}

	public String getCpu() {
		double[] loads = cpu.getProcessorCpuLoad(500);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < loads.length; i++) {
			sb.append("CPU").append(i).append("///").append(Math.round(loads[i] * 100)).append(":::");
		}
		return sb.append(System.currentTimeMillis()).toString();
	}
}
