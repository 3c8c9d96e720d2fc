/*
 * Exposes the inherited job check-out status access as a Spring repository, adding nothing.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobCheckOutStatus;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobCheckOutStatus extends com.lanmeren.trinity.db.impl.DBJobCheckOutStatus implements IDBJobCheckOutStatus {

}
