package com.lanmeren.ac;

import java.security.Principal;

import javax.security.auth.login.CredentialExpiredException;

/**
 * Version 2 of the RPC authentication service: also logins by access token or by credentials
 * encrypted for the server, and credential changes.
 */
public interface ClientAuthenticationServiceV2 {

    Principal login(String module, String ip, String userid, char[] password) throws Exception;

    void logout(String module, String ip, String userid);

    Principal loginWithAccessToken(String module, String ip, String accessToken) throws Exception;

    /**
     * @throws CredentialExpiredException with the reset token as message when the credentials
     * must be reset first
     */
    Principal loginWithEncryptedCredentials(String module, String ip, String jwe)
            throws CredentialExpiredException, Exception;

    void changeCredentials(String module, String ip, String jwe) throws Exception;
}
