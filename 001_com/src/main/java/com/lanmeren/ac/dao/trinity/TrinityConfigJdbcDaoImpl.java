/*
 * Builds the authentication configuration by filling every ConfigSettings entry with its default
 * and then overlaying values from the first trinityconfig row. newConfigWithDefaults and
 * readTrinityConfig are protected, so subclasses can reuse them and choose whether password
 * settings come from the row. updateAuthenticationConfig writes the password settings back to the
 * row whose VERSIONID equals the configuration's uid, which readTrinityConfig sets from that same
 * column.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.metadata.trinity.TrinityConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.util.CommonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Authentication configuration of stores below version 2: the defaults of {@link ConfigSettings},
 * with the authentication mode, LDAP server and password settings of the trinityconfig row.
 */
public class TrinityConfigJdbcDaoImpl extends JdbcDaoImpl implements AuthenticationConfigDao {

    /**
     * Columns in declaration order: VERSIONID, AUTHMODE, LDAPSERVER, DEFAULTDOMAIN, PWDENFORCE,
     * PWDLEVEL, PWDMINLEN, PWDCYCLE, PWDEXPIREDAY.
     */
    private static final EnumSet<TrinityConfigColumnDefinition> COLUMNS = EnumSet.of(
            TrinityConfigColumnDefinition.VERSIONID, TrinityConfigColumnDefinition.AUTHMODE,
            TrinityConfigColumnDefinition.LDAPSERVER, TrinityConfigColumnDefinition.DEFAULTDOMAIN,
            TrinityConfigColumnDefinition.PWDENFORCE, TrinityConfigColumnDefinition.PWDLEVEL,
            TrinityConfigColumnDefinition.PWDMINLEN, TrinityConfigColumnDefinition.PWDCYCLE,
            TrinityConfigColumnDefinition.PWDEXPIREDAY);

    /**
     * Orders by VERSIONID with no key filter; readTrinityConfig reads only the first row returned.
     */
    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.TRINITYCONFIG,
            COLUMNS, null, EnumSet.of(TrinityConfigColumnDefinition.VERSIONID), true);

    public TrinityConfigJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    @Override
    public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
        // Defaults are set first, so any setting the row leaves out or holds as unparsable text
        // keeps its default.
        final AuthenticationConfigDto config = newConfigWithDefaults();
        readTrinityConfig(config, true);
        return config;
    }

    /**
     * A new configuration holding the default value of every setting of {@link ConfigSettings}.
     */
    protected static AuthenticationConfigDto newConfigWithDefaults() {
        final AuthenticationConfigDto config = new AuthenticationConfigDto();
        // Every setting gets a value here, so later reads of the configuration find an entry for
        // each one.
        for (ConfigSettings setting : ConfigSettings.getConfigSettings()) {
            config.setConfigSettings(setting, setting.getDefaultValue());
        }
        return config;
    }

    /**
     * Reads the newest trinityconfig row into the configuration: the LDAP settings always, the
     * password settings when asked. No row leaves the configuration as it is.
     */
    protected void readTrinityConfig(AuthenticationConfigDto config, boolean passwordSettings)
            throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD);
                ResultSet resultSet = pstmt.executeQuery()) {
            // Commits before the row is read; any returned error is not examined.
            commit();
            if (!resultSet.next()) {
                // With no row, the defaults stand and uid is left as it was.
                return;
            }
            config.setUid(resultSet.getString(1));
            // Only the trimmed string 1 turns LDAP on; null, blank or any other text means off.
            config.setLdapAuthentication("1".equals(StringUtils.trim(resultSet.getString(2))));
            config.setLdapServer(StringUtils.trim(resultSet.getString(3)));
            config.setDefaultDomain(StringUtils.trim(resultSet.getString(4)));
            if (passwordSettings) {
                // The same rule for PWDENFORCE, stored in the setting as 1 or 0.
                config.setConfigSettings(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE,
                        "1".equals(StringUtils.trim(resultSet.getString(5))) ? 1 : 0);
                config.setSecretRules(StringUtils.trim(resultSet.getString(6)));
                // Columns 7 to 9 hold numbers as text; each one goes through setNumber, so
                // unparsable text keeps the default.
                setNumber(config, ConfigSettings.SECRET_USER_MIN_LENGTH, resultSet.getString(7));
                setNumber(config, ConfigSettings.SECRET_NODUPLICATE_CNT, resultSet.getString(8));
                setNumber(config, ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, resultSet.getString(9));
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    private static void setNumber(AuthenticationConfigDto config, ConfigSettings setting, String value) {
        // Parses only after CommonUtils.isNumeric accepts the raw column string; a rejected value
        // changes nothing.
        if (CommonUtils.isNumeric(value)) {
            // Trims before parsing, matching the trimming applied to the other columns.
            config.setConfigSettings(setting, Integer.valueOf(value.trim()));
        }
    }

    /**
     * Writes the password settings back to the trinityconfig row of the configuration.
     */
    @Override
    public int updateAuthenticationConfig(AuthenticationConfigDto config) throws AuthenticationDataException {
        // Written by hand with five SET columns followed by the VERSIONID condition, which fixes
        // the bind indexes 1 to 6 below.
        final String sql = "UPDATE " + TrinityTableEnum.TRINITYCONFIG.getFullName() + " SET "
                + TrinityConfigColumnDefinition.PWDENFORCE.getColumnName() + " = ?, "
                + TrinityConfigColumnDefinition.PWDLEVEL.getColumnName() + " = ?, "
                + TrinityConfigColumnDefinition.PWDMINLEN.getColumnName() + " = ?, "
                + TrinityConfigColumnDefinition.PWDCYCLE.getColumnName() + " = ?, "
                + TrinityConfigColumnDefinition.PWDEXPIREDAY.getColumnName() + " = ? WHERE "
                + TrinityConfigColumnDefinition.VERSIONID.getColumnName() + " = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // Mirrors the read: the flag is stored as the string 1 or 0.
            pstmt.setString(1, config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE) ? "1" : "0");
            pstmt.setString(2, config.getSecretRules());
            // Numbers go back as decimal text; a minimum length of 8 is stored as "8", the form
            // setNumber parses on the next read.
            pstmt.setString(3, String.valueOf(config.getSecretMinimumLength()));
            pstmt.setString(4, String.valueOf(config.getNoDuplicateSecret()));
            pstmt.setString(5, String.valueOf(config.getSecretMaximumLifeDays()));
            // Targets the row whose VERSIONID was read into uid; the update count is 0 when no row
            // has that id.
            pstmt.setString(6, config.getUid());
            final int result = pstmt.executeUpdate();
            // The value commit returns is not inspected, so the update count is returned either
            // way.
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
}
