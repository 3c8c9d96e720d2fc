package com.lanmeren.trinity.lib.db;

/**
 * Declares no members of its own. Everything comes from com.lanmeren.trinity.db.IDBJobExecution.
 */
public interface IDBJobExecution extends com.lanmeren.trinity.db.IDBJobExecution{

}
