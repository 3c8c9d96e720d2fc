/*
 * Holds a name with an int percent; the setters store values unchecked, so any range is up to the
 * caller.
 */
package com.lanmeren.trinity.lib.resourcemonitor.vo;

public class CpuVO {
	private String name;
	private int percent;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
}
