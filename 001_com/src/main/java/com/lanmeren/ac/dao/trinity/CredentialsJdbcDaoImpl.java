/*
 * Shared JDBC base for the credentials stores. Subclasses pass in their insert and delete
 * statements at construction and supply a select statement on each call to select. The bind and
 * column order of every statement is fixed in this class, so any SQL handed in must place its
 * parameters and columns that way. Rows become CredentialsDto objects with times in epoch
 * milliseconds.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dto.CredentialsDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The JDBC work of the two credentials stores, each over its own table: a select gives (userid,
 * secret, update time) rows, newest first; the insert takes (time, secret, userid) and the delete
 * (userid, time).
 */
abstract class CredentialsJdbcDaoImpl extends JdbcDaoImpl {

    private final String insertSql;
    private final String deleteSql;

    CredentialsJdbcDaoImpl(Connection connection, String insertSql, String deleteSql) {
        super(connection);
        this.insertSql = insertSql;
        this.deleteSql = deleteSql;
    }

    /**
     * The sql takes the userid as its only parameter and returns userid, secret and update time in
     * that order. The deque keeps the row order the statement produces.
     */
    protected Deque<CredentialsDto> select(String sql, String userid) throws AuthenticationDataException {
        final Deque<CredentialsDto> list = new ArrayDeque<>();
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, userid);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // Commits before the rows are read; any returned error is not examined.
                commit();
                while (resultSet.next()) {
                    final CredentialsDto dto = new CredentialsDto();
                    dto.setUserid(resultSet.getString(1));
                    dto.setSecret(resultSet.getString(2));
                    final Timestamp ts = resultSet.getTimestamp(3);
                    // A null update time becomes 0, which deleteCredentials would bind as the
                    // epoch.
                    dto.setUpdateTimestamp(null == ts ? 0L : ts.getTime());
                    list.add(dto);
                }
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        return list;
    }

    public int createCredentials(String userid, String secret, long currentTime) throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(insertSql)) {
            pstmt.setTimestamp(1, new Timestamp(currentTime));
            pstmt.setString(2, secret);
            pstmt.setString(3, userid);
            final int result = pstmt.executeUpdate();
            // The value commit returns is not inspected, so the row count is returned either way.
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    /**
     * Deletes each dto through one prepared statement and commits once after the loop. The sum
     * counts the removed rows: two dtos matching one row each return 2. An empty argument list
     * returns 0 after a commit.
     */
    public int deleteCredentials(CredentialsDto... password) throws AuthenticationDataException {
        int result = 0;
        try (PreparedStatement pstmt = connection.prepareStatement(deleteSql)) {
            for (CredentialsDto dto : password) {
                pstmt.setString(1, dto.getUserid());
                // Matches on the exact update time read back by select, so dtos taken from select
                // find their rows.
                pstmt.setTimestamp(2, new Timestamp(dto.getUpdateTimestamp()));
                result += pstmt.executeUpdate();
            }
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
}
