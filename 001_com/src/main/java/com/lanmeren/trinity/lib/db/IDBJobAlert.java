package com.lanmeren.trinity.lib.db;

/**
 * Declares no members of its own. Everything comes from com.lanmeren.trinity.db.IDBJobAlert.
 */
public interface IDBJobAlert extends com.lanmeren.trinity.db.IDBJobAlert{

}
