/*
 * Registers the inherited mutex-category data access as a repository behind IDBMutexCategory.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBMutexCategory;

import org.springframework.stereotype.Repository;

@Repository
public class DBMutexCategory 
		extends com.lanmeren.trinity.db.impl.DBMutexCategory 
		implements IDBMutexCategory {

}
