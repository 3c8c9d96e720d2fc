/*
 * Stores barred passwords in the credentials black list table, with one row per secret. All four
 * generated statements share one column set. EnumSet iterates in the enum's declaration order, not
 * the order passed to EnumSet.of, so the bind order in createCredentialsBlackList and the read
 * order of resultSetToCredentialsBlackListDto follow that declaration. Lookups and deletes key on
 * the plain secret; the hash column is filled only at insert, from that secret.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.CredentialsBlackListColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.util.HashUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Credentials black list JDBC DAO over ac.credblklist. Each barred password is kept with its
 * SHA-256 hash, which the password policy compares.
 */
@ACV(version = 2)
public class ACCredentialsBlackListJdbcDaoImpl extends JdbcDaoImpl implements CredentialsBlackListDao {

    private static final TableDefinition TABLE = TrinityTableEnum.CREDENTIALSBLACKLIST;

    /**
     * Secret, hash, update time, description: the order resultSetToCredentialsBlackListDto reads.
     */
    private static final EnumSet<CredentialsBlackListColumnDefinition> COLUMNS = EnumSet.of(
            CredentialsBlackListColumnDefinition.SECRET, CredentialsBlackListColumnDefinition.HASH,
            CredentialsBlackListColumnDefinition.UPDATETS, CredentialsBlackListColumnDefinition.DESCRIPTION);

    /**
     * No key columns, so the select returns every row.
     */
    private static final String SQL_SELECT_ALL_RECORD = SqlStmtGenerator.generateSelectSql(TABLE, COLUMNS, null, null, false);

    /**
     * Filters on SECRET, the same column the delete keys on.
     */
    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(TABLE, COLUMNS,
            EnumSet.of(CredentialsBlackListColumnDefinition.SECRET), null, false);

    private static final String SQL_INSERT_RECORD = SqlStmtGenerator.generateInsertSql(TABLE, COLUMNS);

    private static final String SQL_DELETE_RECORD = SqlStmtGenerator.generateDeleteSql(TABLE,
            EnumSet.of(CredentialsBlackListColumnDefinition.SECRET));

    public ACCredentialsBlackListJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException {
        final List<CredentialsBlackListDto> list = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_ALL_RECORD);
                ResultSet resultSet = pstmt.executeQuery()) {
            // Commits before reading the rows; the value commit returns is not examined here.
            commit();
            while (resultSet.next()) {
                // An empty table yields an empty list, never null.
                list.add(resultSetToCredentialsBlackListDto(resultSet));
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        return list;
    }

    @Override
    public CredentialsBlackListDto getCredentialsBlackList(String secret) throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD)) {
            pstmt.setString(1, secret);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                commit();
                // Maps only the first matching row and returns null when no row holds this secret.
                return resultSet.next() ? resultSetToCredentialsBlackListDto(resultSet) : null;
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public int createCredentialsBlackList(String secret, String description, long currentTime) throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_INSERT_RECORD)) {
            pstmt.setString(1, secret);
            // The hash is derived here, so callers pass only the plain text. A null secret throws
            // a NullPointerException at toCharArray before anything is written.
            pstmt.setString(2, HashUtils.sha256(secret.toCharArray()));
            // currentTime is epoch milliseconds supplied by the caller and becomes the row's
            // update time.
            pstmt.setTimestamp(3, new Timestamp(currentTime));
            pstmt.setString(4, description);
            final int result = pstmt.executeUpdate();
            // The value commit returns is not inspected, so the row count is returned whatever the
            // commit outcome.
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public int deleteCredentialsBlackList(String secret) throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_RECORD)) {
            pstmt.setString(1, secret);
            // Returns 0 when the secret is not on the list; the commit result is not inspected.
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
}
