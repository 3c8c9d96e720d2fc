package com.lanmeren.trinity.lib.db;

/**
 * Task status agent log DB interface
 */
public interface IDBTaskStatusAgentLog extends com.lanmeren.trinity.db.IDBTaskStatusAgentLog {
}
