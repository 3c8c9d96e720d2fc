/*
 * Re-exports com.lanmeren.trinity.db.IDBFunctionSetting under this package and adds no members.
 */
package com.lanmeren.trinity.lib.db;

public interface IDBFunctionSetting extends com.lanmeren.trinity.db.IDBFunctionSetting {
}
