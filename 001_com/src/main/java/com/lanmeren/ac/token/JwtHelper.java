package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorHelper;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.JwtCredentials;
import com.lanmeren.ac.TrinityPrincipal;

import java.security.Principal;

/**
 * Converts credentials object to access Principal via JWT.
 * <p>
 * Call {@link JwtHelper#help(Credentials)} with {@linkplain JwtCredentials} object.
 */
public class JwtHelper implements AuthenticatorHelper {

    private long version;
    private int clockSkewInSeconds;

    public JwtHelper(long version, int clockSkewInSeconds) {
        this.version = version;
        this.clockSkewInSeconds = clockSkewInSeconds;
    }

    @Override
    public Principal help(final Credentials credentials) throws ACException {
        // Any other Credentials type fails with ClassCastException, not ACException.
        JwtCredentials jc = (JwtCredentials) credentials;
        TrinityPrincipal principal = null;
        try {
            // This overload checks signature and claims only, not JtiStore or sessions. Any
            // failure is rewrapped as EAC00006 with the version.
            principal = AccessTokenUtils.validateAccessToken(jc.getToken(), clockSkewInSeconds);
        } catch (ACException ex) {
            throw new ACException(ex, ErrorCodes.EAC00006, "invalid access token [version=" + version + "].");
        }
        // Only version 2 checks the refresh token. Every other version returns after access-token
        // validation.
        if (version != 2) {
            return principal;
        } else {
            return validateRefreshToken(jc.getSalt(), principal);
        }
    }

    /**
     * validates refresh token (v2)
     * @param salt for checking the refresh token
     * @param principal carrying the refresh token to be checked
     * @return principal given
     * @throws ACException if the refresh token in the principal is missing or invalid,
     *                     or if the given refresh token is expired
     */
    public TrinityPrincipal validateRefreshToken(byte[] salt, TrinityPrincipal principal) 
            throws ACException {
        // A missing salt or token gives false, which becomes EAC00006 below. An invalid token
        // throws EAC30001 from AccessTokenUtils unwrapped.
        if (AccessTokenUtils.validateRefreshToken(salt, principal.getRefreshToken(),clockSkewInSeconds)) {
            return principal;
        }
        throw new ACException(ErrorCodes.EAC00006, "invalid token [version=" + version + "].");
    }
}
