/*
 * Registers the inherited personal-setting data access as a Spring repository under the
 * IDBUserPersonalSetting interface, adding no members of its own.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBUserPersonalSetting;

import org.springframework.stereotype.Repository;

@Repository
public class DBUserPersonalSetting extends com.lanmeren.trinity.db.impl.DBUserPersonalSetting implements IDBUserPersonalSetting
{

}
