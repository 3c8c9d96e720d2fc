/*
 * Holds an agent's memory figures as numbers: the three sizes are the reported values divided by
 * 1024 with long division. Percent is a primitive int, so it reads 0 when never set, while the
 * sizes read null.
 */
package com.lanmeren.trinity.lib.resourcemonitor.vo;

public class MemoryVO {
	private Long totalSize;
	private Long usageSize;
	private Long availsize;
	private int percent;
	public Long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
	}
	public Long getUsageSize() {
		return usageSize;
	}
	public void setUsageSize(Long usageSize) {
		this.usageSize = usageSize;
	}
	public Long getAvailsize() {
		return availsize;
	}
	public void setAvailsize(Long availsize) {
		this.availsize = availsize;
	}
	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	@Override
	public String toString() {
		return "MemoryVO [availsize=" + availsize + ", percent=" + percent + ", totalSize=" + totalSize + ", usageSize="
				+ usageSize + "]";
	}
	

}
