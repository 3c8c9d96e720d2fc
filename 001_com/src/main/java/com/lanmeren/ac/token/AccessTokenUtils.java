package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.JtiStore;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.util.CommonUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.IntSupplier;

import org.jose4j.base64url.Base64;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

/**
 * Utility methods for JWT access and refresh tokens.
 * <p>
 * Access tokens are signed with the application's private key (RS256),
 * refresh tokens are signed with a salt (HS256).
 */
public class AccessTokenUtils {

    //the jwt for refresh tokens
    private static final String DEFAULT_REFRESH_JWS_KEY_ALGORITHM = AlgorithmIdentifiers.HMAC_SHA256;
    /**
     * Refresh tokens are accepted only when their header names HS256.
     */
    private static final AlgorithmConstraints REFRESH_JWS_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(
            AlgorithmConstraints.ConstraintType.PERMIT, DEFAULT_REFRESH_JWS_KEY_ALGORITHM);
    /**
     * This is a length in bytes, because getRandomKey fills an array of this size. It differs from
     * JweUtils.DEFAULT_KEY_SIZE.
     */
    private static final int DEFAULT_KEY_SIZE = 256;
    
    //the jwt for access tokens
    private static final String ACCESS_JWS_KEY_ALGORITHM = AlgorithmIdentifiers.RSA_USING_SHA256;
    /**
     * Access tokens are accepted only when their header names RS256.
     */
    private static final AlgorithmConstraints ACCESS_JWS_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(
            AlgorithmConstraints.ConstraintType.PERMIT, ACCESS_JWS_KEY_ALGORITHM);

    /**
     * Claims of TrinityPrincipal
     */
    private static final String CLAIMS_KEY_POWER_USER = "power.user";
    private static final String CLAIMS_KEY_LDAP_USER = "ldap.user";
    private static final String CLAIMS_KEY_ROLE_ADMIN = "role.administrator";
    /**
     * Timestamp claims are written as strings, with "" for null. validateAccessToken turns
     * non-numeric values back into null.
     */
    private static final String CLAIMS_KEY_TS_ACCESS = "ts.access";
    private static final String CLAIMS_KEY_TS_LAST_ACCESS = "ts.last.access";
    private static final String CLAIMS_KEY_RESET_TOKEN = "reset.token";
    private static final String CLAIMS_KEY_WARN_CRED_NEAR_EXPIRE = "warn.cred.near.expire";
    private static final String CLAIMS_KEY_WARN_CRED_EXPIRED = "warn.cred.expired";
    
    /**
     * 5256000 minutes is 87600 hours, or 3650 days.
     */
    public static final float DEFAULT_REFRESH_TOKEN_MINUTES = 5256000f;

    /**
     * No instantiation
     */
    private AccessTokenUtils() {
    }

    /**
     * 
     * @param bytes
     * @return base64 string
     */
    public static String toBase64(byte[] bytes) {
        return Base64.encode(bytes);
    }

    /**
     * 
     * @param base64
     * @return bytes
     */

    public static byte[] readBase64(String base64) {
        return Base64.decode(base64);
    }

    /**
     * Returns a byte array of size 256 
     * using SHA1PRNG algorithm
     * @return
     * @throws ACException
     */
    public static byte[] getSalt() throws ACException {
        try {
            return JweUtils.getRandomKey(DEFAULT_KEY_SIZE);
        } catch (GeneralSecurityException ex) {
            throw new ACException(ex, ErrorCodes.EAC33001);
        }
    }

    /**
     * 
     * @param issuer
     * @param minutes
     * @param principal
     * @return principal with the generated access token
     * @throws ACException
     */
    public static TrinityPrincipal generateAccessToken(String issuer, float minutes, TrinityPrincipal principal)
            throws ACException {
        String jwt = generateJwtToken(issuer, minutes, principal);
        principal.setAccessToken(jwt);
        return principal;
    }

    /**
     * 
     * @param issuer
     * @param minutes  (5 min default for minutes <=0 )
     * @param principal
     * @return short live jwt as a string
     * @throws ACException
     */
    public static String generateShortLiveToken(String issuer, float minutes, TrinityPrincipal principal)
            throws ACException {
        // Zero or negative becomes 5 minutes because generateJwtToken omits the exp claim for
        // minutes <= 0.
        return generateJwtToken(issuer, minutes <= 0 ? 5 : minutes, principal);
    }

    /**
     * Generates a signed access token for the principal. Claims are not encrypted.
     * 
     * @param issuer string for the issuer of the jwt token
     * @param minutes minutes for this access token to expire, used only if >0
     * @param principal object to generate jwt token
     * @return JWT token as string
     * @throws ACException if there are any errors while generating the token
     */
    private static String generateJwtToken(String issuer, float minutes, TrinityPrincipal principal)
            throws ACException {

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setSubject(principal.getName());
        // Without exp the token has no expiry, and validateAccessToken does not require exp.
        if (minutes > 0) {
            claims.setExpirationTimeMinutesInTheFuture(minutes);
        }
        // An existing jti is kept and is not registered again in JtiStore. Only a new jti is
        // stored, with expiry now + minutes; for example, 15 minutes adds 900000 ms.
        if (null == principal.getJwtId()) {
            String jwtId = UUID.randomUUID().toString();
            principal.setJwtId(jwtId);
            JtiStore.addCache(jwtId, (long) (minutes * 60.0F * 1000.0F)
                    + System.currentTimeMillis());
        }
        // The principal's jwtId is set here if it was absent, so the caller's object is changed.
        claims.setJwtId(principal.getJwtId());

        // Booleans are stored as "true"/"false" strings, and validateAccessToken reads them with
        // parseBoolean.
        claims.setClaim(CLAIMS_KEY_POWER_USER, String.valueOf(principal.isPowerUser()));
        claims.setClaim(CLAIMS_KEY_LDAP_USER, String.valueOf(principal.isLdapLogin()));
        claims.setClaim(CLAIMS_KEY_ROLE_ADMIN, String.valueOf(principal.isRoleAdministrator()));
        Long ts = principal.getAccessTimeInMillis();
        claims.setClaim(CLAIMS_KEY_TS_ACCESS, ts == null ? "" : ts.toString());
        ts = principal.getLastAccessTimeInMillis();
        claims.setClaim(CLAIMS_KEY_TS_LAST_ACCESS, ts == null ? "" : ts.toString());
        claims.setClaim(CLAIMS_KEY_WARN_CRED_NEAR_EXPIRE, String.valueOf(principal.isCredentialsExpirationWarning()));
        claims.setClaim(CLAIMS_KEY_RESET_TOKEN, String.valueOf(principal.isResetCredential()));
        claims.setClaim(CLAIMS_KEY_WARN_CRED_EXPIRED, String.valueOf(principal.isCredentialsExpiredWarning()));
        // The verifier uses KeyUtils.getJwePublicKey, so both keys must belong to one RSA pair.
        final PrivateKey key = KeyUtils.getJwePrivateKey();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(ACCESS_JWS_KEY_ALGORITHM);
        jws.setKey(key);
        jws.setPayload(claims.toJson());
        try {
            return jws.getCompactSerialization();
        } catch (JoseException ex) {
            throw new ACException(ex, ErrorCodes.EAC30001);
        }
    }

    /**
     * 
     * @param salt
     * @param issuer
     * @param minutes
     * @param principal
     * @return principal with the generated refresh token
     * @throws ACException
     */
    public static TrinityPrincipal generateRefreshToken(byte[] salt, String issuer, 
            final float minutes, TrinityPrincipal principal) throws ACException {
        // The refresh token's subject is the principal name, and the consumer requires a subject.
        String jwt = generateRefreshToken(salt, issuer, principal.getName(),minutes);
        principal.setRefreshToken(jwt);
        return principal;
    }

    /**
     * Generates a refresh token signed with the given salt. Claims are not encrypted.
     * 
     * @param salt
     * @param issuer string for the issuer of the jwt token
     * @param subject string for the subject of the jwt token, not null
     * @param minutes minutes for this refresh token to expire, used only if >0
     * @return JWT token as string
     * @throws ACException if there are any errors while generating the token
     */
    static String generateRefreshToken(byte[] salt, String issuer, String subject,final float minutes) throws ACException {

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setSubject(subject);
        if (minutes > 0) {
            claims.setExpirationTimeMinutesInTheFuture(minutes);
        }
        // The salt is the HMAC key, so the same bytes must be passed when validating.
        Key key = new HmacKey(salt);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(DEFAULT_REFRESH_JWS_KEY_ALGORITHM);
        jws.setKey(key);
        jws.setPayload(claims.toJson());
        try {
            return jws.getCompactSerialization();
        } catch (JoseException ex) {
            throw new ACException(ex, ErrorCodes.EAC30001);
        }
    }

    /**
     * 
     * @param salt
     * @param refreshToken
     * @param clockSkewInSeconds
     * @return JwtClaims
     * @throws ACException
     */
    static JwtClaims getRefreshTokenJwtClaims(byte[] salt, String refreshToken,
            Integer clockSkewInSeconds) throws ACException {
        // Missing or empty input throws here instead of failing inside HmacKey or the consumer.
        if (null == salt || salt.length == 0 || null == refreshToken || "".equals(refreshToken)) {
            throw new ACException(ErrorCodes.EAC30001);
        }
        Key key = new HmacKey(salt);
        // Refresh tokens must carry exp and sub. A token expired beyond the clock skew fails.
        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setRequireSubject()
                .setVerificationKey(key)
                .setAllowedClockSkewInSeconds(clockSkewInSeconds)
                .setJwsAlgorithmConstraints(REFRESH_JWS_ALGORITHM_CONSTRAINTS).build();
        try {
            return jwtConsumer.processToClaims(refreshToken);
        } catch (InvalidJwtException ex) {
            throw new ACException(ex, ErrorCodes.EAC30001);
        }
    }

    /**
     * 
     * @param salt
     * @param refreshToken
     * @param clockSkewInSeconds
     * @return true if the refresh token is valid
     * @throws ACException
     */
    static boolean validateRefreshToken(byte[] salt, String refreshToken,
            Integer clockSkewInSeconds) throws ACException {
        // Missing input returns false. Any other failure throws from getRefreshTokenJwtClaims.
        if (null == salt || salt.length == 0 || null == refreshToken || "".equals(refreshToken)) {
            return false;
        }
        getRefreshTokenJwtClaims(salt, refreshToken, clockSkewInSeconds);//exception is thrown if token is invalid
        return true;
    }

    /**
     * see {@link #validateAccessToken(String, IntSupplier, BiPredicate)} for
     * details
     * 
     * @param jwt
     * @return Principal
     * @throws ACException
     */
    @Deprecated
    public static TrinityPrincipal validateAccessToken(final String jwt) throws ACException {
        // This uses the default skew and accepts every session, but the jti check still runs.
        return validateAccessToken(jwt,
                ConfigSettings.CLOCK_SKEW_IN_SECONDS::getDefaultValue, (userid, jti) -> true);
    }

    /**
     * 
     * Validates the JWT token.
     * <p>
     * If the token is valid returns the authenticated {@code Principal}
     * object.<br>
     * If the token is not valid (invalid signature,length,etc.) or expired
     * throws an {@code ACException}.
     * 
     * @param jwt
     * @param clockSkewInSeconds
     * @return Principal
     * @throws ACException
     */
    static TrinityPrincipal validateAccessToken(String jwt,Integer clockSkewInSeconds) throws ACException {
        PublicKey key = KeyUtils.getJwePublicKey();
        // jti and sub are required, exp is not, so tokens made with minutes <= 0 pass.
        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setRequireJwtId()
                .setRequireSubject()
                .setVerificationKey(key)
                .setJwsAlgorithmConstraints(ACCESS_JWS_ALGORITHM_CONSTRAINTS)
                .setAllowedClockSkewInSeconds(clockSkewInSeconds).build();
        try {
            // Validate the JWT and process it to the Claims
            JwtClaims claims = jwtConsumer.processToClaims(jwt);
            TrinityPrincipal principal = new TrinityPrincipal(claims.getSubject());
            // A missing claim or anything but a case-insensitive "true" becomes false.
            principal.setPowerUser(
                    Boolean.parseBoolean(Objects.toString(claims.getClaimValue(CLAIMS_KEY_POWER_USER), Boolean.FALSE.toString())));
            principal.setLdapLogin(
                    Boolean.parseBoolean(Objects.toString(claims.getClaimValue(CLAIMS_KEY_LDAP_USER), Boolean.FALSE.toString())));
            principal.setRoleAdministrator(Boolean
                    .parseBoolean(Objects.toString(claims.getClaimValue(CLAIMS_KEY_ROLE_ADMIN), Boolean.FALSE.toString())));
            principal.setResetCredential(Boolean
                    .parseBoolean(Objects.toString(claims.getClaimValue(CLAIMS_KEY_RESET_TOKEN),Boolean.FALSE.toString())));
            Object ts = claims.getClaimValue(CLAIMS_KEY_TS_ACCESS);
            // A missing or non-numeric timestamp becomes null.
            principal.setAccessTimeInMillis(parseLong(ts));
            ts = claims.getClaimValue(CLAIMS_KEY_TS_LAST_ACCESS);
            principal.setLastAccessTimeInMillis(parseLong(ts));
            principal.setCredentialsExpirationWarning(
                    Boolean.parseBoolean(Objects.toString(claims.getClaimValue(CLAIMS_KEY_WARN_CRED_NEAR_EXPIRE), Boolean.FALSE.toString())));
            principal.setCredentialsExpiredWarning(
                    Boolean.parseBoolean(Objects.toString(claims.getClaimValue(CLAIMS_KEY_WARN_CRED_EXPIRED), Boolean.FALSE.toString())));
            principal.setAccessToken(jwt);
            // The jwtId is copied back so that later JtiStore and session checks can use it.
            principal.setJwtId(claims.getJwtId());
            return principal;
        } catch (InvalidJwtException | MalformedClaimException ex) {
            throw new ACException(ex, ErrorCodes.EAC30001);
        }
    }

    private static Long parseLong(Object object) {
        return CommonUtils.isNumeric(object) ? Long.valueOf(Long.parseLong(object.toString())) : null;
    }

    @Deprecated
    private static String checkAndRenewAccessToken(byte[] salt, String jwt, float minutes,
            Integer clockSkewInSeconds) throws ACException {
        TrinityPrincipal principal = validateAccessToken(jwt, clockSkewInSeconds);
        try {
            // The claims keep issuer and subject from the old refresh token. Only exp is replaced,
            // with the 3650-day default.
            JwtClaims claims = getRefreshTokenJwtClaims(salt, principal.getRefreshToken(), clockSkewInSeconds);
            // renew refresh token
            claims.setExpirationTimeMinutesInTheFuture(DEFAULT_REFRESH_TOKEN_MINUTES);
            Key key = new HmacKey(salt);
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.toJson());
            jws.setAlgorithmHeaderValue(DEFAULT_REFRESH_JWS_KEY_ALGORITHM);
            jws.setKey(key);
            jws.setPayload(claims.toJson());
            String refreshToken = jws.getCompactSerialization();
            principal.setRefreshToken(refreshToken);

            // renew access token
            principal = generateAccessToken(claims.getIssuer(), minutes, principal);
            return principal.getAccessToken();
        } catch (JoseException | MalformedClaimException ex) {
            throw new ACException(ex, ErrorCodes.EAC30001);
        }
    }

    /**
     * Validates the access token, its jwt id and the access session.
     * 
     * @param jwt
     * @param clockSkewInSecondsSupplier
     * @param accessSessionsPredicate checks in memory access session objects, includes jwt id
     *                                for the jwt token and user name, returns true if
     *                                found on the memory
     * @return validated Principal
     * @throws ACException
     */
    public static TrinityPrincipal validateAccessToken(final String jwt,
            final IntSupplier clockSkewInSecondsSupplier,
            final BiPredicate<String, String> accessSessionsPredicate) throws ACException {
        // Checks run in order: signature and claims, then jti, then session. The first failure
        // throws.
        TrinityPrincipal principal = validateAccessToken(jwt,clockSkewInSecondsSupplier.getAsInt());
        JtiStore.validateJti(principal.getJwtId());
        // The predicate receives the user name first, then the jwt id.
        if (!accessSessionsPredicate.test(principal.getName(), principal.getJwtId())) {
            throw new ACException(ErrorCodes.EAC30001, "session expired.");
        }
        return principal;
    }
}
