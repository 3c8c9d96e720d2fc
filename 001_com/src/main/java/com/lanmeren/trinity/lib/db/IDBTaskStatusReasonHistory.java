package com.lanmeren.trinity.lib.db;

/**
 * Task status reason history DB interface
 */
public interface IDBTaskStatusReasonHistory extends com.lanmeren.trinity.db.IDBTaskStatusReasonHistory {
}
