/*
 * Declares two updates on task dependency rows, each picked by a task uid and a dependent job uid.
 * One sets the synchronized flag and the other sets the activate flag, both on a Connection the
 * caller supplies.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Task dependency rule DB interface
 */
public interface IDBTaskDependencyRule {
    public static final String TABLE_NAME = "TaskDependencyRule";
    public static final String[] COLUMN_NAMES =
            {"TaskUID", "DepJobUID", "Activate", "Rule", "Synchronized", "Major", "RulePass", "RuleExplain"};

    /**
     * The sync value is passed as a String, not a boolean, so its encoding is left to the caller
     * and the implementation.
     */
    public int changeSynchronized(Connection connection, String taskUid, String depJobUid, String sync) throws SQLException;

    public int changeActivate(Connection connection, String taskUid, String depJobUid, String activate) throws SQLException;
}
