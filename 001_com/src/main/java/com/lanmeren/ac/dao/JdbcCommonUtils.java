/*
 * Reads the stored support version over a JDBC connection with a select statement built once when
 * the class loads.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.metadata.trinity.DisConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.util.CommonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

// common util for the Jdbc implement of DAO.
public class JdbcCommonUtils {
    private static final String SQL_SELECT_VERSION;
    static {
        // Selects the VALUE column from the DISCONFIG table with MODULE and CONFIGNAME in the
        // where clause, giving the two parameters bound in getSupportVersion.
        SQL_SELECT_VERSION = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.DISCONFIG,
                EnumSet.of(DisConfigColumnDefinition.VALUE),
                EnumSet.of(DisConfigColumnDefinition.MODULE, DisConfigColumnDefinition.CONFIGNAME),
                null,
                false);
    }

    private JdbcCommonUtils(){
        // private constructor
    }

    // get the support version.
    public static int getSupportVersion(Connection connection) throws AuthenticationDataException {
        // The statement is closed by try-with-resources, and any SQLException is wrapped so
        // callers see only AuthenticationDataException.
        try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_VERSION)) {
            pstmt.setString(1, "ac");
            pstmt.setString(2, ConfigSettings.AUTHC_VERSION.getName());
            return readVersionResultSet(pstmt);
        } catch(SQLException ex) {
            throw new AuthenticationDataException(ex);
        }
    }

    /**
     * Only the first row is read; no row or a non-numeric value yields 0, so "2" gives 2 while
     * "v2" or no row gives 0.
     */
    private static int readVersionResultSet(final PreparedStatement pstmt) throws SQLException {
        try(ResultSet resultSet = pstmt.executeQuery()) {
            if (!resultSet.next()) {
                return 0;
            } else {
                final String valueStr = resultSet.getString(1);
                if (!CommonUtils.isNumeric(valueStr)) {
                    return 0;
                } else {
                    return Integer.parseInt(valueStr);
                }
            }
        }
    }
}
