/*
 * Re-exports com.lanmeren.trinity.db.IDBJCSAgentInfo under this package and adds no members.
 */
package com.lanmeren.trinity.lib.db;

public interface IDBJCSAgentInfo extends com.lanmeren.trinity.db.IDBJCSAgentInfo {
}
