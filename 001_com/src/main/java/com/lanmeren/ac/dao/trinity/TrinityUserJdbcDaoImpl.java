/*
 * Reads users from trinityuser and attaches each user's role uids from rolemember. Each row is
 * mapped by toUserDto, whose column positions follow COLUMNS. Roles are looked up by the internal
 * user uid through getRoles, one extra query per user, only after the user's result set is closed.
 * getUser returns null for an unknown id and wraps failures in AuthenticationDataException.
 * getAllUsers, whose signature declares no checked exception, logs failures and throws
 * IllegalStateException. Both commit after a successful read.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.RoleDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.metadata.trinity.TrinityRolememberColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * User JDBC DAO over trinityuser, with the user's roles from rolemember.
 */
public class TrinityUserJdbcDaoImpl extends JdbcDaoImpl implements UserDao {

    /**
     * Columns in declaration order: USERUID, USERID, USERTYPE, ACTIVATE, LOCALACCOUNT,
     * ONLYFOREXECUTION, LASTUPDATETIME.
     */
    private static final EnumSet<TrinityUserColumnDefinition> COLUMNS = EnumSet.of(
            TrinityUserColumnDefinition.USERUID, TrinityUserColumnDefinition.USERID,
            TrinityUserColumnDefinition.USERTYPE,
            TrinityUserColumnDefinition.ACTIVATE, TrinityUserColumnDefinition.LOCALACCOUNT,
            TrinityUserColumnDefinition.ONLYFOREXECUTION, TrinityUserColumnDefinition.LASTUPDATETIME);

    /**
     * One user, bound by USERID.
     */
    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.TRINITYUSER,
            COLUMNS, EnumSet.of(TrinityUserColumnDefinition.USERID), null, false);

    /**
     * Every user row, with the same columns as the single-user query, so toUserDto reads both
     * results alike.
     */
    private static final String SQL_SELECT_ALL_RECORD = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.TRINITYUSER,
            COLUMNS, null, EnumSet.of(TrinityUserColumnDefinition.USERID), false);

    /**
     * Role uids of one user, bound by USERUID.
     */
    private static final String SQL_SELECT_ROLES = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.ROLEMEMBER,
            EnumSet.of(TrinityRolememberColumnDefinition.ROLEUID), EnumSet.of(TrinityRolememberColumnDefinition.USERUID),
            null, false);

    public TrinityUserJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    /**
     * The user with the id, or null when there is none.
     */
    @Override
    public UserDto getUser(String id) throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD)) {
            pstmt.setString(1, id);
            final UserDto user;
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // An unknown id commits and returns early without querying roles.
                if (!resultSet.next()) {
                    commit();
                    return null;
                }
                // The user is mapped inside the block so the result set is closed before getRoles
                // opens another statement on the same connection.
                user = toUserDto(resultSet);
            }
            // Roles are keyed by the trimmed useruid, not the login id.
            user.setRoles(getRoles(user.getUseruid()));
            commit();
            return user;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public List<UserDto> getAllUsers() {
        final List<UserDto> users = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_ALL_RECORD);
                ResultSet resultSet = pstmt.executeQuery()) {
            // All rows are read first; roles are fetched afterwards, so N users cost N + 1
            // queries.
            while (resultSet.next()) {
                users.add(toUserDto(resultSet));
            }
            for (UserDto user : users) {
                user.setRoles(getRoles(user.getUseruid()));
            }
            commit();
        } catch (SQLException e) {
            // The exception is logged before it is wrapped, unlike in getUser.
            Log.getLogger().error(e);
            throw new IllegalStateException(e);
        }
        return users;
    }

    /**
     * Reads positions 1 to 7 in COLUMNS order. userid keeps its padding while the other text
     * fields are trimmed. A flag is true only when its trimmed text is exactly "1": " 1" gives
     * true, "Y" gives false.
     */
    private static UserDto toUserDto(ResultSet resultSet) throws SQLException {
        final UserDto user = new UserDto();
        user.setUseruid(StringUtils.trim(resultSet.getString(1)));
        user.setUserid(resultSet.getString(2));
        user.setType(StringUtils.trim(resultSet.getString(3)));
        user.setActivate("1".equals(StringUtils.trim(resultSet.getString(4))));
        user.setLocalaccount(StringUtils.trim(resultSet.getString(5)));
        user.setOnlyForExecution("1".equals(StringUtils.trim(resultSet.getString(6))));
        final Timestamp ts = resultSet.getTimestamp(7);
        // A null timestamp stays null; any other becomes epoch milliseconds.
        user.setUpdatets(null == ts ? null : ts.getTime());
        return user;
    }

    /**
     * Only roleuid is filled in each RoleDto. A user with no membership rows gets an empty list.
     * SQLException propagates to the caller, which wraps it.
     */
    private List<RoleDto> getRoles(String useruid) throws SQLException {
        final List<RoleDto> roles = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_ROLES)) {
            pstmt.setString(1, useruid);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    final RoleDto role = new RoleDto();
                    role.setRoleuid(StringUtils.trim(resultSet.getString(1)));
                    roles.add(role);
                }
            }
        }
        return roles;
    }
}
