/*
 * Wraps a raw, untyped item list that stays null until setItems.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.util.List;

public class VOHeader {
	private List items = null;

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}
}
