/*
 * One named counter of a statistic record; parse leaves value null when the text is not a number.
 */
package com.lanmeren.jcs.server.statistic;

public class Reccount {
	private String name;
	private Long value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

}
