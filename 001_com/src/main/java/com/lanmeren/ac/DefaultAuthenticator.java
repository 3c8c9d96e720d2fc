/*
 * Authenticates by delegating entirely to the supplied helper; a null principal becomes EAC00001,
 * and helper exceptions pass through unchanged.
 */
package com.lanmeren.ac;

import java.security.Principal;

public class DefaultAuthenticator implements Authenticator {

    @Override
    public Principal authenticate(Credentials credentials, AuthenticatorHelper helper) throws ACException {
        final Principal principal = helper.help(credentials);
        if(null == principal) {
            throw new ACException(ErrorCodes.EAC00001);
        }

        return principal;
    }

}
