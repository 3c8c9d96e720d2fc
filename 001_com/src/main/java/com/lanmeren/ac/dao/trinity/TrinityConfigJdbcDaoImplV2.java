/*
 * Loads and saves the authentication settings kept as disconfig rows of module "ac".
 * getAuthenticationConfig starts from the base class's defaults, applies every row whose value
 * reads as a number, then adds the LDAP settings through readTrinityConfig.
 * updateAuthenticationConfig writes each setting as an upsert: an UPDATE first, then an INSERT
 * when no row matched. All work runs on the connection inherited from the base class, and a single
 * commit follows each read or each whole save. Any SQLException is rethrown as
 * AuthenticationDataException.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.metadata.trinity.DisConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.util.CommonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Authentication configuration from version 2: the disconfig rows of module "ac" over the
 * defaults of {@link ConfigSettings}, with the LDAP settings of trinityconfig.
 */
public class TrinityConfigJdbcDaoImplV2 extends TrinityConfigJdbcDaoImpl {

    private static final String MODULE = "ac";

    /**
     * getAuthenticationConfig reads position 1 of each row as the setting name and position 2 as
     * its value, and binds position 1 to the module.
     */
    private static final String SQL_SELECT_RECORDS = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.DISCONFIG,
            EnumSet.of(DisConfigColumnDefinition.CONFIGNAME, DisConfigColumnDefinition.VALUE),
            EnumSet.of(DisConfigColumnDefinition.MODULE), null, false);

    /**
     * Binds VALUE, then MODULE and CONFIGNAME.
     */
    private static final String SQL_UPDATE_RECORD = SqlStmtGenerator.generateUpdateSql(TrinityTableEnum.DISCONFIG,
            EnumSet.of(DisConfigColumnDefinition.VALUE),
            EnumSet.of(DisConfigColumnDefinition.MODULE, DisConfigColumnDefinition.CONFIGNAME));

    /**
     * Binds MODULE, CONFIGNAME, VALUE in that order, which differs from the update's order.
     */
    private static final String SQL_INSERT_RECORD = SqlStmtGenerator.generateInsertSql(TrinityTableEnum.DISCONFIG,
            EnumSet.of(DisConfigColumnDefinition.MODULE, DisConfigColumnDefinition.CONFIGNAME,
                    DisConfigColumnDefinition.VALUE));

    public TrinityConfigJdbcDaoImplV2(Connection connection) {
        super(connection);
    }

    /**
     * Values that are no numbers are skipped.
     */
    @Override
    public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
        // Settings with no row keep the values this starting object already holds.
        final AuthenticationConfigDto config = newConfigWithDefaults();
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORDS)) {
            pstmt.setString(1, MODULE);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                commit();
                while (resultSet.next()) {
                    // Trimming lets padded text such as " 30 " become 30; text such as "abc" fails
                    // the number check and the setting keeps its default.
                    final String value = StringUtils.trim(resultSet.getString(2));
                    if (CommonUtils.isNumeric(value)) {
                        // The name is trimmed too, so a padded CONFIGNAME still maps to its
                        // setting.
                        config.setConfigSettings(StringUtils.trim(resultSet.getString(1)), Integer.valueOf(value));
                    }
                }
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        // LDAP settings are applied after the disconfig rows, outside the try block, so they do
        // not depend on the rows read.
        readTrinityConfig(config, false);
        return config;
    }

    /**
     * Stores every setting of the configuration as a disconfig row of module "ac".
     */
    @Override
    public int updateAuthenticationConfig(AuthenticationConfigDto config) throws AuthenticationDataException {
        int result = 0;
        try (PreparedStatement update = connection.prepareStatement(SQL_UPDATE_RECORD);
                PreparedStatement insert = connection.prepareStatement(SQL_INSERT_RECORD)) {
            for (Map.Entry<String, Integer> entry : config.getFullConfigSettings().entrySet()) {
                // Numbers are stored as decimal text, e.g. 90 becomes "90", bound as VALUE,
                // MODULE, CONFIGNAME.
                update.setString(1, String.valueOf(entry.getValue()));
                update.setString(2, MODULE);
                update.setString(3, entry.getKey());
                int rows = update.executeUpdate();
                // Zero updated rows means no row exists yet for this name and module, so one is
                // inserted.
                if (rows == 0) {
                    insert.setString(1, MODULE);
                    insert.setString(2, entry.getKey());
                    insert.setString(3, String.valueOf(entry.getValue()));
                    rows = insert.executeUpdate();
                }
                // Counts rows from both paths, e.g. two settings updated and one inserted give 3.
                result += rows;
            }
            // One commit covers every update and insert; an SQLException before it skips the
            // commit and surfaces as AuthenticationDataException.
            commit();
            return result;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }
}
