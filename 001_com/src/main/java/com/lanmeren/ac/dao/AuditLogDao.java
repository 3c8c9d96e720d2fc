package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AuditLogDto;

/**
 * Both factories always set this DAO, whatever the version.
 */
public interface AuditLogDao {
    /**
     *  create audit log
     *
     * @param auditLog the audit log entry
     */
    int createAuditLog(AuditLogDto auditLog) throws AuthenticationDataException;
}
