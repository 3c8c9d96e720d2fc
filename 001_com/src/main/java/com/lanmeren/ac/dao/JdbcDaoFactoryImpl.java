/*
 * JDBC-backed factory in which every DAO it builds shares the one connection passed to the
 * constructor. The constructor runs init, which reads the version through JdbcCommonUtils and then
 * calls initializeDao to assign the fields.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.trinity.ACAccessDetailsJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.ACAccessSessionsJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.ACAccountCredentialsJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.ACCredentialsBlackListJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.AuditLogJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJdbcDaoImplV2;
import com.lanmeren.ac.dao.trinity.TrinityUserJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityUserPwdJdbcDaoImpl;

import java.sql.Connection;

/**
 * DAO factory for Jdbc DAO.
 *
 */
public class JdbcDaoFactoryImpl extends DaoFactory {
    protected Connection connection;

    /**
     * The connection has to be stored before init, since both getSupportVersion and initializeDao
     * use it.
     */
    public JdbcDaoFactoryImpl(Connection connection) {
        this.connection = connection;
        this.init();
    }

    @Override
    protected int getSupportVersion() throws AuthenticationDataException {
        return JdbcCommonUtils.getSupportVersion(this.connection);
    }

    /**
     * Audit and user DAOs are the same for every version; version 2 and up gets the V2 config DAO
     * plus access details, black list and sessions DAOs, while anything lower, including 0 after a
     * failed read, gets the older config and password DAOs, e.g. version 1 yields
     * TrinityConfigJdbcDaoImpl and TrinityUserPwdJdbcDaoImpl.
     */
    @Override
    protected void initializeDao(int version) {
        this.auditLogDao = new AuditLogJdbcDaoImpl(this.connection);
        this.userDao = new TrinityUserJdbcDaoImpl(this.connection);

        if (version >= 2) {
            this.configDao = new TrinityConfigJdbcDaoImplV2(this.connection);
            this.credentialsDao = new ACAccountCredentialsJdbcDaoImpl(this.connection);
            this.accessDetailsDao = new ACAccessDetailsJdbcDaoImpl(this.connection);
            this.blackListDao = new ACCredentialsBlackListJdbcDaoImpl(this.connection);
            this.accessSessionsDao = new ACAccessSessionsJdbcDaoImpl(this.connection);
        } else {
            this.configDao = new TrinityConfigJdbcDaoImpl(this.connection);
            this.credentialsDao = new TrinityUserPwdJdbcDaoImpl(this.connection);
        }
    }
}
