/*
 * Spring configuration that exposes the native license library as a LicenseUtils bean through JNA.
 * The library file is webapi.lib.path plus an OS-specific name. LicenseLoaderCondition checks that
 * this file exists, and only then is the bean registered, so on hosts without the file nothing is
 * loaded. getDBInfo turns the injected PostgreSQL URL and credentials into one "::"-separated
 * string.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.sun.jna.Native;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
public class LicenseLoader {

    @Value("${trinity.database.url}")
    private String dbUrl;

    @Value("${trinity.database.username}")
    private String dbUser;

    @Value("${trinity.database.password}")
    private String dbPass;

    @Bean
    @Conditional(LicenseLoaderCondition.class)
    public LicenseUtils licenseUtils() {
        try {
            // Builds the same path as the condition. A load failure is rethrown as
            // JCSRuntimeException, which stops creation of the bean.
            return Native.loadLibrary(System.getProperty("webapi.lib.path") + "/" + loadLicenseLibrary(), LicenseUtils.class);
        } catch (UnsatisfiedLinkError e) {
            throw new JCSRuntimeException(e.getMessage());
        }
    }

    final static Logger log = LoggerFactory.getLogger(LicenseLoader.class);

    /**
     * "win" is tested before "linux", so "Windows 10" gives licenseUtil.dll and "Linux" gives
     * licenseUtil.so. Any other OS is logged and the bare name without an extension is returned,
     * which the condition then looks for.
     */
    static public String loadLicenseLibrary() {
        String osName = System.getProperty("os.name").toLowerCase();
        String libName = "licenseUtil";
        if (osName.contains("win")) {
            libName += ".dll";
        } else if (osName.contains("linux")) {
            libName += ".so";
        } else {
            log.error("unsupport OS type");
        }
        return libName;
    }

    // expects a URL of the form jdbc:postgresql://host:port/dbname
    public String getDBInfo(){
        String prefix = "jdbc:postgresql://";
        String[] db = dbUrl.substring(prefix.length()).split("/");
        String dbHost = db[0].split(":")[0];
        String dbPort = db[0].split(":")[1];
        String dbName = db[1];
        return dbHost + "::" + dbPort + "::" + dbUser + "::" + dbPass + "::" + dbName + "::disable";
    }

    /**
     * Evaluated before the bean method runs. If webapi.lib.path is unset, the checked path starts
     * with the text "null".
     */
    static class LicenseLoaderCondition implements Condition  {
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            String path = System.getProperty("webapi.lib.path") + "/" + loadLicenseLibrary();
            return Files.exists(Paths.get(path).normalize().toAbsolutePath());
        }
    }
}
