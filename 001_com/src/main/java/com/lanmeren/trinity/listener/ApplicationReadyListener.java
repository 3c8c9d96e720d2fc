/*
 * Once the Spring Boot application reports it is ready, opens a database connection and runs the
 * schema fixer on it. The trinity.schema.fix property defaults to true, so this runs unless the
 * property is set to false.
 */
package com.lanmeren.trinity.listener;

import com.lanmeren.trinity.lib.schemafix.SchemaFixer;
import com.lanmeren.trinity.lib.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Runs the schema fix once the application is ready.
 */
@Component
public class ApplicationReadyListener implements ApplicationListener<ApplicationReadyEvent>{

    private static final Logger log = LoggerFactory.getLogger(ApplicationReadyListener.class);

    @Autowired
    private SchemaFixer schemaFixer;

    @Value("${trinity.schema.fix:true}")
    private boolean trinitySchemaFix;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        if (trinitySchemaFix) {
            // try-with-resources closes the connection after the fix, whether the fix returns or
            // throws.
            try (Connection con = ConnectionUtil.getConnection()) {
                schemaFixer.fix(con);
            } catch (SQLException e) {
                // An SQLException is only logged and the listener returns normally; other
                // exception types are not caught here.
                log.warn("Exception occured during schema fix: ", e);
            }
        }
    }

}
