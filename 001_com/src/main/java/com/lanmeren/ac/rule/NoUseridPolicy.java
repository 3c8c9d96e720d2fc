package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

/**
 * The password may not be the user id, in any case.
 */
public class NoUseridPolicy implements PasswordPolicy {

    private String userid;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public boolean isValid(char[] secret) {
        return null == userid || null == secret || !userid.equalsIgnoreCase(new String(secret));
    }

    @Override
    public ErrorCodes getDefinedErrorCodes() {
        return ErrorCodes.EAC62008;
    }
}
