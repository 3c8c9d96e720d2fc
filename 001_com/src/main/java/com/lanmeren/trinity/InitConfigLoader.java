/*
 * Copies selected settings from the first configuration file it finds into JVM system properties.
 * load() tries three paths relative to the working directory in order and returns silently if none
 * exists. Each key has its hyphens turned into dots and is kept only if checkProp finds that it
 * starts with an entry of LOAD_PREFIX, which currently holds only trinity.logging.
 */
package com.lanmeren.trinity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class InitConfigLoader {
    private static final String[] LOAD_PREFIX = {
            "trinity.logging"
    };

    public static void load() {
        Path config = Paths.get("./../cfg/webapi.conf");
        if (!Files.exists(config)) {
            config = Paths.get("./../cfg/webapi.properties");
        }
        if (!Files.exists(config)) {
            config = Paths.get("./resources/cfg/webapi.conf");
        }
        if (!Files.exists(config)) {
            return;
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            props.load(in);

            props.forEach((k, v) -> {
                String key = k.toString();
                // For example trinity-logging-level becomes trinity.logging.level and then passes
                // the prefix check; replaceAll takes a regex, but "-" has no special meaning
                // there.
                key = key.replaceAll("-", ".");
                if (checkProp(key)) {
                    System.setProperty(key, v.toString());
                }
            });
        } catch (IOException e) {
        }
    }

    private static boolean checkProp(String key) {
        for (int i = 0; i < LOAD_PREFIX.length; i++) {
            if (key.startsWith(LOAD_PREFIX[i])) {
                return true;
            }
        }
        return false;
    }
}
