package com.lanmeren.trinity.lib.db;

/**
 * Adds nothing to its parent, which shares its simple name in com.lanmeren.trinity.db.
 */
public interface IDBMutexCategory extends com.lanmeren.trinity.db.IDBMutexCategory {

}
