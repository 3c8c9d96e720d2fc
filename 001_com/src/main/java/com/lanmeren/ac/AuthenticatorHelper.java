package com.lanmeren.ac;

import java.security.Principal;

/**
 * Checks credentials against one source (local store, LDAP, token).
 */
public interface AuthenticatorHelper {

    Principal help(Credentials credentials) throws ACException;
}
