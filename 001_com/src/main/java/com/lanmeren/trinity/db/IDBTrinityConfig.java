/*
 * Declares one unfiltered read, getTrinityConfig, whose results come back through the caller's
 * data Vector.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTrinityConfig {
    /**
     * This interface defines no TABLE_NAME, only these 18 column names, which cover server hosts
     * and ports, SMTP, LDAP, password policy and SSL settings.
     */
    public static final String[] COLUMN_NAMES = {"VersionID", "DualServerMode", "PrimaryHost", "PrimaryPort", "StandbyHost", "StandbyPort", 
                                                    "SMTPServer", "SMTPUser", "SMTPPassword", "AuthMode", "LDAPServer", "DefaultDomain", "PwdEnforce", 
                                                    "PwdLevel", "PwdMinLen", "PwdCycle", "PwdExpireDay", "SSL"};
    public void getTrinityConfig(Connection sqlcon, Vector<Map<String,Object>> data) throws SQLException;

}
