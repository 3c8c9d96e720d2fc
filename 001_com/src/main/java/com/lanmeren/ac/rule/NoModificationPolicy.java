package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.CredentialsDto;

import java.util.concurrent.TimeUnit;

/**
 * The password may not change again within the given days after the current one was set. The
 * secret itself is not looked at.
 */
public class NoModificationPolicy implements PasswordPolicy {

    private final CredentialsDto current;
    private final int days;

    public NoModificationPolicy(CredentialsDto current, int days) {
        this.current = current;
        this.days = days;
    }

    @Override
    public boolean isValid(char[] secret) {
        return days <= 0 || null == current
                || current.getUpdateTimestamp() + TimeUnit.DAYS.toMillis(days) <= System.currentTimeMillis();
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62009;
    }
}
