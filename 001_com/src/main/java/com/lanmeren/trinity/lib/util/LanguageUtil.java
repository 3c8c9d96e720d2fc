/*
 * Gives static code access to configuration values. Once Spring creates the component, it injects
 * the Environment through the private setter into a static field, and every later lookup goes
 * there. Before that, each call rebuilds a Properties object from up to three files relative to
 * the working directory, skipping any that do not exist. Nothing is cached, so the files are
 * re-read every time, and a key found nowhere returns null.
 */
package com.lanmeren.trinity.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class LanguageUtil {

    private static Environment env;

    @Autowired
    private void setEnv (Environment env) {
        LanguageUtil.env = env;
    }

    public static String getProperty(String propetryName) {
        if (env == null) {
            // 如果env为空，那么我们就手动加载properties，这里写三层保护
            Properties props = new Properties();
            try {
                File conf = new File("./../cfg/webapi.conf");
                File prop = new File("./../cfg/webapi.properties");
                File inner = new File("./resources/cfg/webapi.conf");

                // The files load into one object in this order, so on a duplicate key the later
                // file wins: the inner resources file overrides webapi.properties, which overrides
                // webapi.conf.
                if(conf.exists())
                    try (Reader r = Files.newBufferedReader(conf.toPath(), StandardCharsets.UTF_8)) {
                        props.load(r);
                    }

                if(prop.exists())
                    try (Reader r = Files.newBufferedReader(prop.toPath(), StandardCharsets.UTF_8)) {
                        props.load(r);
                    }

                if(inner.exists())
                    try (Reader r = Files.newBufferedReader(inner.toPath(), StandardCharsets.UTF_8)) {
                        props.load(r);
                    }


            } catch (IOException e) {
                // A read failure on an existing file is rethrown unchecked and aborts the lookup.
                throw new RuntimeException(e);
            }
            return props.getProperty(propetryName);
        }
        return env.getProperty(propetryName);
    }


}
