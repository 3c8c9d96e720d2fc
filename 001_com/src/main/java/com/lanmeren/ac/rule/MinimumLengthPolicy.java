package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

/**
 * At least the given number of characters; 0 or less sets no minimum.
 */
public class MinimumLengthPolicy implements PasswordPolicy {

    private final int minimumLength;

    public MinimumLengthPolicy(int minimumLength) {
        this.minimumLength = minimumLength;
    }

    @Override
    public boolean isValid(char[] secret) {
        return minimumLength <= 0 || (null != secret && secret.length >= minimumLength);
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62001;
    }
}
