package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

/**
 * A rule a new password must meet.
 */
public interface PasswordPolicy extends Rule {

    boolean isValid(char[] secret);

    /**
     * Checks the secret with the given configured policy of this kind.
     */
    default boolean isValid(char[] secret, PasswordPolicy configured) {
        return configured.isValid(secret);
    }

    /**
     * The error code reported when the password fails this policy.
     */
    ErrorCodes getDefinedErrorCodes();

    @Override
    default RuleTypes getType() {
        return RuleTypes.SECRET_POLICY;
    }
}
