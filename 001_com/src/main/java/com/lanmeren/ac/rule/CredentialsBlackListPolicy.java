package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.HashUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The password's SHA-256 hash may not be in the black list. With the common file enabled, the
 * passwords listed in the class path resource ac_blacklist.txt, one a line, are barred too.
 */
public class CredentialsBlackListPolicy implements PasswordPolicy {

    private static final String COMMON_FILE = "/ac_blacklist.txt";

    private final Set<String> hashes = new HashSet<>();

    public CredentialsBlackListPolicy(boolean enableCommonFile) {
        if (enableCommonFile) {
            loadCommonFile();
        }
    }

    private void loadCommonFile() {
        try (InputStream in = CredentialsBlackListPolicy.class.getResourceAsStream(COMMON_FILE)) {
            if (null == in) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.isEmpty()) {
                    addBlackList(HashUtils.sha256(line.toCharArray()));
                }
            }
        } catch (IOException e) {
            // an unreadable common file bars nothing
        }
    }

    public void addBlackList(String hash) {
        if (null != hash) {
            hashes.add(hash.trim().toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public boolean isValid(char[] secret) {
        return !hashes.contains(HashUtils.sha256(null == secret ? new char[0] : secret));
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62007;
    }
}
