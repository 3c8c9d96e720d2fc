package com.lanmeren.trinity.lib.db;

/**
 * Adds nothing to its parent, which shares its simple name in com.lanmeren.trinity.db.
 */
public interface IDBPluginletRelation extends com.lanmeren.trinity.db.IDBPluginletRelation {

}
