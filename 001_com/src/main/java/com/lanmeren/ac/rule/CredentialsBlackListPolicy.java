package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.HashUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The password's SHA-256 hash may not be in the black list. No common password file ships with the
 * product, so the list holds only the hashes added to it.
 */
public class CredentialsBlackListPolicy implements PasswordPolicy {

    private final Set<String> hashes = new HashSet<>();

    /**
     * @param enableCommonFile whether the common password file is to be checked too; there is none
     */
    public CredentialsBlackListPolicy(boolean enableCommonFile) {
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
