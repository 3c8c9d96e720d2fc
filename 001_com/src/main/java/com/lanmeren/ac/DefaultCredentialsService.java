package com.lanmeren.ac;

import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.local.CredentialsV2Utils;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.ac.validation.PasswordRuleValidator;
import com.lanmeren.ac.validation.PasswordRuleValidatorFactory;

import java.security.Principal;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * This class provides services for validating, changing and resetting 
 * credentials.
 */
public class DefaultCredentialsService extends DefaultService {


    /**
     * Creates this service using dao from the input <code>daoFactory</code>
     * @param daoFactory provide dao for database operations
     * @see DefaultService#DefaultService(DaoFactory) 
     */
    public DefaultCredentialsService(DaoFactory daoFactory) {
        super(daoFactory);
    }

    /**
     * Creates this service using the provided daos
     * @param auditLogDao
     * @param authenticationConfigDao
     * @param userDao
     * @param credentialsDao
     * @see DefaultService#DefaultService(AuditLogDao, AuthenticationConfigDao, UserDao, CredentialsDao) 
     */
    public DefaultCredentialsService(AuditLogDao auditLogDao, AuthenticationConfigDao authenticationConfigDao,
            UserDao userDao, CredentialsDao credentialsDao) {
        super(auditLogDao, authenticationConfigDao, userDao, credentialsDao);
    }

    /**
     * Validate if the input <code>secret</code> conforms to the 
     * credentials policy, including the blacklisted passwords.
     * 
     * @param secret the input secret
     * @throws ACException if the secret violates the credentials policy
     */
    public void validateCredentialsPolicy(char[] secret) throws ACException {
        PasswordRuleValidator validator = getPasswordRuleValidator(null);
        String[] blacklist = getBlackList(validator.getConfig());
        validator.validatePasswordRule(null, secret, null, null, blacklist);
    }

    /**
     * Validate if the input parameters meets the credentials policy define by 
     * the administrator.
     * Same as {@link #validateCredentialsPolicy(java.lang.String, char[], boolean) validateCredentialsPolicy(userid, secret, true)}
     * 
     * @throws ACException if the input parameters violate the credentials 
     * policy of the provided modules or any ACException encountered
     * @see #validateCredentialsPolicy(java.lang.String, char[], boolean)
     */
    public void validateCredentialsPolicy(String userid, char[] secret) throws ACException {
        validateCredentialsPolicy(userid, secret, true);
    }

    /**
     * Validate if the input parameters meets the credentials policy define by 
     * the administrator. This method can be used in two ways, used to validate 
     * password before user logon or used to validate new password of 
     * an existing user.
     * <ul>
     * <li>Used to validate password before user logon</li><pre>
     * // validate password before user logon, userExist set to false
     * boolean userExist = false;
     * defaultCredentialsService.validateCredentialsPolicy("newaccount", 
     * "LongPasswordLongPassword001-".toCharArray(), userExist);</pre>
     * <li>Used to validate new password of an existing user</li><pre>
     * boolean userExist = true;
     * defaultCredentialsService.validateCredentialsPolicy("username", 
     * "LongPasswordLongPassword001-".toCharArray(), userExist);</pre>
     * </ul>
     * 
     * @param userid if the user does not exist, an inactive user with 
     * this id is used for the validation
     * @param secret password
     * @param userExist should be setting to true for user exist
     * @throws ACException if the input parameters violate the credentials 
     * policy of the provided modules or any ACException encountered
     */
    public void validateCredentialsPolicy(String userid, char[] secret, boolean userExist) throws ACException {
        PasswordRuleValidator validator = getPasswordRuleValidator(null);
        UserDto user = null;
        if (userExist) {
            user = isValidateUser(validator.getConfig(), userid);
        } else {
            if (!(null == userid || "".equals(userid))) {
                user = new UserDto();
                user.setUserid(userid);
                user.setActivate(false);
            }
        }
        String[] blacklist = getBlackList(validator.getConfig());
        validator.validatePasswordRule(user, secret, null, null, blacklist);
    }

    /**
     * Validate if the input parameters meets the credentials policy define by 
     * the administrator.
     * 
     * @param requesterAccessToken access token of the requester, optional; 
     * an invalid token is ignored
     * @param userid indicate the userid of the secret purpose for, 
     * used for the credentials history.
     * @param secret the credentials to be validate
     * @param arbitrarySeed help to randomize valid-in-used key
     * @throws ACException if the input parameters violate the credentials 
     * policy of the provided modules or any ACException encountered
     */
    @SuppressWarnings("deprecation")
    public void validateCredentialsPolicy(String requesterAccessToken, String userid,
            char[] secret, String arbitrarySeed)
            throws ACException {
        PasswordRuleValidator validator = getPasswordRuleValidator(arbitrarySeed);
        UserDto user = isValidateUser(validator.getConfig(), userid);
        TrinityPrincipal principal;
        try {
            // can validateCredentialsPolicy without a requester or with an invalid access token
            principal = getRequesterPrincipal(requesterAccessToken);
        } catch (ACException ignore) {
            // he or she not logged in or expire or invalid access token 
            log.error(ignore);
            principal = null;
        }
        // the credentials history needs to be cleared afterward
        Deque<CredentialsDto> list;
        try {
            list = credentialsDao.getCredentialsList(userid);
        } catch (AuthenticationDataException ignore) {
            // cannot get credentials history, validate without it
            log.error(ignore);
            list = null;
        }
        try {
            String[] blacklist = getBlackList(validator.getConfig());
            validator.validatePasswordRule(user, secret, list, principal, blacklist);
        } finally {
            if (null != list) {
                list.clear();
            }
        }
    }

    /**
     * Validate if the input parameters meets the credentials policy define by
     * the administrator.
     * <p>
     * This method cannot identify the provided secret is belong to the 
     * requester.
     * </p>
     *
     * @param userid indicate the userid of the secret purpose for.
     * @param secret the credentials to be validate
     * @param applicationKey help to randomize valid-in-used key
     * @throws ACException if the input parameters violate the credentials
     * policy of the provided modules or any ACException encountered
     * @deprecated This method cannot identify the provided secret is belong to
     * the requester.
     */
    @Deprecated
    public void validateCredentialsPolicy(String userid, char[] secret, String applicationKey)
            throws ACException {
        validateCredentialsPolicy(null, userid, secret, applicationKey);
    }

    /**
     * Validate if the input secret meets the current credentials of the provided user.
     *
     * @param userid        userid
     * @param secret        credentials
     * @param applicationKey help to randomize valid-in-used key
     * @throws ACException  if the secret is not valid.
     */
    public void isValidCurrentCredentials(String userid, char[] secret, String applicationKey) throws ACException {
        ACException suppressed = new ACException(ErrorCodes.EAC60003);
        final AuthenticationConfigDto config;
        final UserDto user;
        final CredentialsDto userCredentials;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
            config.setDefaultKey(applicationKey);
            user = isValidateUser(config, userid);
            userCredentials = credentialsDao.getCredentials(userid);
        } catch (ACException | AuthenticationDataException e) {
            suppressed.addSuppressed(e);
            throw suppressed;
        }

        AuthenticatorHelper helper = createAuthenticatorHelper(config, user, userCredentials);
        try {
            helper.help(new UsernamePasswordCredentials(userid, secret));
        } catch (ACException e) {
            suppressed.addSuppressed(e);
            throw suppressed;
        }
    }

    /**
     * Change the credentials for the given user. The new 
     * credential must fulfill the policy as discussed in 
     * {@link #validateCredentialsPolicy(java.lang.String, java.lang.String, char[], java.lang.String)}
     * 
     * @param uid the name of the module
     * @param clientIp IP address of the user
     * @param requesterAccessToken access token of logged on user
     * @param userid new credentials purpose for
     * @param secret the credentials to be set
     * @param updateTimesamp the timestamp of operation
     * @param arbitrarySeed help to randomize valid-in-used key
     * @throws ACException if any database operation errors encountered
     */
    @SuppressWarnings("deprecation")
    public void changeCredentials(String uid, String clientIp,
            String requesterAccessToken, String userid, char[] secret,
            long updateTimesamp, String arbitrarySeed)
            throws ACException {
        // an audit log record changeCredentials as an 'Edit' action.
        Principal principal = internalUpdateNewCredentials(clientIp,
                requesterAccessToken, userid, secret, updateTimesamp, arbitrarySeed);
        addAuditLog(newAuditLogBuilder()
            .module(uid)
            .ip(clientIp)
            .userid(null == principal ? userid : principal.getName())
            .action("Edit")
            .targetType("USER")
            .parameterDescription(userid + " - credentials reset")
            .parameteruid("")
            .level('1')
            .updateTimestamp(updateTimesamp).build());
    }

    /**
     * Reset the credentials for the given user. The new
     * credential must fulfill the policy as discussed in 
     * {@link #validateCredentialsPolicy(java.lang.String, java.lang.String, char[], java.lang.String)}
     * 
     * @param uid the name of the module
     * @param clientIp IP address of the user
     * @param requesterAccessToken access token of logged on user
     * @param userid new credentials purpose for
     * @param secret the credentials to be set
     * @param updateTimesamp timestamp of operation
     * @throws ACException if any database operation errors encountered
     */
    public void resetCredentials(String uid, String clientIp,
            String requesterAccessToken, String userid, char[] secret,
            long updateTimesamp) throws ACException {
        // an audit log record resetCredentials as an 'Edit' action.
        Principal principal = internalUpdateNewCredentials(clientIp,
                requesterAccessToken, userid, secret, updateTimesamp, null);
        addAuditLog(newAuditLogBuilder()
            .module(uid)
            .ip(clientIp)
            .userid(null == principal ? userid : principal.getName())
            .action("Edit")
            .targetType("USER")
            .parameterDescription(userid + " - credentials reset")
            .parameteruid("")
            .level('1')
            .updateTimestamp(updateTimesamp).build());
    }

    private Principal internalUpdateNewCredentials(String clientIp,
            String requesterAccessToken, String userid, char[] secret,
            long updatets, String arbitrarySeed) throws ACException {
        TrinityPrincipal principal;
        try {
            // can update new credentials without a requester
            principal = getRequesterPrincipal(requesterAccessToken);
        } catch (ACException ignore) {
            // he or she not logged in or expire 
            log.error(ignore);
            principal = null;
        }
        PasswordRuleValidator validator = getPasswordRuleValidator(arbitrarySeed);
        UserDto user = isValidateUser(validator.getConfig(), userid);
        // validate password rule
        // the credentials history needs to be cleared afterward
        Deque<CredentialsDto> list;
        try {
            list = credentialsDao.getCredentialsList(userid);
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }
        try {
            String[] blacklist = getBlackList(validator.getConfig());
            validator.validatePasswordRule(user, secret, list, principal, blacklist);
            // change new credentials                        
            changeCredentials(validator.getConfig(), user, secret, updatets, list);
        } finally {
            list.clear();
            CommonUtils.wipe(secret);
        }
        return principal;
    }

    /**
     * Change the credentials for the given user. The new
     * credential must fulfill the policy as discussed in
     * {@link #validateCredentialsPolicy(java.lang.String, java.lang.String, char[], java.lang.String)}
     *
     * @param uid the name of the module
     * @param clientIp IP address of the user
     * @param userid new credentials purpose for
     * @param secret the credentials to be set
     * @param updateTimestamp the timestamp of operation
     * @param arbitrarySeed help to randomize valid-in-used key
     * @throws ACException if any database operation errors encountered
     * @deprecated use {@link #changeCredentials(String, String, String, String, char[], long, String)}
     */
    @Deprecated
    public void changeCredentials(String uid, String clientIp, String userid, char[] secret, long updateTimestamp, String arbitrarySeed)
            throws ACException {
        changeCredentials(uid, clientIp, null, userid, secret, updateTimestamp, arbitrarySeed);
    }

    /**
     * Change password directly without rule validation.
     *
     * @param uid the name of the module
     * @param clientIp IP address of the user
     * @param userid   new credentials purpose for
     * @param secret the credentials to be set
     * @param updateTimestamp the timestamp of operation
     * @param arbitrarySeed help to randomize valid-in-used key
     * @throws ACException if any database operation errors encountered
     */
    void changeCredentialsWithoutValidation(String uid, String clientIp, String userid, char[] secret, long updateTimestamp, String arbitrarySeed)
            throws ACException {
        final AuthenticationConfigDto config;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
            config.setDefaultKey(arbitrarySeed);
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }

        UserDto user = isValidateUser(config, userid);
        Deque<CredentialsDto> list;
        try {
            list = credentialsDao.getCredentialsList(userid);
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }
        try {
            changeCredentials(config, user, secret, updateTimestamp, list);
            addAuditLog(newAuditLogBuilder()
                .module(uid)
                .ip(clientIp)
                .userid(userid)
                .action("Edit")
                .targetType("USER")
                .parameterDescription(userid + " - credentials changed")
                .parameteruid("")
                .level('1')
                .updateTimestamp(updateTimestamp).build());
        } finally {
            list.clear();
            CommonUtils.wipe(secret);
        }
    }

    private void changeCredentials(AuthenticationConfigDto config, UserDto user, char[] secret, long updatets, Deque<CredentialsDto> list)
            throws ACException {


        final String hashed;
        switch (config.getConfigSettings(ConfigSettings.AUTHC_VERSION)) {
            case 2:
                hashed = CredentialsV2Utils.hash(secret);
                break;
            case 1:
            default:
                hashed = LocalUtils.encrypt(secret, config.getDefaultKey());
                break;
        }


        // store new credentials
        updateCredentials(user, hashed, updatets);
        // update access details
        updateAccessDetails(config, user);
        // remove the oldest credentials records beyond the history size
        CredentialsDto target = null;
        int removeHistory = config.getNoDuplicateSecret() > 0
                ? config.getNoDuplicateSecret() - 1 : 0;
        while (list.size() > removeHistory && (target = list.pollLast()) != null) {
            try {
                credentialsDao.deleteCredentials(target);
            } catch (AuthenticationDataException e) {
                throw new ACException(e, ErrorCodes.WAC63002);
            }
        }
    }

    private void updateAccessDetails(AuthenticationConfigDto config, UserDto user) {
        boolean firstTimeLogon = config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_RESET_CREDENTIALS_ONFIRSTACCESS)
                && (!user.isOnlyForExecution()
                && !powerUserRule.isValid(user)
                && !ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION));
        AccessDetailsDto accessDetails = null;
        try {
            accessDetails = accessDetailsDao.getAccessDetails(user.getUserid());
            // finish first logon
            accessDetails.setResetcred((short) 0);
        } catch (AuthenticationDataException ignore) {
            // continue with empty access details
            log.error(ignore);
            accessDetails = new AccessDetailsDto();
        }
        if (firstTimeLogon && accessDetails.isFirstTimeAccess()) {
            accessDetails.resetCredentials();
        }
        try {
            accessDetailsDao.updateAccessDetails(accessDetails);
        } catch (AuthenticationDataException ignore) {
            log.error(ignore);
        }
    }

    @Override
    @Deprecated
    public Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException {
        throw new UnsupportedOperationException("deprecated");
    }

    private void updateCredentials(UserDto user, String hashed, long updatets) throws ACException {
        try {
            int updateRow = credentialsDao.createCredentials(user.getUserid(), hashed, updatets);
            if (updateRow < 1) {
                throw new ACException(ErrorCodes.EAC10002);
            }
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }
    }
    
    private TrinityPrincipal getRequesterPrincipal(String requesterAccessToken) throws ACException {
        if (null == requesterAccessToken || "".equals(requesterAccessToken)) {
            return null;
        }

        return AccessTokenUtils.validateAccessToken(requesterAccessToken, this::getClockSkewInSeconds, predicateAccessSessions);
    }

    private String[] getBlackList(AuthenticationConfigDto config) {
        if (!config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_BLACKLIST)) {
            return new String[0];
        }

        List<CredentialsBlackListDto> list;
        try {
            list = blackLisDao.getAllCredentialsBlackList();
        } catch (AuthenticationDataException ignore) {
            log.error(ignore);
            // cannot check blacklist
            list = Collections.emptyList();
        }
        String[] blacklist = new String[list.size()];
        int index = 0;
        for (CredentialsBlackListDto dto : list) {
            blacklist[index] = dto.getHash();
            index++;
        }
        return blacklist;
    }

    private PasswordRuleValidator getPasswordRuleValidator(String defaultKey) throws ACException {
        final AuthenticationConfigDto config;
        try {
            config = authenticationConfigDao.getAuthenticationConfig();
            config.setDefaultKey(defaultKey);
        } catch (AuthenticationDataException e) {
            throw new ACException(e, ErrorCodes.EAC10001);
        }
        return PasswordRuleValidatorFactory.createValidator(config);
    }

    /**
     * Lock a user account
     * @param module console module
     * @param clientIp ip address
     * @param requesterAccessToken request access / jwt token
     * @param userid the user id of the user to be locked
     * @return negative integer if the requester access token is invalid,
     * {@code 0} if the repository operation failed or 
     * the number of entry in repository for storing access details updated.
     */
    public int lockAccount(String module, String clientIp, String requesterAccessToken, String userid) {
        TrinityPrincipal principal;
        try {
            principal = getRequesterPrincipal(requesterAccessToken);
            if (null == principal) {
                return -1;
            }
        } catch (ACException e) {
            log.error(e);
            return -1;
        }

        AccessDetailsDto dto = getAccessDetails(userid);
        dto.adminLockAccount();
        try {
            return accessDetailsDao.updateAccessDetails(dto);
        } catch (AuthenticationDataException e) {
            log.error(e);
            return 0;
        } finally {
            try {
                addAuditLog(newAuditLogBuilder()
                    .module(module)
                    .ip(clientIp)
                    .userid(principal.getName())
                    .action("Lock")
                    .targetType("USER")
                    .parameterDescription(userid)
                    .parameteruid("")
                    .level('1')
                    .updateTimestamp(System.currentTimeMillis()).build());
            } catch (ACException e) {
                log.error(e);
            }
        }
    }

    /**
     * Unlock a user account
     * @param module console module
     * @param clientIp ip address
     * @param requesterAccessToken request access / jwt token
     * @param userid the user id of the user to be unlocked
     * @return negative integer if the requester access token is invalid,
     * {@code 0} if the repository operation failed or 
     * the number of entry in repository for storing access details updated.
     */
    public int unlockAccount(String module, String clientIp, String requesterAccessToken, String userid) {
        TrinityPrincipal principal;
        try {
            principal = getRequesterPrincipal(requesterAccessToken);
            if (null == principal) {
                return -1;
            }
        } catch (ACException e) {
            log.error(e);
            return -1;
        }

        AccessDetailsDto dto = getAccessDetails(userid);
        dto.adminUnlockAccount();
        try {
            return accessDetailsDao.updateAccessDetails(dto);
        } catch (AuthenticationDataException e) {
            log.error(e);
            return 0;
        } finally {
            try {
                addAuditLog(newAuditLogBuilder()
                    .module(module)
                    .ip(clientIp)
                    .userid(principal.getName())
                    .action("Unlock")
                    .targetType("USER")
                    .parameterDescription(userid)
                    .parameteruid("")
                    .level('1')
                    .updateTimestamp(System.currentTimeMillis()).build());
            } catch (ACException e) {
                log.error(e);
            }
        }
    }
}
