/*
 * Declares a deprecated call that yields a principal for a userid, secret, timestamp and key.
 */
package com.lanmeren.ac;

import java.security.Principal;

public interface AuthenticationService {

    @Deprecated
    Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException;
}
