/*
 * Groups one agent's parsed monitoring data under its uid. parseDataResource fills disks, CPU and
 * memory, while parseDataProcess fills only processList, so which fields stay null depends on the
 * parser that built it.
 */
package com.lanmeren.trinity.lib.resourcemonitor.vo;

import java.util.List;

public class ResourceVO {
	private String uid;
	private CpuVO cpu;
	private List<DiskVO> disks;
	private List<ProcessVO> processList;
	private MemoryVO memory;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public CpuVO getCpu() {
		return cpu;
	}
	public void setCpu(CpuVO cpu) {
		this.cpu = cpu;
	}
	public List<DiskVO> getDisks() {
		return disks;
	}
	public void setDisks(List<DiskVO> disks) {
		this.disks = disks;
	}
	public MemoryVO getMemory() {
		return memory;
	}
	public void setMemory(MemoryVO memory) {
		this.memory = memory;
	}
	public List<ProcessVO> getProcessList() {
		return processList;
	}
	public void setProcessList(List<ProcessVO> processList) {
		this.processList = processList;
	}
	
	@Override
	public String toString() {
		return "Disk :" + disks + " CPU :" + cpu + " Memory :" + memory;
	}
	
	
}
