/*
 * Holds one disk entry as display-ready strings. When filled by ResourceMonitorUtil, sizes carry a
 * " MB" suffix and percent a " %" suffix, so any numeric use must strip the suffix first.
 */
package com.lanmeren.trinity.lib.resourcemonitor.vo;

public class DiskVO {
	
	private String fileSystemName;
	private String totalSize;
	private String usageSize;
	private String availSize;
	private String percent;
	/**
	 * The sixth field of the disk entry, copied verbatim.
	 */
	private String type;


	public String getFileSystemName() {
		return fileSystemName;
	}
	public void setFileSystemName(String fileSystemName) {
		this.fileSystemName = fileSystemName;
	}
	public String getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}
	
	public String getUsageSize() {
		return usageSize;
	}
	public void setUsageSize(String usageSize) {
		this.usageSize = usageSize;
	}
	public String getAvailSize() {
		return availSize;
	}
	public void setAvailSize(String availSize) {
		this.availSize = availSize;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String toString() {
		return "DiskVO [availSize=" + availSize + ", fileSystemName=" + fileSystemName + ", percent=" + percent
				+ ", totalSize=" + totalSize + ", type=" + type + ", usageSize=" + usageSize + "]";
	}

}
