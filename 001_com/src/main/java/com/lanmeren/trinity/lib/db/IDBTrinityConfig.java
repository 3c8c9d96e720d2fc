/*
 * Declares access to the system configuration table, which holds server, mail, directory and
 * password-policy settings. Callers supply the Connection to insert, delete or read the
 * configuration, or to ask whether the system runs as a cluster.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Trinity config DB interface
 */
public interface IDBTrinityConfig {
    public static final String TABLE_NAME = "trinityconfig";
    public static final String[] COLUMN_NAMES =
            {"VersionID", "DualServerMode", "PrimaryHost", "PrimaryPort", "StandbyHost",
                    "StandbyPort", "SMTPServer", "SMTPUser", "SMTPPassword", "AuthMode",
                    "LDAPServer", "DefaultDomain", "metaautocompare", "metacomparetime",
                    "metadocumenttype", "metacomparekeepperiod", "pwdenforce", "pwdlevel",
                    "pwdminlen", "pwdcycle", "pwdexpireday", "ssl"};

    public int insert(Connection connection, Map<String, Object> record) throws SQLException;

    /**
     * Takes no key, so it does not single out a row.
     */
    public int delete(Connection connection) throws SQLException;

    /**
     * Returns nothing, so the caller passes the Vector that is to receive the rows.
     */
    public void getTrinityConfig(Connection connection, Vector<Map<String, Object>> trinityConfig) throws SQLException;

    /**
     * Answers from the stored configuration, which is why it needs a Connection.
     */
    public boolean isCluster(Connection connection) throws SQLException;
}
