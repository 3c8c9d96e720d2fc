package com.lanmeren.trinity.lib.db;

/**
 * Declares no members of its own. Everything comes from
 * com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus.
 */
public interface IDBJobFlowCheckOutStatus extends com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus{

}
