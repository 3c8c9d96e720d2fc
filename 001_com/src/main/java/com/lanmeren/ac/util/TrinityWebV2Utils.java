package com.lanmeren.ac.util;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dao.AccessSessionsDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dto.AccessSessionsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.token.AccessTokenUtils;

import java.security.Principal;
import java.util.function.BiPredicate;
import java.util.function.IntSupplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * V2 version for Token APIs with the access session support.
 *
 */

public final class TrinityWebV2Utils {
    /**
     * Holds only static helpers, so the constructor is private to block instantiation.
     */
    private TrinityWebV2Utils() {
    }


    private static class EmptyPrincipal implements Principal {

        @Override public String getName() {
            return "unknown user";
        }

    }

    /**
     * One shared placeholder is returned instead of null whenever validation fails, so callers can
     * always call getName() without a null check.
     */
    private static final Principal EMPTY_PRINCIPAL = new EmptyPrincipal();


    public static final String CNAME_DISUI_LOGIN_KEY = "DISUI_LOGIN_KEY";

    public static final String CNAME_USER = "User";
    public static final String CNAME_USER_TYPE = "UserType";
    public static final String CNAME_ACCESS_TOKEN = "access_token";
    public static final String CNAME_LDAP_FLAG = "LdapFlag";
    public static final String CNAME_RESET_TOKEN = "reset_token";

    /**
     * Do validate the access token with default setting and without accessSessionValidator.
     *
     * @param accessTokenCookie the access token value
     * @return the login status, boolean
     * @deprecated
     */
    @Deprecated
    public static boolean isValidAccessToken(String accessTokenCookie) {
        boolean isLogined = false;

        // A null or empty token counts as not logged in and never reaches the validator. A
        // validation failure is logged and also yields false.
        if (null != accessTokenCookie && !"".equals(accessTokenCookie)) {
            try {
                AccessTokenUtils.validateAccessToken(accessTokenCookie);
                isLogined = true;
            } catch (ACException e) {
                Log.getLogger().error(e);
            }
        }

        return isLogined;
    }



    /**
     * Retrieve <code>Principal</code> object from the <code>access_token</code> cookie.
     *
     * @param accessTokenCookie the access token value
     * @return <code>Principal</code> object if the <code>access_token</code> cookie
     * is valid; otherwise, a placeholder principal for an unknown user.
     * @deprecated
     */
    @Deprecated
    public static Principal doValidateAccessTokenAndReturnPrincipal(String accessTokenCookie) {
        // Any null, empty or rejected token returns the shared placeholder principal, never null.
        if (null != accessTokenCookie && !"".equals(accessTokenCookie)) {
            try {
                return AccessTokenUtils.validateAccessToken(accessTokenCookie);
            } catch (ACException e) {
                Log.getLogger().error(e);
            }
        }
        return EMPTY_PRINCIPAL;
    }



    /**
     * Issue HttpOnly Cookies with JWT AccessToken value.
     *
     * @param httpServletResponse
     * @param principal the principal of current user
     * @param TOKEN_TIMEOUT a Timeout unit: Second
     * @param issueCookie whether the access token cookie is issued at all
     */
    public static void issueHttpOnlyCookies(HttpServletResponse httpServletResponse, TrinityPrincipal principal, long TOKEN_TIMEOUT, boolean issueCookie) {
        if (issueCookie) {
            // With issueCookie false nothing is written. A null principal still issues the cookie,
            // but with an empty value.
            CookieUtils.issueCookieHttpOnly(httpServletResponse, TrinityWebV2Utils.CNAME_ACCESS_TOKEN, principal == null ? "" : principal.getAccessToken(),
                                            "/", TOKEN_TIMEOUT);
        }
    }



    /**
     * Issue HttpOnly Cookie for password reset.
     * The cookie is SameSite = Strict and so will not issue in the cross site flow.
     *
     * @param httpServletResponse
     * @param token the reset token value
     * @param TOKEN_TIMEOUT a Timeout unit: Second
     */
    public static void issueResetToken(HttpServletResponse httpServletResponse, String token, long TOKEN_TIMEOUT) {
        CookieUtils.issueSameSiteCookieHttpOnly(httpServletResponse, TrinityWebV2Utils.CNAME_RESET_TOKEN, token,
                                                "/", TOKEN_TIMEOUT);
    }



    /**
     * Retrieve the value of reset_token
     *
     * @param httpServletRequest the http request
     * @return the reset_token if it exists and null if it does not exist
     */
    public static String getResetToken(HttpServletRequest httpServletRequest) {
        return CookieUtils.getCookieValue(httpServletRequest, TrinityWebV2Utils.CNAME_RESET_TOKEN);
    }



    /**
     * the <code>Cookie</code>'s max age is 0.
     *
     * @param response a parameter of <code>HttpServletResponse</code>
     * @see javax.servlet.http.Cookie#setMaxAge(int)
     */
    public static void revokeHttpOnlyCookies(HttpServletResponse response) {
        // Every cookie is revoked on path "/", the path they are issued with here. A browser
        // deletes a cookie only when the path matches. DISUI_LOGIN_KEY goes through the
        // non-HttpOnly revoke, the rest through the HttpOnly one.
        CookieUtils.revokeCookie(response, TrinityWebV2Utils.CNAME_DISUI_LOGIN_KEY, "/");
        CookieUtils.revokeCookieHttpOnly(response, TrinityWebV2Utils.CNAME_RESET_TOKEN, "/");
        CookieUtils.revokeCookieHttpOnly(response, TrinityWebV2Utils.CNAME_USER, "/");
        CookieUtils.revokeCookieHttpOnly(response, TrinityWebV2Utils.CNAME_USER_TYPE, "/");
        CookieUtils.revokeCookieHttpOnly(response, TrinityWebV2Utils.CNAME_ACCESS_TOKEN, "/");
        CookieUtils.revokeCookieHttpOnly(response, TrinityWebV2Utils.CNAME_LDAP_FLAG, "/");
    }



    /**
     * Do validate the access token with default setting.
     *
     * @param accessTokenCookie the access token value
     * @param factory the DaoFactory to access the authentication configuration
     * @return the login status, boolean
     */
    public static boolean isValidAccessToken(String accessTokenCookie, DaoFactory factory) {
        boolean isLogined = false;

        if (null != accessTokenCookie && !"".equals(accessTokenCookie)) {
            try {
                // The clock skew and the session check are passed as a supplier and a predicate.
                // The config and session lookups run only when the validator calls them.
                AccessTokenUtils.validateAccessToken(accessTokenCookie,
                                                     getClockSkewInSeconds(factory.getConfigDao()),
                                                     getAndValidateAccessSessions(factory.getAccessSessionsDao()));
                isLogined = true;
            } catch (ACException e) {
                Log.getLogger().error(e);
            }
        }

        return isLogined;
    }



    /**
     * Retrieve <code>Principal</code> object from the <code>access_token</code> cookie.
     *
     * @param accessTokenCookie the access token value
     * @param factory the DaoFactory to access the authentication configuration
     * @return <code>Principal</code> object if the <code>access_token</code> cookie
     *         is valid; otherwise, a placeholder principal for an unknown user.
     */
    public static Principal doValidateAccessTokenAndReturnPrincipal(String accessTokenCookie, DaoFactory factory) {
        if (null != accessTokenCookie && !"".equals(accessTokenCookie)) {
            try {
                // Same lazy clock-skew and session checks as the boolean variant. Any ACException
                // falls through to the placeholder principal.
                return AccessTokenUtils.validateAccessToken(accessTokenCookie,
                                                            getClockSkewInSeconds(factory.getConfigDao()),
                                                            getAndValidateAccessSessions(factory.getAccessSessionsDao()));
            } catch (ACException e) {
                Log.getLogger().error(e);
            }
        }
        return EMPTY_PRINCIPAL;
    }



    /**
     * A session passes only when it is found and not revoked. A lookup failure counts as revoked,
     * so a data error rejects the token instead of accepting it.
     */
    private static BiPredicate<String, String> getAndValidateAccessSessions(AccessSessionsDao accessSessionsDao) {
        return (userid, jwtId) -> {
            try {
                AccessSessionsDto accessSessionsDto = accessSessionsDao.getAccessSessions(userid, jwtId);
                return null != accessSessionsDto && !accessSessionsDto.isRevoked();
            } catch (final AuthenticationDataException e) {
            }
            return false;
        };
    }



    /**
     * A stored value of 0 means unset and falls back to the setting's default, as does a failed
     * config lookup. For example, 0 gives the default and 30 gives 30. Negative values are
     * returned as they are.
     */
    private static IntSupplier getClockSkewInSeconds(AuthenticationConfigDao authenticationConfigDao) {
        return () -> {
            AuthenticationConfigDto acd;
            try {
                acd = authenticationConfigDao.getAuthenticationConfig();
                int seconds = acd.getConfigSettings(ConfigSettings.CLOCK_SKEW_IN_SECONDS);
                if (0 != seconds) {
                    return seconds;
                }
            } catch (AuthenticationDataException e) {
            }
            return ConfigSettings.CLOCK_SKEW_IN_SECONDS.getDefaultValue();
        };
    }

}
