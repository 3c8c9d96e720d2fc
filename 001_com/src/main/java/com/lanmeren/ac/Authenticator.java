/*
 * Declares authentication of credentials into a principal, given a helper.
 */
package com.lanmeren.ac;

import java.security.Principal;

public interface Authenticator {

    Principal authenticate(Credentials credentials, AuthenticatorHelper helper) throws ACException;
}
