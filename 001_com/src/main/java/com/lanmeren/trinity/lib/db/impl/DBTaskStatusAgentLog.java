/*
 * Registers the inherited task status agent log access as a Spring repository bean.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTaskStatusAgentLog;

import org.springframework.stereotype.Repository;

@Repository
public class DBTaskStatusAgentLog extends com.lanmeren.trinity.db.impl.DBTaskStatusAgentLog implements IDBTaskStatusAgentLog {

}
