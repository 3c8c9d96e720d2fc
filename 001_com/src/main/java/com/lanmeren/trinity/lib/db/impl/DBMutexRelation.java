/*
 * Registers the inherited mutex-relation data access as a repository behind IDBMutexRelation.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBMutexRelation;

import org.springframework.stereotype.Repository;

@Repository
public class DBMutexRelation 
		extends com.lanmeren.trinity.db.impl.DBMutexRelation 
		implements IDBMutexRelation {

}
