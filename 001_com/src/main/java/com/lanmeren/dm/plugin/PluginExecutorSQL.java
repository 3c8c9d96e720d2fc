package com.lanmeren.dm.plugin;

import com.lanmeren.dm.executor2.DMSQLExecutor;

/**
 * The SQL executor plugin of DM job steps: runs SQL_STATEMENT (plain statements, or a SQL script)
 * BEFORE, AFTER or WITHIN the data movement (RUN_MODE).
 */
public class PluginExecutorSQL extends DMSQLExecutor {
}
