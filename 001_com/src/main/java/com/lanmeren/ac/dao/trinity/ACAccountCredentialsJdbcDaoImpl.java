package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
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
 * Account credentials JDBC DAO over ac.acctcreds, newest first.
 */
@ACV(version = 2)
public class ACAccountCredentialsJdbcDaoImpl extends JdbcDaoImpl implements ACAccountCredentialsDao {

    public ACAccountCredentialsJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    /**
     * The newest credentials, or null when the user has none.
     */
    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {
        final Deque<CredentialsDto> list = select(SQL_SELECT_CURRENT_RECORD, userid);
        return list.peekFirst();
    }

    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        return select(SQL_SELECT_ALL_RECORD, userid);
    }

    private Deque<CredentialsDto> select(String sql, String userid) throws AuthenticationDataException {
        final Deque<CredentialsDto> list = new ArrayDeque<>();
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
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
