package com.lanmeren.trinity.web.auditing.enums;

/**
 * Level of an audited action; getLevel() is what the audit row stores.
 */
public enum Level {
	HIGH("High"),
	MIDDLE("Middle");

	private final String level;

	private Level(String level) {
		this.level = level;
	}

	public String getLevel() {
		return level;
	}
}
