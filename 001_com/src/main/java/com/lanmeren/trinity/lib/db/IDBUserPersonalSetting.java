package com.lanmeren.trinity.lib.db;

/**
 * User personal setting DB interface
 */
public interface IDBUserPersonalSetting extends com.lanmeren.trinity.db.IDBUserPersonalSetting{
}
