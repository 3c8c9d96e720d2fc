package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserPwdColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Credentials JDBC DAO of stores below version 2, over trinityuserpwd, newest first.
 */
@ACV(version = 1)
public class TrinityUserPwdJdbcDaoImpl extends JdbcDaoImpl implements CredentialsDao {

    private static final String TABLE = TrinityTableEnum.TRINITYUSERPWD.getFullName();
    private static final String USER_TABLE = TrinityTableEnum.TRINITYUSER.getFullName();
    private static final String USERUID = TrinityUserPwdColumnDefinition.USERUID.getColumnName();
    private static final String UPDATETS = TrinityUserPwdColumnDefinition.LASTUPDATETIME.getColumnName();
    private static final String USERID = TrinityUserColumnDefinition.USERID.getColumnName();

    private static final String SQL_SELECT_ALL_RECORD = "SELECT U." + USERID + ", P."
            + TrinityUserPwdColumnDefinition.PASSWORD.getColumnName() + ", P." + UPDATETS
            + " FROM " + TABLE + " P JOIN " + USER_TABLE + " U ON P." + USERUID + " = U."
            + TrinityUserColumnDefinition.USERUID.getColumnName() + " WHERE U." + USERID + " = ? ORDER BY P."
            + UPDATETS + " DESC";

    private static final String SQL_INSERT_RECORD = "INSERT INTO " + TABLE + " (" + USERUID + "," + UPDATETS + ","
            + TrinityUserPwdColumnDefinition.PASSWORD.getColumnName() + ") SELECT U."
            + TrinityUserColumnDefinition.USERUID.getColumnName() + ", ?, ? FROM " + USER_TABLE + " U WHERE U."
            + USERID + " = ?";

    private static final String SQL_DELETE_RECORD = "DELETE FROM " + TABLE + " WHERE " + USERUID + " = (SELECT U."
            + TrinityUserColumnDefinition.USERUID.getColumnName() + " FROM " + USER_TABLE + " U WHERE U." + USERID
            + " = ?) AND " + UPDATETS + " = ?";

    public TrinityUserPwdJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    /**
     * The newest credentials, or null when the user has none.
     */
    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {
        return getCredentialsList(userid).peekFirst();
    }

    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        final Deque<CredentialsDto> list = new ArrayDeque<>();
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_ALL_RECORD)) {
            pstmt.setString(1, userid);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                commit();
                while (resultSet.next()) {
                    final CredentialsDto dto = new CredentialsDto();
                    dto.setUserid(resultSet.getString(1));
                    dto.setSecret(resultSet.getString(2));
                    final Timestamp ts = resultSet.getTimestamp(3);
                    dto.setUpdateTimestamp(null == ts ? 0L : ts.getTime());
                    list.add(dto);
                }
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        return list;
    }

    @Override
    public int createCredentials(String userid, String secret, long currentTime) throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_INSERT_RECORD)) {
            pstmt.setTimestamp(1, new Timestamp(currentTime));
            pstmt.setString(2, secret);
            pstmt.setString(3, userid);
            final int result = pstmt.executeUpdate();
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public int deleteCredentials(CredentialsDto... password) throws AuthenticationDataException {
        int result = 0;
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_RECORD)) {
            for (CredentialsDto dto : password) {
                pstmt.setString(1, dto.getUserid());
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
