package com.lanmeren.ac;

import com.lanmeren.ac.dao.AccessDetailsDao;
import com.lanmeren.ac.dao.AccessSessionsDao;
import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AccessSessionsDto;
import com.lanmeren.ac.dto.AuditLogDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.local.LocalHelper;
import com.lanmeren.ac.local.LocalHelperV2;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.rule.AuthorizationRule;
import com.lanmeren.ac.rule.LdapAuthenticateRule;
import com.lanmeren.ac.rule.PowerUserRule;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.util.Log;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

/**
 * Base class for all services. All service inherits this 
 * class and implements the doService method.
 */
public abstract class DefaultService implements AuthenticationService {

    /**
     * Helper class to build the {@link AuditLogDto audit log dto}.
     */
    public static class AuditLogBuilder {
        private String module;
        private String userid;
        private String action;
        private String targetType;
        private String parameteruid;
        private String parameterDescription;
        private char level;
        private String ip;
        private long updateTimestamp;

        /**
         * Set the module.
         * @param module the module
         * @return this builder
         */
        public AuditLogBuilder module(String module) {
            this.module = module;
            return this;
        }

        /**
         * Set the user's id.
         * @param userid the user's id
         * @return this builder
         */
        public AuditLogBuilder userid(String userid) {
            this.userid = userid;
            return this;
        }

        /**
         * Set the action.
         * @param action the action
         * @return this builder
         */
        public AuditLogBuilder action(String action) {
            this.action = action;
            return this;
        }

        /**
         * Set the type of the target. e.g. USER
         * @param targetType the type of the target
         * @return this builder
         */
        public AuditLogBuilder targetType(String targetType) {
            this.targetType = targetType;
            return this;
        }

        /**
         * Set the uid of the target.
         * @param parameteruid the uid of the target
         * @return this builder
         */
        public AuditLogBuilder parameteruid(String parameteruid) {
            this.parameteruid = parameteruid;
            return this;
        }

        /**
         * Set the description of the parameter.
         * @param parameterDescription the description of the parameter
         * @return this builder
         */
        public AuditLogBuilder parameterDescription(String parameterDescription) {
            this.parameterDescription = parameterDescription;
            return this;
        }

        /**
         * Set the level of the information.
         * @param level the level of information
         * @return this builder
         */
        public AuditLogBuilder level(char level) {
            this.level = level;
            return this;
        }

        /**
         * Set the IP address
         * @param ip the IP address
         * @return this builder
         */
        public AuditLogBuilder ip(String ip) {
            this.ip = ip;
            return this;
        }

        /**
         * Set the timestamp of this operation
         * @param updateTimestamp the timestamp
         * @return this builder
         */
        public AuditLogBuilder updateTimestamp(long updateTimestamp) {
            this.updateTimestamp = updateTimestamp;
            return this;
        }

        /**
         * Create an instance of {@link AuditLogDto}. An unset module, action 
         * or user id gets an 'unknown' value, an unset IP address an empty string.
         * @return an instance of audit log dto
         */
        public AuditLogDto build() {
            AuditLogDto dto = new AuditLogDto();
            dto.setModule(module == null ? "unknown module" : module);
            dto.setAction(action == null ? "unknown action" : action);
            dto.setIp(ip == null ? "" : ip);
            dto.setLevel(level);
            dto.setParameterDescription(parameterDescription);
            dto.setParameteruid(parameteruid);
            dto.setTargetType(targetType);
            dto.setUserid(userid == null ? "unknown userid" : userid);
            dto.setUpdateTimestamp(updateTimestamp);
            return dto;
        }
    }

    /**
     * Logging purpose
     */
    protected Log log = Log.getLogger();

    /**
     * Service use access details dao to get and update user's access details data.
     */
    protected AccessDetailsDao accessDetailsDao;
    /**
     * Service use blacklist dao to get the hashes of blacklisted passwords.
     */
    protected CredentialsBlackListDao blackLisDao;
    /**
     * This dao is use by all services for storing operation done through the service
     * subsequently. e.g. change of credentials
     */
    protected AuditLogDao auditLogDao;
    /**
     * Service use authentication configuration dao to get authentication configuration data.
     */
    protected AuthenticationConfigDao authenticationConfigDao;
    /**
     * Service use user dao to get user data.
     */
    protected UserDao userDao;
    /**
     * This dao is use by service to set credentials when changing 
     * or resetting it or to read the credentials stored.
     */
    protected CredentialsDao credentialsDao;
    /**
     * This rule check if the input user data is authenticated against 
     * LDAP.
     */
    protected LdapAuthenticateRule ldapRule;
    /**
     * This rule check if input user data is a power user.
     */
    protected PowerUserRule powerUserRule;
    /**
     * This rule check if input user data can log in into current operating 
     * security control.
     */
    protected AuthorizationRule authorizationRule;
    /**
     * This dao is used for storing users's jwt id generated by 
     * access token provider.
     */
    protected AccessSessionsDao accessSessionsDao;

    /**
     * A predicate accepting a session only if it exists and is not revoked.
     */
    protected BiPredicate<String, String> predicateAccessSessions = (subject, hashJwtId) -> {
        try {
            return null != this.getAndValidateAccessSessions(subject, hashJwtId);
        } catch (ACException e) {
            return false;
        }
    };
    
    /**
     * Use a dao factory to create a service.
     * 
     * @param daoFactory provide dao for database operations
     */
    protected DefaultService(DaoFactory daoFactory) {
        this(daoFactory.getAuditLogDao(), daoFactory.getConfigDao(), daoFactory.getUserDao(), daoFactory.getCredentialsDao());
        this.accessDetailsDao = daoFactory.getAccessDetailsDao();
        this.blackLisDao = daoFactory.getBlackListDao();
        this.accessSessionsDao = daoFactory.getAccessSessionsDao();
    }

    /**
     * Users may create a service with dao for database operations, 
     * functionality is different,  depended on the provided dao. 
     * CAUTION: by using this constructor, all unset 
     * variables are null pointer initialized.
     * 
     * @param auditLogDao provide audit log dao for database operation
     * @param authenticationConfigDao provide authentication config dao 
     * for database operation
     * @param userDao provide user dao for database operation
     * @param credentialsDao provide credentials dao for database operation
     */
    protected DefaultService(AuditLogDao auditLogDao, AuthenticationConfigDao authenticationConfigDao,
            UserDao userDao, CredentialsDao credentialsDao) {
        this.auditLogDao = auditLogDao;
        this.authenticationConfigDao = authenticationConfigDao;
        this.userDao = userDao;
        this.credentialsDao = credentialsDao;

        this.ldapRule = new LdapAuthenticateRule();
        this.powerUserRule = new PowerUserRule();
        this.authorizationRule = new AuthorizationRule();
    }

    /**
     * Has no effect.
     * @param arbitrarySeed default key
     */
    public void setDefaultKey(String arbitrarySeed) {
    }

    @Deprecated
    public abstract Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException;

    /**
     * A new builder of {@link AuditLogDto audit log dto}.
     * @return a new builder
     */
    public AuditLogBuilder newAuditLogBuilder() {
        return new AuditLogBuilder();
    }

    /**
     * Add a audit log to repository.
     * @param auditlog the input audit log
     * @throws ACException when unable operate auditlogDao
     */
    public void addAuditLog(AuditLogDto auditlog) throws ACException {
        try {
            auditLogDao.createAuditLog(auditlog);
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }
    }

    /**
     * Gets user data from user dao by user id.
     * @param config authentication configuration
     * @param uid user id
     * @return the user data
     * @throws ACException if user data not exist, the user is authenticated 
     * by LDAP or database operation error
     */
    protected UserDto isValidateUser(AuthenticationConfigDto config, 
            String uid) throws ACException {
        UserDto user;
        try {
            user = userDao.getUser(uid);
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }
        if (null == user) {
            throw new ACException(ErrorCodes.EAC60001);
        }
        if (ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION)) {
            throw new ACException(ErrorCodes.EAC63001);
        }
        return user;
    }

    /**
     * Creates a short-lived reset credentials token and stores its 
     * session.
     * @param config authentication configuration
     * @param user user
     * @return jwt token
     * @throws ACException when error in settings for the token or 
     * repository action fail.
     */
    protected String createResetCredentialsToken(AuthenticationConfigDto config, 
            UserDto user) throws ACException {
        ACException suppressed = new ACException(ErrorCodes.EAC60004);

        TrinityPrincipal principal = new TrinityPrincipal(user.getUserid());
        principal.setResetCredential(true);
        principal.setPowerUser(powerUserRule.isValid(user));

        int resetCredentialExpires = config.getConfigSettings(ConfigSettings.RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES);
        try {
            String token = AccessTokenUtils.generateShortLiveToken("AC", resetCredentialExpires, principal);
            accessSessionsDao.insertAccessSessions(user.getUserid(), principal.getJwtId(), null);
            return token;
        } catch (AuthenticationDataException e) {
            suppressed.addSuppressed(new ACException(ErrorCodes.EAC10001));
            throw suppressed;
        } catch (ACException e) {
            suppressed.addSuppressed(e);
            throw suppressed;
        }
    }

    /**
     * Creates a short-lived reset credentials token and stores its 
     * session.
     * @param userid user id
     * @return jwt token
     * @throws ACException when error in settings for the token or 
     * repository action fail.
     */
    protected String createResetCredentialsToken(String userid) throws ACException {
        ACException suppressed = new ACException(ErrorCodes.EAC60004);
        final AuthenticationConfigDto config;
        final UserDto user;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
            user = isValidateUser(config, userid);            
        } catch (ACException | AuthenticationDataException e) {
            suppressed.addSuppressed(e);
            throw suppressed;
        }

        return createResetCredentialsToken(config, user);
    }
    
    /**
     * Create an instance of {@link AuthenticatorHelper helper} without extra rules.
     * @param config authentication configuration
     * @param user user data
     * @param userCredentials user credentials data
     * @return instance of helper
     */
    protected AuthenticatorHelper createAuthenticatorHelper(AuthenticationConfigDto config,
            UserDto user, CredentialsDto userCredentials) {
        return createAuthenticatorHelper(config, user, userCredentials, Collections.emptyMap());
    }

    /**
     * Create an instance of {@link AuthenticatorHelper helper} for the 
     * configured authentication version, applying the given rules.
     *
     * @param config authentication configuration
     * @param user   user data
     * @param userCredentials user credentials data
     * @param rules  set of rules provided by extension
     * @return instance of helper
     */
    protected AuthenticatorHelper createAuthenticatorHelper(AuthenticationConfigDto config, UserDto user,
                                                            CredentialsDto userCredentials, Map<AuthenticationRules, AuthenticateRule> rules) {
        final boolean powerUser = powerUserRule.isValid(user);
        switch (config.getConfigSettings(ConfigSettings.AUTHC_VERSION)) {
            case 2:
                return new LocalHelperV2(userCredentials).powerUser(powerUser)
                        .authenticationRules(rules);
            case 1:
            default:
                return new LocalHelper(userCredentials).defaultKey(config.getDefaultKey()).powerUser(powerUser)
                        .authenticationRules(rules);
        }
    }

    /**
     * Returns a natural number in seconds of the calculation formula: <code>ACCESS_TOKEN_EXPIRE_MINUTES &times; 60</code>
     * where <code>ACCESS_TOKEN_EXPIRE_MINUTES</code> is an integer to fetch from <code>authenticationConfigDao</code>.
     * <p>
     * Subclass may override this method for change the calculation logic.
     * </p>
     * @return a natural number represent in seconds indicate the max age of user.
     * A minus value will be returned if database operation failed.
     * A 0 value will be returned when no valid number is set in <code>ACCESS_TOKEN_EXPIRE_MINUTES</code>
     * indicate no limited to the life of the token.
     */
    public long getAccessTokenMaxAgeInSeconds() {
        return getMaxAgeInSeconds(ConfigSettings.ACCESS_TOKEN_EXPIRE_MINUTES);
    }

    /**
     * Returns a natural number in seconds of the calculation formula: <code>RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES &times; 60</code>
     * where <code>RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES</code> is an integer to fetch from <code>authenticationConfigDao</code>.
     * <p>
     * Subclass may override this method for change the calculation logic.
     * </p>
     * @return a natural number represent in seconds indicate the max age of user.
     * A minus value will be returned if database operation failed.
     * A 0 value will be returned when no valid number is set in <code>RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES</code>
     * indicate no limited to the life of the token.
     */
    public long getResetTokenMaxAgeInSeconds() {
        return getMaxAgeInSeconds(ConfigSettings.RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES);
    }

    private long getMaxAgeInSeconds(ConfigSettings expiration) {
        final AuthenticationConfigDto config;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
        } catch (AuthenticationDataException e) {
            log.error(e);
            return -1;
        }

        int expirationMinutes = config.getConfigSettings(expiration);
        if (expirationMinutes <= 0) {
            return 0;
        }
        return TimeUnit.MINUTES.toSeconds(expirationMinutes);
    }
    /**
     * Gets access details of a user.
     * @param userid user id
     * @return access details of the user
     */
    public AccessDetailsDto getAccessDetails(String userid) {
        try {
            return accessDetailsDao.getAccessDetails(userid);
        } catch (AuthenticationDataException e) {
            log.error(e);
            AccessDetailsDto dto = new AccessDetailsDto();
            dto.setUserid(userid);
            dto.setUpdatets(System.currentTimeMillis());
            return dto;
        }
    }

    protected int getClockSkewInSeconds() {
        final AuthenticationConfigDto config;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
            int clockSkew = config.getConfigSettings(ConfigSettings.CLOCK_SKEW_IN_SECONDS);
            return clockSkew != 0 ? clockSkew : ConfigSettings.CLOCK_SKEW_IN_SECONDS.getDefaultValue();
        } catch (AuthenticationDataException e) {
            log.warn("get clock skew value from repository failed", e);
            return ConfigSettings.CLOCK_SKEW_IN_SECONDS.getDefaultValue();
        }
    }

    protected AccessSessionsDto getAndValidateAccessSessions(String subject, String hashJwtId) throws ACException {
        final AccessSessionsDto accessSessions;
        try {
             accessSessions = accessSessionsDao.getAccessSessions(subject, hashJwtId);
        } catch (AuthenticationDataException e) {
            throw new ACException(ErrorCodes.EAC00006);
        }

        if (null == accessSessions || accessSessions.isRevoked()) {
            throw new ACException(ErrorCodes.EAC00006);
        }
        return accessSessions;
    }
}
