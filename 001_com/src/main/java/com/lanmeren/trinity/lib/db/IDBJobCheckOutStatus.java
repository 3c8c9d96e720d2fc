package com.lanmeren.trinity.lib.db;

/**
 * Declares no members of its own. Everything comes from
 * com.lanmeren.trinity.db.IDBJobCheckOutStatus.
 */
public interface IDBJobCheckOutStatus extends com.lanmeren.trinity.db.IDBJobCheckOutStatus{

}
