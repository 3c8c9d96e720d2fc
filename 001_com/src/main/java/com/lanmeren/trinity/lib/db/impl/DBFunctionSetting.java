/*
 * Adds no code of its own; exposes the inherited DBFunctionSettingImpl behavior as an
 * IDBFunctionSetting Spring repository bean.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.impl.DBFunctionSettingImpl;
import com.lanmeren.trinity.lib.db.IDBFunctionSetting;

import org.springframework.stereotype.Repository;

@Repository
public class DBFunctionSetting extends DBFunctionSettingImpl implements IDBFunctionSetting
{

}
