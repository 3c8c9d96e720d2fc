/*
 * Stores and reads access-token sessions, keyed by user and token id (jti), through plain JDBC on
 * the connection given to the constructor. Each SQL statement is built once into a static
 * constant, partly by SqlStmtGenerator and partly by appending a literal WHERE clause. The public
 * methods resolve the caller's userid to a useruid where needed, prepare one statement, bind
 * parameters by position, run it and call commit() before returning. SQLException is wrapped in
 * AuthenticationDataException everywhere except the list query, which returns an empty list
 * instead.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AccessSessionsDto;
import com.lanmeren.ac.metadata.trinity.AccessSessionsColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Access session JDBC DAO class.
 *
 */
@ACV(version = 4)
public class ACAccessSessionsJdbcDaoImpl extends JdbcDaoImpl implements ACAccessSessionsDao  {

    /**
     * Selects the five columns of every session whose REVOKED equals the single bound value. The
     * list method binds 0 and reads the columns back by position 1 to 5. That assumes the
     * generated column list follows this EnumSet's iteration order, which is the enum's
     * declaration order.
     */
    private static final String SQL_SELECT_ALL_RECORD = SqlStmtGenerator.generateSelectSql(TABLE, EnumSet.of(AccessSessionsColumnDefinition.USERUID, AccessSessionsColumnDefinition.JTI, AccessSessionsColumnDefinition.REVOKED, AccessSessionsColumnDefinition.ACCESSTOKEN, AccessSessionsColumnDefinition.UPDATETS), EnumSet.of(AccessSessionsColumnDefinition.REVOKED), null, false);
    
    /**
     * Looks up one session by USERUID, then JTI. The result columns are read as 1 = revoked, 2 =
     * access token and 3 = update timestamp, assuming the generated SQL keeps this set's enum
     * order.
     */
    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(TABLE, EnumSet.of(AccessSessionsColumnDefinition.REVOKED, AccessSessionsColumnDefinition.ACCESSTOKEN, AccessSessionsColumnDefinition.UPDATETS), EnumSet.of(AccessSessionsColumnDefinition.USERUID, AccessSessionsColumnDefinition.JTI), null, false);
    
    /**
     * Only the user, the jti and the token are bound on insert; the revoked flag and the update
     * time are not set by this class.
     */
    private static final String SQL_INSERT_RECORD = SqlStmtGenerator.generateInsertSql(TABLE, EnumSet.of(AccessSessionsColumnDefinition.USERUID, AccessSessionsColumnDefinition.JTI, AccessSessionsColumnDefinition.ACCESSTOKEN));
    
    /**
     * Sets REVOKED and UPDATETS as parameters 1 and 2 for the row matching the table's primary
     * keys. revokeAccessSessions binds those keys as useruid, then jti, in parameters 3 and 4.
     */
    private static final String SQL_UPDATE_RECORD = SqlStmtGenerator.generateUpdateSql(TABLE, EnumSet.of(AccessSessionsColumnDefinition.REVOKED, AccessSessionsColumnDefinition.UPDATETS), TABLE.getPrimaryKeys());

    private static final String SQL_DELETE_RECORD = SqlStmtGenerator.generateDeleteSql(TABLE, TABLE.getPrimaryKeys());
    
    /**
     * The generator is given no key columns, so the WHERE clause appended here is the only filter
     * visible in this class. It limits the delete to revoked rows.
     */
    private static final String SQL_DELETE_ALL_REVOKED_RECORD = SqlStmtGenerator.generateDeleteSql(TABLE, Collections.emptySet()) + " WHERE revoked = 1";

    /**
     * Revokes every still-active session last updated at or before the bound cutoff. Parameter 1
     * is the new REVOKED value and parameter 2 is the cutoff; UPDATETS itself is left unchanged.
     */
    private static final String SQL_REVOKE_ALL_RECORD = SqlStmtGenerator.generateUpdateSql(TABLE, EnumSet.of(AccessSessionsColumnDefinition.REVOKED), Collections.emptySet()) +   " WHERE revoked = 0 AND updatets <= ?";

    public ACAccessSessionsJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    @Override
    public AccessSessionsDto getAccessSessions(String userid, String jti) throws AuthenticationDataException {
        String useruid = getUseruid(userid);
        
        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD)) {
            pstmt.setString(1, useruid);
            pstmt.setString(2, jti);
            
            try (ResultSet resultSet = pstmt.executeQuery()){
                // commit() runs right after the query executes and before the row is read. The
                // transaction is therefore ended even when no row is found and the method throws
                // below.
                commit();
                if (resultSet.next()) {
                    AccessSessionsDto dto = new AccessSessionsDto();
                    dto.setUseruid(useruid);
                    dto.setJti(jti);
                    // The row is returned whatever its revoked flag, so a revoked session comes
                    // back with revoked = 1 rather than as an exception.
                    dto.setRevoked(resultSet.getShort(1));
                    dto.setAccesstoken(resultSet.getString(2));
                    final Timestamp ts = resultSet.getTimestamp(3);
                    // A NULL update time is replaced by the current time, so the DTO never carries
                    // a missing timestamp.
                    dto.setUpdatets(null == ts ? System.currentTimeMillis() : ts.getTime());
                    dto.setPersisted(true);
                    return dto;
                }
            }
        }catch(SQLException e) {
            throw new AuthenticationDataException(e);
        }
        
        // Reached only when the query returned no row; the SQLException path has already thrown
        // above.
        throw new AuthenticationDataException(new IllegalArgumentException("access session is not exist or revoked."), "data not found.");
    }
    
    @Override
    public int insertAccessSessions(String userid, String jti, String accessToken) throws AuthenticationDataException {
        String useruid = getUseruid(userid);

        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_INSERT_RECORD)) {
            pstmt.setString(1, useruid);
            pstmt.setString(2, jti);
            pstmt.setString(3, accessToken);
            
            // The JDBC update count is returned as is, normally 1 for this single-row insert.
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }

    }
    
    @Override
    public int revokeAccessSessions(String userid, String jti) throws AuthenticationDataException {
        String useruid = getUseruid(userid);

        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_UPDATE_RECORD)) {
            // The parameter order mirrors SQL_UPDATE_RECORD: the new flag, then now as the update
            // time, then the key values. An unknown user/jti pair updates nothing and returns 0.
            pstmt.setShort(1, (short)1);
            pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            pstmt.setString(3, useruid);
            pstmt.setString(4, jti);
            
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public int deleteAccessSessions(String userid, String jti) throws AuthenticationDataException {
        String useruid = getUseruid(userid);

        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_RECORD)) {
            pstmt.setString(1, useruid);
            pstmt.setString(2, jti);
            
            // Returns 0 when no session matches, rather than throwing.
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
    
    @Override
    public int deleteAllRevokedAccessSessions() throws AuthenticationDataException {
        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_ALL_REVOKED_RECORD)) {
            
            // Returns how many revoked rows were removed, or 0 when none exist.
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
    
    @Override
    public int revokeAllAccessSessions(long updatets) throws AuthenticationDataException {
        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_REVOKE_ALL_RECORD)) {
            pstmt.setShort(1, (short)1);
            // updatets is in epoch milliseconds. For example, passing the current time minus
            // 3600000 revokes active sessions untouched for at least an hour.
            pstmt.setTimestamp(2, new Timestamp(updatets));
            
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
    
    @Override
    public List<AccessSessionsDto> getAccessSessions() {
        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_ALL_RECORD)) {
            // Binds 0 into the REVOKED condition so only active sessions are listed.
            pstmt.setShort(1, (short)0);
            
            List<AccessSessionsDto> sessions = new ArrayList<>(); 
            
            try (ResultSet resultSet = pstmt.executeQuery()){
                commit();
                
                while (resultSet.next()) {
                    AccessSessionsDto dto = new AccessSessionsDto();
                    dto.setUseruid(resultSet.getString(1));
                    dto.setJti(resultSet.getString(2));
                    dto.setRevoked(resultSet.getShort(3));
                    dto.setAccesstoken(resultSet.getString(4));
                    final Timestamp ts = resultSet.getTimestamp(5);
                    dto.setUpdatets(null == ts ? System.currentTimeMillis() : ts.getTime());
                    dto.setPersisted(true);
                    sessions.add(dto);
                }
            }
            
            return sessions;
        } catch (SQLException e) {
            // Any failure while preparing, running or reading the query yields an empty list
            // instead of an exception.
            return Collections.emptyList();
        }
    }
}
