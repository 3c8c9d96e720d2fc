/*
 * Makes its parent class available as a Spring repository bean of type IDBPluginletRelation,
 * adding no code of its own.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBPluginletRelation;

import org.springframework.stereotype.Repository;

@Repository
public class DBPluginletRelation extends com.lanmeren.trinity.db.impl.DBPluginletRelation implements IDBPluginletRelation {

}
