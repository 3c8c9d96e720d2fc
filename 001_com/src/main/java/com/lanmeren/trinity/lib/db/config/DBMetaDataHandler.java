/*
 * Reads the declared sizes of four name columns from the database's JDBC metadata once, at bean
 * initialisation, and serves them through getters. Each lookup takes its own connection from the
 * context's DataSource. A fixed fallback size is used when the column is not found or the metadata
 * call throws.
 */
package com.lanmeren.trinity.lib.db.config;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DBMetaDataHandler {
    /**
     * Filled by init; all four stay 0 until init has run.
     */
    private int jobNameMaxSize;
    private int stepNameMaxSize;
    private int flowNameMaxSize;
    private int dagNameMaxSize;

    private DataSource dataSource;

    @Autowired
    ApplicationContext ctx;

    /**
     * Runs after field injection, so ctx is set; dataSource must be fetched first because every
     * getColumnMaxSize call below uses it.
     */
    @PostConstruct
    public void init() {
        dataSource = ctx.getBean(DataSource.class);

        // Fallbacks are 50 for the job name and 32 for the other three.
        jobNameMaxSize = getColumnMaxSize("public", "job", "jobname", 50);
        stepNameMaxSize = getColumnMaxSize("public", "jobstep", "stepname", 32);
        flowNameMaxSize = getColumnMaxSize("public", "jobflow", "flowname", 32);
        dagNameMaxSize = getColumnMaxSize("public", "jobdag", "dagname", 32);
    }

    /**
     * Queries DatabaseMetaData.getColumns with any catalog (null) and names exactly as given, then
     * parses COLUMN_SIZE of the first row, e.g. a varchar(64) column yields 64. A name stored in a
     * different case may match nothing and return defaultVal.
     */
    private int getColumnMaxSize(String schemaName, String tableName, String columnName, int defaultVal) {
        ResultSet rs = null;
        try (Connection con = dataSource.getConnection()) {
            DatabaseMetaData metadata = con.getMetaData();
            rs = metadata.getColumns(null, schemaName, tableName, columnName);
            if (rs.next()) {
                return Integer.valueOf(rs.getString("COLUMN_SIZE"));
            } else {
                return defaultVal;
            }
        } catch (SQLException e) {
            return defaultVal;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    public int getJobNameMaxSize() {
        return jobNameMaxSize;
    }

    public int getStepNameMaxSize() {
        return stepNameMaxSize;
    }

    public int getFlowNameMaxSize() {
        return flowNameMaxSize;
    }

    public int getDagNameMaxSize() {
        return dagNameMaxSize;
    }

}
