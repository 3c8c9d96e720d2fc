/*
 * Account credentials DAO on the shared credentials JDBC base. It hands the base its insert and
 * delete statements and picks which select to run for the current entry or for the whole history.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsDto;

import java.sql.Connection;
import java.util.Deque;

/**
 * Account credentials JDBC DAO over ac.acctcreds, newest first.
 */
@ACV(version = 2)
public class ACAccountCredentialsJdbcDaoImpl extends CredentialsJdbcDaoImpl implements ACAccountCredentialsDao {

    public ACAccountCredentialsJdbcDaoImpl(Connection connection) {
        // The base fixes the bind order of these statements: time, secret, userid for insert, and
        // userid, time for delete.
        super(connection, SQL_INSERT_RECORD, SQL_DELETE_RECORD);
    }

    /**
     * The newest credentials, or null when the user has none.
     */
    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {
        final Deque<CredentialsDto> list = select(SQL_SELECT_CURRENT_RECORD, userid);
        // peekFirst returns null on an empty deque instead of throwing.
        return list.peekFirst();
    }

    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        return select(SQL_SELECT_ALL_RECORD, userid);
    }
}
