package com.lanmeren.ac.rule;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.local.CredentialsV2Utils;

/**
 * The new password may not match any of the given number of latest hashed ones; 0 or less allows
 * repeats.
 */
public class NoDuplicationV2Policy implements PasswordPolicy {

    private final int count;
    private final CredentialsDto[] history;

    public NoDuplicationV2Policy(int count, CredentialsDto[] history) {
        this.count = count;
        this.history = history;
    }

    @Override
    public boolean isValid(char[] secret) {
        if (count <= 0 || null == history) {
            return true;
        }
        for (int i = 0; i < history.length && i < count; i++) {
            try {
                if (null != history[i] && CredentialsV2Utils.isEquals(history[i].getSecret(), secret)) {
                    return false;
                }
            } catch (ACException unreadable) {
                // a stored value that is no version 2 hash cannot match
            }
        }
        return true;
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62000;
    }
}
