/*
 * Supplies CPU idle and physical memory readings and releases them on close.
 */
package com.lanmeren.jcs.agent.res;

public interface ResourceMonitor {

	double getSystemCpuIdle();
	
	long getTotalPhysicalMemory();
	
	long getUsedPhysicalMemory();
	
	long getFreePhysicalMemory();
	
	void close();
}
