/*
 * Binds the access sessions DAO contract to the access sessions table definition that
 * implementations use.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.AccessSessionsDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

/**
 * Access sessions kept in ac.accesssessions.
 */
public interface ACAccessSessionsDao extends AccessSessionsDao {

    public static final TableDefinition TABLE = TrinityTableEnum.ACCESSSESSIONS;
}
