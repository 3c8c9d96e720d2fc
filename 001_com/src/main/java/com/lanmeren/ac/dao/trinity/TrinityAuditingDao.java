package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

/**
 * Audit entries kept in the auditing table.
 */
public interface TrinityAuditingDao extends AuditLogDao {

    public static final TableDefinition TABLE = TrinityTableEnum.AUDITING;
}
