/*
 * Key names that ConnectionUtil looks up in its settings map.
 */
package com.lanmeren.schedule.jdbc;

public interface DBConstant {

    String DB_TYPE = "DBTYPE";
    String DRIVER = "DRIVER";
    String URL = "URL";
    String USER = "USER";
    String PASSWORD = "PASSWORD";
}
