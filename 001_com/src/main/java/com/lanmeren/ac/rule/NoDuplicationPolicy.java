package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.CredentialsDto;

/**
 * The new password, encrypted as the version 1 store keeps it, may not equal any of the given
 * number of latest stored ones; 0 or less allows repeats.
 */
public class NoDuplicationPolicy implements PasswordPolicy {

    private final int count;

    public NoDuplicationPolicy(int count) {
        this.count = count;
    }

    public boolean isValid(String encrypted, CredentialsDto[] history) {
        if (count <= 0 || null == encrypted || null == history) {
            return true;
        }
        for (int i = 0; i < history.length && i < count; i++) {
            if (null != history[i] && encrypted.equals(history[i].getSecret())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isValid(char[] secret) {
        return true;
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62000;
    }
}
