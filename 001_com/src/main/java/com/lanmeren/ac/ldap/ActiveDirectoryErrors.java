/*
 * Pairs Active Directory bind error codes with short messages; LdapHelper searches exception text
 * for these codes, case-sensitively, and puts the message in place of the text.
 */
package com.lanmeren.ac.ldap;

/**
 * ActiveDirectoryErrors.java
 * <p/>
 * Define list of Active Directory errors.
 */
public enum ActiveDirectoryErrors {

    AD_525("525", "user not found"),
    /**
     * LdapHelper compares translated messages against this text, so editing it changes which
     * failures are reported as EAC22002.
     */
    AD_52E("52e", "invalid credentials"),
    AD_530("530", "not permitted to logon at this time"),
    AD_531("531", "not permitted to logon at this workstation"),
    AD_532("532", "password expired"),
    AD_533("533", "account disabled"),
    AD_534("534", "The user has not been granted the requested logon type at this machine"),
    AD_701("701", "account expired"),
    AD_773("773", "user must reset password"),
    AD_775("775", "user account locked");

    private String code;
    private String message;

    private ActiveDirectoryErrors(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
