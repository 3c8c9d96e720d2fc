/*
 * Registers the inherited task status server log access as a Spring repository bean.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTaskStatusServerLog;

import org.springframework.stereotype.Repository;

@Repository
public class DBTaskStatusServerLog extends com.lanmeren.trinity.db.impl.DBTaskStatusServerLog implements IDBTaskStatusServerLog {

}
