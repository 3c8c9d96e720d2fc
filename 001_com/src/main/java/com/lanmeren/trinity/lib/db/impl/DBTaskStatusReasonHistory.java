/*
 * Registers the inherited task status reason history access as a Spring repository bean.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTaskStatusReasonHistory;

import org.springframework.stereotype.Repository;

@Repository
public class DBTaskStatusReasonHistory extends com.lanmeren.trinity.db.impl.DBTaskStatusReasonHistory implements IDBTaskStatusReasonHistory {

}
