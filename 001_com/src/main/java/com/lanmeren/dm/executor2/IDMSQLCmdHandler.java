package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;

/**
 * A command of the SQL script language: a dot command (".outfile path") or, for the SQL handler,
 * an SQL statement. execute gives 0 when the command succeeded.
 */
public interface IDMSQLCmdHandler {

	/** The command word, e.g. ".outfile"; empty for the SQL handler. */
	String getName();

	int execute(String command, DMSQLScriptExecutor context) throws DMException;
}
