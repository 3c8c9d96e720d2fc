package com.lanmeren.dm.core;

import java.io.Serializable;

/**
 * A statistics message of a running DM task.
 */
public class DMPacket implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String text;

	public DMPacket(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
