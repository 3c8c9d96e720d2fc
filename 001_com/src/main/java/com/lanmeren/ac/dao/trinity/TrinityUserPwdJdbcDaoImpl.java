/*
 * Version 1 credential store over trinityuserpwd, whose rows are keyed by the internal user uid
 * while callers pass the login id. The SQL is built from column names, and each statement joins or
 * subselects trinityuser to turn the userid into a useruid. The insert and delete statements are
 * handed to CredentialsJdbcDaoImpl, which runs them. Reads go through its select with the userid
 * bound. getCredentials builds on getCredentialsList.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserPwdColumnDefinition;

import java.sql.Connection;
import java.util.Deque;

/**
 * Credentials JDBC DAO of stores below version 2, over trinityuserpwd, newest first.
 */
@ACV(version = 1)
public class TrinityUserPwdJdbcDaoImpl extends CredentialsJdbcDaoImpl implements CredentialsDao {

    private static final String TABLE = TrinityTableEnum.TRINITYUSERPWD.getFullName();
    private static final String USER_TABLE = TrinityTableEnum.TRINITYUSER.getFullName();
    private static final String USERUID = TrinityUserPwdColumnDefinition.USERUID.getColumnName();
    private static final String UPDATETS = TrinityUserPwdColumnDefinition.LASTUPDATETIME.getColumnName();
    private static final String USERID = TrinityUserColumnDefinition.USERID.getColumnName();

    /**
     * Returns userid, password and update time for one userid, newest update first.
     */
    private static final String SQL_SELECT_ALL_RECORD = "SELECT U." + USERID + ", P."
            + TrinityUserPwdColumnDefinition.PASSWORD.getColumnName() + ", P." + UPDATETS
            + " FROM " + TABLE + " P JOIN " + USER_TABLE + " U ON P." + USERUID + " = U."
            + TrinityUserColumnDefinition.USERUID.getColumnName() + " WHERE U." + USERID + " = ? ORDER BY P."
            + UPDATETS + " DESC";

    /**
     * INSERT ... SELECT resolves the useruid inside the statement; it binds the update time, the
     * password, then the userid. An unknown userid inserts no row.
     */
    private static final String SQL_INSERT_RECORD = "INSERT INTO " + TABLE + " (" + USERUID + "," + UPDATETS + ","
            + TrinityUserPwdColumnDefinition.PASSWORD.getColumnName() + ") SELECT U."
            + TrinityUserColumnDefinition.USERUID.getColumnName() + ", ?, ? FROM " + USER_TABLE + " U WHERE U."
            + USERID + " = ?";

    /**
     * Deletes the single history entry of a user whose update time matches exactly; binds the
     * userid, then the timestamp.
     */
    private static final String SQL_DELETE_RECORD = "DELETE FROM " + TABLE + " WHERE " + USERUID + " = (SELECT U."
            + TrinityUserColumnDefinition.USERUID.getColumnName() + " FROM " + USER_TABLE + " U WHERE U." + USERID
            + " = ?) AND " + UPDATETS + " = ?";

    public TrinityUserPwdJdbcDaoImpl(Connection connection) {
        super(connection, SQL_INSERT_RECORD, SQL_DELETE_RECORD);
    }

    /**
     * The newest credentials, or null when the user has none.
     */
    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {
        // The first element is the newest because the select orders by update time descending.
        return getCredentialsList(userid).peekFirst();
    }

    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        return select(SQL_SELECT_ALL_RECORD, userid);
    }
}
