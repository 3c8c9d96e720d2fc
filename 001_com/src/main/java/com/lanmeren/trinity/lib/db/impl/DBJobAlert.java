/*
 * Exposes the inherited job-alert DAO as a Spring repository under IDBJobAlert.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobAlert;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobAlert extends com.lanmeren.trinity.db.impl.DBJobAlert implements IDBJobAlert {
}
