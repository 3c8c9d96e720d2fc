package com.lanmeren.dm.core;

/**
 * A reader that runs SQL around the data movement instead of reading records: before the other
 * plugins (run mode 1), after them (2) or beside them (3).
 */
public interface IDMPluginExecutor {
	int getRunMode();
}
