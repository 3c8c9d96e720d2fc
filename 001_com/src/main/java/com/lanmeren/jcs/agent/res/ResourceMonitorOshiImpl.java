/*
 * Reads CPU and memory figures through oshi. The CPU figure depends on tick counts kept between
 * calls, while the memory figures are read fresh each time.
 */
package com.lanmeren.jcs.agent.res;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;

/**
 * ResourceMonitor on the oshi library: CPU idle as a fraction since the previous call, memory in
 * bytes.
 */
public class ResourceMonitorOshiImpl implements ResourceMonitor {

	private final CentralProcessor cpu;
	private final GlobalMemory memory;
	private long[] ticks;

	public ResourceMonitorOshiImpl() {
		SystemInfo si = new SystemInfo();
		cpu = si.getHardware().getProcessor();
		memory = si.getHardware().getMemory();
		// Taken here so that the first getSystemCpuIdle measures from construction time.
		ticks = cpu.getSystemCpuLoadTicks();
	}

	@Override
	public double getSystemCpuIdle() {
		// New ticks are swapped in before computing, so each call covers only the interval since
		// the previous one; a load of 0.25 gives an idle of 0.75.
		long[] prev = ticks;
		ticks = cpu.getSystemCpuLoadTicks();
		return 1d - cpu.getSystemCpuLoadBetweenTicks(prev);
	}

	@Override
	public long getTotalPhysicalMemory() {
		return memory.getTotal();
	}

	@Override
	public long getUsedPhysicalMemory() {
		return memory.getTotal() - memory.getAvailable();
	}

	@Override
	public long getFreePhysicalMemory() {
		return memory.getAvailable();
	}

	@Override
	public void close() {
	}
}
