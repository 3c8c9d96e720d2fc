/*
 * Base class for the JDBC DAOs that holds the shared connection and provides helpers for
 * committing, mapping a black-list row to a DTO and looking up a useruid by userid.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public abstract class JdbcDaoImpl {
    /**
     * Takes one parameter, the userid, and returns the USERUID column of the matching TRINITYUSER
     * row.
     */
    private static final String SQL_SELECT_USERUID = "SELECT U."+TrinityUserColumnDefinition.USERUID.getColumnName()
            +" FROM "+TrinityTableEnum.TRINITYUSER.getFullName()+" U "
            +"WHERE U."+TrinityUserColumnDefinition.USERID.getColumnName()+" = ? ";
    protected Connection connection;

    protected JdbcDaoImpl(Connection connection) {
        this.connection = connection;
    }

    // common method for commit the transaction
    protected AuthenticationDataException commit() {
        try {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException ignore) {
            return new AuthenticationDataException(ignore, "commit error.");
        }

        return null;
    }

    // common method for convert resultset to CredentialsBlackListDto object
    protected CredentialsBlackListDto resultSetToCredentialsBlackListDto(final ResultSet resultSet) throws SQLException {
        final CredentialsBlackListDto dto = new CredentialsBlackListDto();
        dto.setSecret(resultSet.getString(1));
        dto.setHash(resultSet.getString(2));
        final Timestamp ts = resultSet.getTimestamp(3);
        dto.setUpdatets(null == ts ? System.currentTimeMillis() : ts.getTime());
        dto.setDescription(resultSet.getString(4));

        return dto;
    }

    /**
     * Returns the useruid of the first matching row; when no row matches it throws
     * AuthenticationDataException wrapping an SQLException.
     */
    protected String getUseruid(String userid) throws AuthenticationDataException{
        try(PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_USERUID)){
            pstmt.setString(1,userid);
            try(ResultSet resultSet = pstmt.executeQuery()){
                // Commits once the query has run, ending the read transaction when auto-commit is
                // off, before the rows are checked.
                commit();

                if (resultSet.next()) {
                    return resultSet.getString(1);
                }

                throw new AuthenticationDataException(new SQLException("user is not exist"));
            }
        } catch (SQLException ex) {
            throw new AuthenticationDataException(ex);
        }
    }
}
