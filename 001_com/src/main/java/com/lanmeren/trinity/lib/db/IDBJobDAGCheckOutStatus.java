package com.lanmeren.trinity.lib.db;

/**
 * Declares no members of its own. Everything comes from
 * com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus.
 */
public interface IDBJobDAGCheckOutStatus extends com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus{

}
