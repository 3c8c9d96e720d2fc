/*
 * Opens a JDBC connection from a settings map keyed by DBConstant names. The driver for each
 * distinct type and class pair is loaded once per JVM before DriverManager is asked for the
 * connection.
 */
package com.lanmeren.schedule.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectionUtil {

    /**
     * Two-element lists compare by value, so ["mysql", "com.x.Driver"] from separate calls is
     * treated as the same key.
     */
    private static final Set<List<String>> LOADED_DRIVERS = new HashSet<List<String>>();

    public static Connection getConnection(Map<String, String> info) throws Exception {

        Connection con = null;

        String dbType = info.get(DBConstant.DB_TYPE);
        String driver = info.get(DBConstant.DRIVER);
        String url = info.get(DBConstant.URL);
        String user = info.get(DBConstant.USER);
        String password = info.get(DBConstant.PASSWORD);

        // The lock stops concurrent callers from loading one pair twice. If load throws, the key
        // is not added, so the next call tries again.
        synchronized (LOADED_DRIVERS) {
            List<String> key = Arrays.asList(dbType, driver);
            if (!LOADED_DRIVERS.contains(key)) {
                DriverLoader.load(dbType, driver);
                LOADED_DRIVERS.add(key);
            }
        }

        con = DriverManager.getConnection(url, user, password);

        return con;
    }
}
