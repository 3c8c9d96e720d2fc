package com.lanmeren.ac;

import java.security.Principal;

/**
 * Login and logout that a client asks of the service server by RPC.
 */
public interface ClientAuthenticationService {

    Principal login(String module, String ip, String userid, char[] password) throws Exception;

    void logout(String module, String ip, String userid);
}
