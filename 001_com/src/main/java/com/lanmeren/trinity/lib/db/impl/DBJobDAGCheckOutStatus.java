/*
 * Exposes the inherited job DAG check-out status access as a Spring repository, adding nothing of
 * its own.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobDAGCheckOutStatus;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobDAGCheckOutStatus extends com.lanmeren.trinity.db.impl.DBJobDAGCheckOutStatus
		implements IDBJobDAGCheckOutStatus {

}
