package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

/**
 * At most the given number of characters; 0 or less sets no maximum.
 */
public class MaximumLengthPolicy implements PasswordPolicy {

    private final int maximumLength;

    public MaximumLengthPolicy(int maximumLength) {
        this.maximumLength = maximumLength;
    }

    @Override
    public boolean isValid(char[] secret) {
        return maximumLength <= 0 || null == secret || secret.length <= maximumLength;
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62010;
    }
}
