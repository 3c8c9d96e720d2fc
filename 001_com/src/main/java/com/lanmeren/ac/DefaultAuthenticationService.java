/*
 * Authenticates users with password, LDAP, SSO or JWT credentials, writes an audit log entry for
 * each public login, token check and logout, and keeps per-user access details and access sessions
 * up to date. The public login and validateToken methods delegate to private methods. These load
 * and check the user and its access details, choose a helper by credential type and config, and
 * hand it to the shared DefaultAuthenticator. Failures are wrapped in an EAC00001 error that
 * carries the detailed causes as suppressed exceptions. Access details are changed in memory
 * (update time, invalid count, lock state) and saved through accessDetailsDao at several points,
 * so the order of setters and saves matters. A successful password or SSO login rotates access
 * times, may demand a credentials reset, and then issues refresh and access tokens plus a new
 * access session row.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.ldap.LdapHelper;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.token.JwtHelper;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.ac.util.NoAccessDaysRuleUtils;

import java.security.Principal;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.DestroyFailedException;

/**
 * The default authentication service.
 */
public class DefaultAuthenticationService extends DefaultService {
    
    /**
     * One authenticator instance serves every call; it delegates to the helper it is given and
     * keeps no state of its own.
     */
    private DefaultAuthenticator authenticator = new DefaultAuthenticator();
    
    /**
     * Instantiates a new default authentication service.
     *
     * @param factory
     *            the factory
     */
    public DefaultAuthenticationService(DaoFactory factory) {
        // Fields used below, such as userDao, accessDetailsDao, accessSessionsDao and the rule
        // objects, are inherited from DefaultService.
        super(factory);
    }
    
    /**
     * Instantiates a new default authentication service.
     *
     * @param auditLogDao
     *            the audit log dao
     * @param authenticationConfigDao
     *            the authentication config dao
     * @param userDao
     *            the user dao
     * @param credentialsDao
     *            the credentials dao
     */
    public DefaultAuthenticationService(AuditLogDao auditLogDao, AuthenticationConfigDao authenticationConfigDao, UserDao userDao, CredentialsDao credentialsDao) {
        super(auditLogDao, authenticationConfigDao, userDao, credentialsDao);
    }
    
    /**
     * JWT credentials go to validateToken, which audits under action "Token" and uses the current
     * clock instead of the supplied timestamp; all other credentials use the private login and
     * audit under "Login".
     */
    public Principal login(final String module, final String ip, String userid, Credentials credentials, long timestamp, String key, AuthenticatorModes modes) throws ACException {
        if(credentials instanceof JwtCredentials) {
            return validateToken(module, ip, userid, JwtCredentials.class.cast(credentials), modes);
        }
        
        try {
            final Principal principal = this.login(userid, credentials, timestamp, key, modes);

            addAuditLog(newAuditLogBuilder().module(module)
                    .ip(ip)
                    .userid(userid)
                    .action("Login")
                    .targetType("USER")
                    .parameterDescription("")
                    .parameteruid("")
                    .level('1')
                    .updateTimestamp(timestamp)
                    .build());
            
            return principal;
        } catch(ACException e) {
            // The audit description is the main error message followed by one tab-indented line
            // per suppressed ACException; other suppressed throwables are skipped. Example:
            // EAC00001 with suppressed EAC00004 gives the EAC00001 message, a newline, a tab and
            // the EAC00004 message.
            StringBuilder msg = new StringBuilder(e.getErrorCode().getMessage()).append('\n');
            for(final Throwable t : e.getSuppressed()) {
                if(t instanceof ACException) {
                    msg.append('\t').append(ACException.class.cast(t).getErrorCode().getMessage()).append('\n');
                }
            }
            // Removes the trailing newline; the builder always holds at least one '\n', so the new
            // length is never negative.
            msg.setLength(msg.length() - 1);
            
            // parameteruid records the top-level code name, usually EAC00001, while the
            // description carries the detailed causes.
            addAuditLog(newAuditLogBuilder().module(module)
                    .ip(ip)
                    .userid(userid)
                    .action("Login")
                    .targetType("USER")
                    .parameterDescription(msg.toString())
                    .parameteruid(e.getErrorCode().name())
                    .level('1')
                    .updateTimestamp(timestamp)
                    .build());
            
            // The original exception is rethrown unchanged, only after its failure has been
            // audited.
            throw e;
        }
    }
    
    public Principal validateToken(final String module, final String ip, String userid, JwtCredentials credentials, AuthenticatorModes modes) throws ACException {
        // No timestamp is passed in, so both the success and the failure audit entries use this
        // clock reading.
        final long timestamp = System.currentTimeMillis();
        try {
            final Principal principal = this.validateTokenAndReturnPrincipal(userid, credentials, modes);
            
            addAuditLog(newAuditLogBuilder().module(module)
                    .ip(ip)
                    .userid(userid)
                    .action("Token")
                    .targetType("USER")
                    .parameterDescription("")
                    .parameteruid("")
                    .level('1')
                    .updateTimestamp(timestamp)
                    .build());
            
            return principal;
        } catch(ACException e) {
            // Same message layout as in login: main message, then one tab-indented line per
            // suppressed ACException.
            StringBuilder msg = new StringBuilder(e.getErrorCode().getMessage()).append('\n');
            for(final Throwable t : e.getSuppressed()) {
                if(t instanceof ACException) {
                    msg.append('\t').append(ACException.class.cast(t).getErrorCode().getMessage()).append('\n');
                }
            }
            msg.setLength(msg.length() - 1);
            
            addAuditLog(newAuditLogBuilder().module(module)
                    .ip(ip)
                    .userid(userid)
                    .action("Token")
                    .targetType("USER")
                    .parameterDescription(msg.toString())
                    .parameteruid(e.getErrorCode().name())
                    .level('1')
                    .updateTimestamp(timestamp)
                    .build());

            throw e;
        }
    }
    
    /**
     * Checks run in this order and each failure is an EAC00001 with one suppressed cause: lookup
     * data error (EAC10001), missing user (EAC00002), inactive user (EAC00004), and in NORMAL mode
     * only, an execution-only user (EAC00003). Other modes accept execution-only users.
     */
    private UserDto getAndValidateUser(String userid, AuthenticatorModes modes) throws ACException {
        UserDto user;
        try {
           user = userDao.getUser(userid);
        } catch (AuthenticationDataException e) {
            final ACException error = new ACException(ErrorCodes.EAC00001);
            error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
            throw error;
        }
        if (null == user) {
            final ACException mainError = new ACException(ErrorCodes.EAC00001);
            mainError.addSuppressed(new ACException(ErrorCodes.EAC00002));
            throw mainError;
        }
        if (!user.isActivate()) {
            final ACException mainError = new ACException(ErrorCodes.EAC00001);
            mainError.addSuppressed(new ACException(ErrorCodes.EAC00004));
            throw mainError;
        }
        if (modes == AuthenticatorModes.NORMAL && user.isOnlyForExecution()) {
            final ACException mainError = new ACException(ErrorCodes.EAC00001);
            mainError.addSuppressed(new ACException(ErrorCodes.EAC00003));
            throw mainError;
        }
        return user;
    }
    
    /**
     * An admin lock always fails. An ordinary lock fails only when the skip flag is false, which
     * lets login take a locked password user on to the auto-unlock rule. Power users get EAC01007
     * in place of EAC00007.
     */
    private AccessDetailsDto getAndValidateAccessDetails(UserDto user, boolean skipOnUserPasswordAndMaxInvalidCredentialsAndAutoUnlock) throws ACException {
        AccessDetailsDto accessDetails;
        try {
            accessDetails = accessDetailsDao.getAccessDetails(user.getUserid());
        } catch (AuthenticationDataException e) {
            final ACException error = new ACException(ErrorCodes.EAC00001);
            error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
            throw error;
        }
        if (accessDetails.isAdminlocked() || (!skipOnUserPasswordAndMaxInvalidCredentialsAndAutoUnlock && accessDetails.isLocked())) {
            final ACException error = new ACException(ErrorCodes.EAC00001);
            if (powerUserRule.isValid(user)) {
                error.addSuppressed(new ACException(ErrorCodes.EAC01007));
                throw error;
            } else {
                error.addSuppressed(new ACException(ErrorCodes.EAC00007));
                throw error;
            }
        }
        return accessDetails;
    }
    
    /**
     * The user record is loaded only to repeat the active, existence and mode checks; the returned
     * principal comes from the token itself.
     */
    public Principal validateAccessTokenAndReturnPrincipal(String accessToken, AuthenticatorModes modes) throws ACException {
        try {
            final Principal principal = AccessTokenUtils.validateAccessToken(accessToken, this::getClockSkewInSeconds, this.predicateAccessSessions);
            this.getAndValidateUser(principal.getName(), modes);
            return principal;
        } catch (ACException e) {
            final ACException mainError = new ACException(ErrorCodes.EAC00001);
            mainError.addSuppressed(e);
            throw mainError;
        }
    }
    
    /**
     * Passes false for the skip flag, so any lock, ordinary or admin, rejects a token before it is
     * checked.
     */
    private Principal validateTokenAndReturnPrincipal(String userid, JwtCredentials credentials, AuthenticatorModes modes) throws ACException {
        final UserDto user = this.getAndValidateUser(userid, modes);

        final AccessDetailsDto accessDetails = this.getAndValidateAccessDetails(user, false);

        // The version is read from an annotation on the DAO implementation class; at 0x4 or above,
        // the token's JWT id must also match a stored access session.
        final long accessSessionsVersion = CommonUtils.getAnnotatedVersion(accessSessionsDao.getClass());

        final JwtHelper helper = createJwtHelper(credentials, accessDetails);
        Principal principal = null;
        try {
            principal = authenticator.authenticate(credentials, helper);
            if(accessSessionsVersion >= 0x4 && (principal instanceof TrinityPrincipal)) {
                this.getAndValidateAccessSessions(user.getUserid(), TrinityPrincipal.class.cast(principal).getJwtId());
            }
        } catch(ACException e) {
            final ACException mainError = new ACException(ErrorCodes.EAC00001);
            mainError.addSuppressed(e);
            throw mainError;
        } finally {
            // Credentials are destroyed on success and on failure alike; a destroy failure becomes
            // a WAC90101 warning on a TrinityPrincipal, and is otherwise dropped (for example when
            // authentication failed and principal is null).
            try {
                credentials.destroy();
            } catch (DestroyFailedException e) {
                if (principal instanceof TrinityPrincipal) {
                    TrinityPrincipal.class.cast(principal).addSuppressedError(new ACException(e, ErrorCodes.WAC90101));
                }
            }
        }
        return principal;
    }
    
    private Principal login(String userid, Credentials credentials, long timestamp, String key, AuthenticatorModes modes) throws ACException {
        // Keeps the stored update time from before this attempt; the auto-unlock rule compares it
        // with the new attempt time.
        Long lastUpdateTs = 0L;
        AuthenticationConfigDto config;
        UserDto user;
        AccessDetailsDto accessDetails;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
            // The key must be set on the config before the rules map below is built from it.
            config.setDefaultKey(key);

            user = this.getAndValidateUser(userid, modes);

            // The ordinary lock check is skipped only for password credentials when both the
            // auto-unlock minutes and the max invalid count settings are above zero. Example: with
            // settings of 30 and 5, a locked password user reaches authentication and the
            // auto-unlock step.
            accessDetails = getAndValidateAccessDetails(user, (credentials instanceof UsernamePasswordCredentials) && (config.getConfigSettings(ConfigSettings.AUTO_UNLOCK_INVALID_CREDENTIALS_MINUTES) > 0) && (config.getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_INVALID_MAX_CNT) > 0));
            lastUpdateTs = accessDetails.getUpdatets();
            // Stamps this attempt's time in memory only; it is persisted by whichever later update
            // saves the access details.
            accessDetails.setUpdatets(timestamp);
        } catch (AuthenticationDataException e) {
            final ACException error = new ACException(ErrorCodes.EAC00001);
            error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
            throw error;
        }
        // A rule is enabled only if it is present in this map; the code below tests with
        // containsKey, or passes get's null to methods that treat null as disabled.
        final Map<AuthenticationRules, AuthenticateRule> authenticationRules = AuthenticationRules.getAuthenticationRules(config, modes);
        // The no-access expiry check runs before any credential check, so a dormant account fails
        // whatever secret is given.
        if (NoAccessDaysRuleUtils.isNoAccessExpireRuleEnabled(config)) {
            try {
                NoAccessDaysRuleUtils.validateNoAccessExpireRule(config, powerUserRule, ldapRule, authenticationRules, user, accessDetails);
            } catch (ACException error) {
                final ACException mainError = new ACException(ErrorCodes.EAC00001);
                mainError.addSuppressed(error);
                throw mainError;
            }
        }

        // A credentials read error does not stop the login: an empty CredentialsDto is used, and
        // the error is attached to the principal later, but only when login succeeds.
        ACException suppressed = null;
        final AuthenticatorHelper helper;
        // Helper choice order: JWT credentials first, then LDAP when ldapRule accepts this config,
        // user and mode, otherwise the locally stored credentials.
        if (credentials instanceof JwtCredentials) {
            helper = createJwtHelper(JwtCredentials.class.cast(credentials), accessDetails);
        } else if (ldapRule.isValid(config, user, modes)) {
            helper = new LdapHelper(config);
        } else {
            CredentialsDto userCredentials = null;
            try {
                userCredentials = credentialsDao.getCredentials(userid);
            } catch (AuthenticationDataException e) {
                userCredentials = new CredentialsDto();
                suppressed = new ACException(e, ErrorCodes.EAC10001);
            }
            helper = this.createAuthenticatorHelper(config, user, userCredentials, authenticationRules);
        }

        Principal principal = null;

        try {
            principal = authenticator.authenticate(credentials, helper);

            // A still-locked account gets here only through the skipped lock check. If the
            // auto-unlock rule refuses, EAC00012 is thrown inside this try, so the catch below
            // runs and, because the account stays locked, reports EAC00007 or EAC01007.
            if (accessDetails.isLocked() && authenticationRules.containsKey(AuthenticationRules.AUTO_UNLOCK_INVALID_CREDENTIALS)) {
                this.internalAutoUnlockRule(authenticationRules.get(AuthenticationRules.AUTO_UNLOCK_INVALID_CREDENTIALS), lastUpdateTs, accessDetails);
            }
        } catch(ACException error) {
            final ACException mainError = new ACException(ErrorCodes.EAC00001);
            mainError.addSuppressed(error);

            // Counts the failed attempt first, so the attempt that reaches the limit already
            // reports the lock below.
            this.validateMaximumInvalidCredentialsCount(authenticationRules, user, accessDetails, error);

            if (accessDetails.isLocked()) {
                if (powerUserRule.isValid(user)) {
                    mainError.addSuppressed(new ACException(ErrorCodes.EAC01007));
                    throw mainError;
                } else {
                    mainError.addSuppressed(new ACException(ErrorCodes.EAC00007));
                    throw mainError;
                }
            }

            // A reset-required failure is rethrown here as the inner error with a reset token
            // attached, not as mainError.
            this.checkCredentialsExpiredResetRule(config, user, accessDetails, error);

            throw mainError;
        } finally {
            // destroy credentials
            try {
                // Runs after the catch has thrown as well, so credentials are always destroyed.
                credentials.destroy();
            } catch (DestroyFailedException e) {
                if (principal instanceof TrinityPrincipal) {
                    TrinityPrincipal.class.cast(principal).addSuppressedError(new ACException(e, ErrorCodes.WAC90101));
                }
            }
        }

        // Post-login work runs only for password logins that produced a TrinityPrincipal, or for
        // any SSO login.
        if ((principal instanceof TrinityPrincipal && credentials instanceof UsernamePasswordCredentials) || credentials instanceof SSOUsernameCredentials) {
            // Access times are rotated before the reset check, so a login that must reset its
            // credentials still records the access.
            this.updateAccessTime(accessDetails);
            
            // Throws EAC00010 with a reset token when a reset is required; no tokens are issued in
            // that case.
            this.validateResetCredentialsRule(config, user, accessDetails);
            
            final TrinityPrincipal tp = TrinityPrincipal.class.cast(principal);
            boolean roleAdministrator = this.authorizationRule.isAdministratorRole(config, user);
            tp.setRoleAdministrator(roleAdministrator);
            tp.addSuppressedError(suppressed);
            // Access token lifetime in minutes comes from config; the refresh token uses a fixed
            // lifetime.
            int minutes = config.getConfigSettings(ConfigSettings.ACCESS_TOKEN_EXPIRE_MINUTES);
            updateAccessToken(tp, accessDetails, minutes);
        }

        return principal;
    }
    
    /**
     * Fails only when the reset feature is enabled and the access details flag a reset; the error
     * carries a fresh reset token for the caller.
     */
    private void validateResetCredentialsRule(AuthenticationConfigDto config, UserDto user, AccessDetailsDto accessDetails) throws ACException {
        if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_RESET_CREDENTIALS) && accessDetails.isResetCredentials()) {
            ACException mainError = new ACException(ErrorCodes.EAC00010);
            String resetCredentialsToken = createResetCredentialsToken(config, user);
            mainError.setResetCredentialsToken(resetCredentialsToken);
            
            throw mainError;
        }
    }
    
    private void checkCredentialsExpiredResetRule(AuthenticationConfigDto config, UserDto user, AccessDetailsDto accessDetails, final ACException error) throws ACException {
        // Codes are collected from the whole failure, so a matching suppressed cause counts the
        // same as the top-level code.
        EnumSet<ErrorCodes> errors = CommonUtils.collectErrorCodes(error);
        // For either of these codes the access times are still rotated and saved, even though the
        // login fails.
        if (errors.contains(ErrorCodes.EAC00005) || errors.contains(ErrorCodes.EAC01005)) {
            this.updateAccessTime(accessDetails);
        }
        

        if (errors.contains(ErrorCodes.EAC00010)) {
            String resetCredentialsToken = this.createResetCredentialsToken(config, user);
            error.setResetCredentialsToken(resetCredentialsToken);
            throw error;
        }
    }
    
    /**
     * Increments the invalid count with saturation: 32767 stays 32767 instead of wrapping to
     * -32768. A null rule means no limit. Otherwise, once rule.isValid(cnt) is false, the account
     * is locked and EAC01008 (power user) or EAC00008 is added to the error. Save errors are only
     * logged, so the original authentication error still propagates.
     */
    private void internalValidateMaximumInvalidCredentialsCount(AuthenticateRule rule, UserDto user, AccessDetailsDto accessDetails, final ACException error) {
        Integer increment = accessDetails.getInvalidcredcnt() + 1;
        short cnt =  increment > Short.MAX_VALUE ? Short.MAX_VALUE : increment.shortValue();
        accessDetails.setInvalidcredcnt(cnt);

        final boolean excessInvalidMaxCnt = null != rule && !rule.isValid(cnt);
        if (excessInvalidMaxCnt) {
            accessDetails.lockAccount();
            error.addSuppressed(new ACException(powerUserRule.isValid(user) ? ErrorCodes.EAC01008 : ErrorCodes.EAC00008));
        }
        try {
            accessDetailsDao.updateAccessDetails(accessDetails);
        } catch (AuthenticationDataException dataError) {
            log.error(dataError);
        }
    }
    
    private void validateMaximumInvalidCredentialsCount(Map<AuthenticationRules, AuthenticateRule> authenticationRules, UserDto user, AccessDetailsDto accessDetails, final ACException error) throws ACException {
        // The four codes below count against ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT and
        // EAC20002 against MAX_INVALID_CREDENTIALS_COUNT; any other failure leaves the count
        // unchanged.
        switch (error.getErrorCode()) {
        case EAC21005:
        case EAC20005:
        case EAC21002:
        case EAC22002:
            this.internalValidateMaximumInvalidCredentialsCount(authenticationRules.get(AuthenticationRules.ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT), user, accessDetails, error);
            break;
        case EAC20002:
            this.internalValidateMaximumInvalidCredentialsCount(authenticationRules.get(AuthenticationRules.MAX_INVALID_CREDENTIALS_COUNT), user, accessDetails, error);
            break;
        default:
            break;
        }
    }
    
    private void updateAccessToken(TrinityPrincipal principal, AccessDetailsDto accessDetails, int minutes) throws ACException {
        // The principal is given the access times that updateAccessTime just rotated.
        principal.setAccessTimeInMillis(accessDetails.getAccessts());
        principal.setLastAccessTimeInMillis(accessDetails.getLastaccessts());
        
        final byte[] salt = AccessTokenUtils.getSalt();
        // The refresh token lifetime is 60 * 24 * 365 * 10 = 5,256,000 minutes, roughly ten years,
        // computed as a float.
        AccessTokenUtils.generateRefreshToken(salt, "AC", 60 * 24 * 365 * 10f, principal);
        AccessTokenUtils.generateAccessToken("AC", minutes, principal);
        
        // The session row stores the user, the JWT id and the Base64 salt used for the refresh
        // token.
        this.createAccessSessions(principal.getName(), principal.getJwtId(), AccessTokenUtils.toBase64(salt));
        
        // A successful login clears the invalid count; if saving fails, the error becomes a
        // WAC10002 warning on the principal and the login still succeeds.
        accessDetails.setInvalidcredcnt((short) 0);
        
        try {
            accessDetailsDao.updateAccessDetails(accessDetails);
        } catch (AuthenticationDataException e) {
            final ACException suppressed = new ACException(e, ErrorCodes.WAC10002);
            principal.addSuppressedError(suppressed);
        }
    }
    
    /**
     * Do service.
     *
     * @param userid
     *            the userid
     * @param secret
     *            the secret
     * @param timestamp
     *            the timestamp
     * @param key
     *            the key
     * @param modes
     *            the modes
     * @return the principal
     * @throws ACException
     *             the A C exception
     */
    @Deprecated
    public Principal doService(String userid, char[] secret, long timestamp, String key, AuthenticatorModes modes) throws ACException {
        // Calls the private login directly, so no audit entry is written.
        return login(userid, new UsernamePasswordCredentials(userid, secret), timestamp, key, modes);
    }
    
    /**
     * Do service.
     *
     * @param userid
     *            the userid
     * @param secret
     *            the secret
     * @param timestamp
     *            the timestamp
     * @param key
     *            the key
     * @return the principal
     * @throws ACException
     *             the A C exception
     */
    @Override
    @Deprecated
    public Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException {
        // Same as the overload above, with NORMAL mode.
        return login(userid, new UsernamePasswordCredentials(userid, secret), timestamp, key, AuthenticatorModes.NORMAL);
    }
    
    /**
     * Logout.
     *
     * @param module
     *            the module
     * @param ip
     *            the ip
     * @param timestamp
     *            the timestamp
     * @param userid
     *            the userid
     * @throws ACException
     *             the A C exception
     */
    public void logout(String module, String ip, long timestamp, String userid) throws ACException {
        try {
            // Sweeps revoked and expired sessions for all users before this user's record is
            // cleared.
            invalidateAccessSessions(timestamp);
            
            final AccessDetailsDto accessDetails = accessDetailsDao.getAccessDetails(userid);

            accessDetails.setUpdatets(timestamp);
            // Clears the stored token; in schemas where createJwtHelper reads the salt from this
            // field, later JWT checks for the user then fail with EAC00006.
            accessDetails.setAccesstoken("");

            accessDetailsDao.updateAccessDetails(accessDetails);
        } catch (AuthenticationDataException e) {
            final ACException error = new ACException(ErrorCodes.EAC00009);
            error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
            throw error;
        }

        // Written only on success; a data error throws EAC00009 before this line.
        addAuditLog(newAuditLogBuilder().module(module).ip(ip).userid(userid).action("Logout").targetType("USER").parameterDescription("").parameteruid("").level('1').updateTimestamp(timestamp).build());
    }
    
    /**
     * Shifts the times: the previous access becomes the last access, and this attempt's update
     * time becomes the access time. Example: accessts 100 and updatets 200 give lastaccessts 100
     * and accessts 200. Save errors are only logged at debug level.
     */
    private void updateAccessTime(AccessDetailsDto accessDetails) {
        try {
            accessDetails.setLastaccessts(accessDetails.getAccessts());
            accessDetails.setAccessts(accessDetails.getUpdatets());
            accessDetailsDao.updateAccessDetails(accessDetails);
        } catch (AuthenticationDataException dataError) {
            log.debug(dataError);
        }
    }
    
    private void createAccessSessions(String userid, String jwtId, String salt) throws ACException {
        try {
            accessSessionsDao.insertAccessSessions(userid, jwtId, salt);
        } catch (AuthenticationDataException e) {
            // The data error cause is not attached; the sweep in finally runs whether or not the
            // insert worked.
            throw new ACException(ErrorCodes.EAC10001);
        } finally {
            invalidateAccessSessions(System.currentTimeMillis());
        }
    }
    
    private JwtHelper createJwtHelper(JwtCredentials credentials, AccessDetailsDto accessDetails) throws ACException {
        final long accessSessionsVersion = CommonUtils.getAnnotatedVersion(accessSessionsDao.getClass());
        final long version = CommonUtils.getAnnotatedVersion(accessDetailsDao.getClass());
        
        // When the access details schema version is above 1 and the access sessions version is
        // below 0x4, the salt comes from the Base64 token stored in the access details, and an
        // empty or null value fails with EAC00006.
        if((version > 1) && (accessSessionsVersion < 0x4)) {
            final String base64 = accessDetails.getAccesstoken();
            
            if(null == base64 || "".equals(base64)) {
                throw new ACException(ErrorCodes.EAC00006);
            }
            
            credentials.setSalt(AccessTokenUtils.readBase64(base64));
        }
        
        // The helper uses the larger of the two annotated versions.
        return new JwtHelper(Math.max(version, accessSessionsVersion), getClockSkewInSeconds());
    }
    
    public void logout(String module, String ip, long timestamp, JwtCredentials credentials) throws ACException {
        // Unlike createJwtHelper, this helper uses only the sessions version and never sets a
        // salt.
        final JwtHelper helper = new JwtHelper(CommonUtils.getAnnotatedVersion(accessSessionsDao.getClass()), getClockSkewInSeconds());
        
        // Called outside the try, so an invalid token throws without writing an audit entry.
        final Principal principal = authenticator.authenticate(credentials, helper);
        try {
            final AccessDetailsDto accessDetails = accessDetailsDao.getAccessDetails(principal.getName());
            
            accessDetails.setUpdatets(timestamp);
            accessDetailsDao.updateAccessDetails(accessDetails);
            
            // Revokes only this token's session and drops its JWT id from JtiStore.
            if(principal instanceof TrinityPrincipal) {
                accessSessionsDao.revokeAccessSessions(principal.getName(), TrinityPrincipal.class.cast(principal).getJwtId());
                JtiStore.removeCache(TrinityPrincipal.class.cast(principal).getJwtId());
            }
        } catch (AuthenticationDataException e) {
            final ACException error = new ACException(ErrorCodes.EAC00009);
            error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
            throw error;
        } finally {
            // In finally, so the logout is audited even when the data update fails.
            addAuditLog(newAuditLogBuilder().module(module).ip(ip).userid(principal.getName()).action("Logout").targetType("USER").parameterDescription("").parameteruid("").level('1').updateTimestamp(timestamp).build());
        }
    }
    
    /**
     * Revokes sessions older than timestamp minus the maximum token age. Example: timestamp
     * 1,000,000 ms and a 600 s max age give a cutoff of 400,000 ms. Data errors are only logged,
     * so login and logout go on.
     */
    private void invalidateAccessSessions(long timestamp) {
        final long expiredSeconds = this.getAccessTokenMaxAgeInSeconds();
        JtiStore.evictingCache();
        try {
            accessSessionsDao.deleteAllRevokedAccessSessions();
            accessSessionsDao.revokeAllAccessSessions(timestamp - TimeUnit.SECONDS.toMillis(expiredSeconds));
        } catch (AuthenticationDataException e) {
            log.warn("invalidate access sessions data error", e);
        }
    }
    
    /**
     * The next invalid count saturates at Short.MAX_VALUE as in the max-count check. The rule
     * receives the previous update time, this attempt's time and that count. On unlock the account
     * is unlocked and saved, and the count is not changed here; otherwise the count is saved and
     * EAC00012 is thrown.
     */
    private void internalAutoUnlockRule(AuthenticateRule rule, Long lastUpdateTs, AccessDetailsDto accessDetails) throws ACException {
        Integer increment = accessDetails.getInvalidcredcnt() + 1;
        short cnt = increment > Short.MAX_VALUE ? Short.MAX_VALUE : increment.shortValue();

        final boolean unlock = null != rule && rule.isValid(lastUpdateTs, Long.valueOf(accessDetails.getUpdatets()), Long.valueOf(cnt));
        
        if (unlock) {
            accessDetails.unlockAccount();
            try {
                accessDetailsDao.updateAccessDetails(accessDetails);
            } catch (AuthenticationDataException dataError) {
                log.error(dataError);
            }
        } else {
            accessDetails.setInvalidcredcnt(cnt);
            try {
                accessDetailsDao.updateAccessDetails(accessDetails);
            } catch (AuthenticationDataException dataError) {
                log.error(dataError);
            }
            throw new ACException(ErrorCodes.EAC00012);
        }
    }
    
}
