package com.lanmeren.trinity.lib.db;

/**
 * Task status server log DB interface
 */
public interface IDBTaskStatusServerLog extends com.lanmeren.trinity.db.IDBTaskStatusServerLog {
}
