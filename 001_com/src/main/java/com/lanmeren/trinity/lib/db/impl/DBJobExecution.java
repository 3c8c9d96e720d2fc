/*
 * Spring repository bean adding nothing to its inherited job execution access.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobExecution;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobExecution extends com.lanmeren.trinity.db.impl.DBJobExecution implements IDBJobExecution{

}
