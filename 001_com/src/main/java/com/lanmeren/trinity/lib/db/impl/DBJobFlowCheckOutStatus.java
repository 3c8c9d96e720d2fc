package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobFlowCheckOutStatus;

import org.springframework.stereotype.Repository;

/**
 * All behaviour is inherited. This subclass only registers it as a repository bean under
 * IDBJobFlowCheckOutStatus.
 */
@Repository
public class DBJobFlowCheckOutStatus extends com.lanmeren.trinity.db.impl.DBJobFlowCheckOutStatus
        implements IDBJobFlowCheckOutStatus {

}
