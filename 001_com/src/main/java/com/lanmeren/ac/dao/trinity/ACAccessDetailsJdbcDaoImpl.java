/*
 * Reads, writes and deletes one access details row per user, keyed by the useruid that getUseruid
 * derives from the userid. getAccessDetails returns a dto whose persisted flag tells
 * updateAccessDetails whether to insert or to update. The flag is set after a committed write, so
 * a second update of the same dto runs an UPDATE. Times travel as epoch milliseconds; null columns
 * stay null, except the update time, which falls back to now.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.AccessDetailsDao;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.AccessDetailsColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.EnumSet;

/**
 * Access details JDBC DAO over ac.accessdetails. A user without a row gets fresh details, which
 * the first update stores.
 */
@ACV(version = 3)
public class ACAccessDetailsJdbcDaoImpl extends JdbcDaoImpl implements AccessDetailsDao {

    private static final TableDefinition TABLE = TrinityTableEnum.ACCESSDETAILS;

    /**
     * Columns in declaration order: USERUID, ACCESSTS, LASTACCESSTS, LOCKED, RESETCRED,
     * INVALIDCREDCNT, ACCESSTOKEN, UPDATETS.
     */
    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(TABLE,
            EnumSet.allOf(AccessDetailsColumnDefinition.class), TABLE.getPrimaryKeys(), null, false);

    /**
     * Takes USERUID first, then the other columns in the order updateAccessDetails binds them.
     */
    private static final String SQL_INSERT_RECORD = SqlStmtGenerator.generateInsertSql(TABLE,
            EnumSet.allOf(AccessDetailsColumnDefinition.class));

    /**
     * Sets every column except USERUID and binds the key in the WHERE clause, so
     * updateAccessDetails puts the useruid at the last index.
     */
    private static final String SQL_UPDATE_RECORD = SqlStmtGenerator.generateUpdateSql(TABLE,
            EnumSet.complementOf(EnumSet.of(AccessDetailsColumnDefinition.USERUID)), TABLE.getPrimaryKeys());

    private static final String SQL_DELETE_RECORD = SqlStmtGenerator.generateDeleteSql(TABLE, TABLE.getPrimaryKeys());

    public ACAccessDetailsJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    @Override
    public AccessDetailsDto getAccessDetails(String id) throws AuthenticationDataException {
        final String useruid = getUseruid(id);
        final AccessDetailsDto dto = new AccessDetailsDto();
        // The dto keeps the userid, not the useruid, so a later update can derive the key again.
        dto.setUserid(id);
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD)) {
            pstmt.setString(1, useruid);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // Commits before the rows are read; any error that commit returns is not examined
                // on this read.
                commit();
                if (resultSet.next()) {
                    dto.setAccessts(toMillis(resultSet.getTimestamp(2)));
                    dto.setLastaccessts(toMillis(resultSet.getTimestamp(3)));
                    dto.setLocked(resultSet.getShort(4));
                    dto.setResetcred(resultSet.getShort(5));
                    dto.setInvalidcredcnt(resultSet.getShort(6));
                    dto.setAccesstoken(resultSet.getString(7));
                    final Long updatets = toMillis(resultSet.getTimestamp(8));
                    // A row with a null update time gets the current time, so updateAccessDetails
                    // can always bind it as a timestamp.
                    dto.setUpdatets(null == updatets ? System.currentTimeMillis() : updatets);
                    dto.setPersisted(true);
                } else {
                    // With no row, the dto stays unpersisted and carries only the userid and the
                    // current update time, so the next update inserts it.
                    dto.setUpdatets(System.currentTimeMillis());
                }
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        return dto;
    }

    @Override
    public int updateAccessDetails(AccessDetailsDto accessDetails) throws AuthenticationDataException {
        final String useruid = getUseruid(accessDetails.getUserid());
        // Inserts unless the dto came from a stored row or an earlier successful write.
        final boolean insert = !accessDetails.isPersisted();
        try (PreparedStatement pstmt = connection.prepareStatement(insert ? SQL_INSERT_RECORD : SQL_UPDATE_RECORD)) {
            int index = 1;
            // Insert binds the useruid at index 1 and the values at 2 to 8. Update binds the
            // values at 1 to 7 and the useruid at 8.
            if (insert) {
                pstmt.setString(index++, useruid);
            }
            setTimestamp(pstmt, index++, accessDetails.getAccessts());
            setTimestamp(pstmt, index++, accessDetails.getLastaccessts());
            pstmt.setShort(index++, accessDetails.getLocked());
            pstmt.setShort(index++, accessDetails.getResetcred());
            pstmt.setShort(index++, accessDetails.getInvalidcredcnt());
            pstmt.setString(index++, accessDetails.getAccesstoken());
            pstmt.setTimestamp(index++, new Timestamp(accessDetails.getUpdatets()));
            if (!insert) {
                pstmt.setString(index, useruid);
            }
            final int result = pstmt.executeUpdate();
            // commit returns its error instead of throwing it. Rethrowing here leaves the
            // persisted flag unset when the commit fails.
            final AuthenticationDataException commitError = commit();
            if (null != commitError) {
                throw commitError;
            }
            // Once set, later updates of this dto take the UPDATE branch.
            accessDetails.setPersisted(true);
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public int deleteAccessDetails(String id) throws AuthenticationDataException {
        final String useruid = getUseruid(id);
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_RECORD)) {
            pstmt.setString(1, useruid);
            // Returns 0 when the user has no row.
            final int result = pstmt.executeUpdate();
            final AuthenticationDataException commitError = commit();
            if (null != commitError) {
                throw commitError;
            }
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    private static Long toMillis(Timestamp ts) {
        // Keeps an absent time as null rather than turning it into epoch zero.
        return null == ts ? null : ts.getTime();
    }

    private static void setTimestamp(PreparedStatement pstmt, int index, Long millis) throws SQLException {
        // Writes SQL NULL for a missing time instead of unboxing a null Long.
        if (null == millis) {
            pstmt.setNull(index, Types.TIMESTAMP);
        } else {
            pstmt.setTimestamp(index, new Timestamp(millis));
        }
    }
}
