package com.lanmeren.schedule.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

public class ConnectionUtil {

    /**
     * The driver must be loaded through DriverLoader first. A missing map key is passed on as
     * null.
     */
    public static Connection getConnection(Map<String, String> info) throws Exception {

        Connection con = null;

        String dbType = info.get(DBConstant.DB_TYPE);
        String driver = info.get(DBConstant.DRIVER);
        String url = info.get(DBConstant.URL);
        String user = info.get(DBConstant.USER);
        String password = info.get(DBConstant.PASSWORD);

        DriverLoader.load(dbType, driver);

        con = DriverManager.getConnection(url, user, password);

        return con;
    }
}
