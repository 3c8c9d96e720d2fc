/*
 * Exposes the inherited JCSAgentInfo data access as a Spring repository bean.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJCSAgentInfo;

import org.springframework.stereotype.Repository;

@Repository
public class DBJCSAgentInfo extends com.lanmeren.trinity.db.impl.DBJCSAgentInfo implements IDBJCSAgentInfo {

}
