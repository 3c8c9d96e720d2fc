package com.lanmeren.ac;

import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.rule.UnlockInvalidCredentialsRule;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The login rules that the authentication configuration turns on.
 */
public enum AuthenticationRules {

    /** credentials older than the expiry days are expired */
    ENFORCE_SECRET_EXPIRED,
    /** an expired credential fails the login instead of only warning */
    ERROR_ON_SECRET_EXPIRED,
    /** an expired credential may be reset */
    ENABLE_RESET_EXPIRED_CREDENTIALS,
    /** warn in the days before the credentials expire */
    PRIOR_CREDENTIALS_EXPIRE_DAYS,
    /** lock after too many invalid local credentials */
    MAX_INVALID_CREDENTIALS_COUNT,
    /** lock after too many invalid LDAP credentials */
    ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT,
    /** unlock a locked account after a delay */
    AUTO_UNLOCK_INVALID_CREDENTIALS,
    /** an account not used for the given days may not log in */
    NO_ACCESS_EXPIRE_DAYS,
    /** the same for LDAP users */
    ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS;

    /**
     * Valid while the given time plus the configured days is still ahead.
     */
    private static final class DaysRule extends AuthenticateRule {

        DaysRule(int days) {
            super(days);
        }

        @Override
        public boolean isValid(long timeInMillis) {
            return timeInMillis + TimeUnit.DAYS.toMillis(configurationValue) > System.currentTimeMillis();
        }
    }

    /**
     * Valid while the count stays below the configured maximum.
     */
    private static final class CountRule extends AuthenticateRule {

        CountRule(int maximum) {
            super(maximum);
        }

        @Override
        public boolean isValid(long count) {
            return count < configurationValue;
        }
    }

    /**
     * The rules of the configuration for a login in the given mode. Expired credentials fail an
     * interactive login; an execution login fails only when the execution-mode setting is on, and
     * otherwise is warned.
     */
    public static Map<AuthenticationRules, AuthenticateRule> getAuthenticationRules(AuthenticationConfigDto config,
            AuthenticatorModes modes) {
        final Map<AuthenticationRules, AuthenticateRule> rules = new EnumMap<>(AuthenticationRules.class);

        final int expireDays = config.getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS);
        if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE) && expireDays > 0) {
            rules.put(ENFORCE_SECRET_EXPIRED, new DaysRule(expireDays));
            if (modes != AuthenticatorModes.EXECUTION
                    || config.isConfigSettingsEnabled(ConfigSettings.ENABLE_EXECUTION_MODE_AUTHC_CREDENTIALS_EXPIRE_DAYS)) {
                rules.put(ERROR_ON_SECRET_EXPIRED, new DaysRule(expireDays));
            }
            if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_RESET_EXPIRED_CREDENTIALS)) {
                rules.put(ENABLE_RESET_EXPIRED_CREDENTIALS, new DaysRule(expireDays));
            }
            final int warningDays = config.getConfigSettings(ConfigSettings.AUTHC_PRIOR_CREDENTIALS_EXPIRE_WARNING_DAYS);
            if (warningDays > 0) {
                rules.put(PRIOR_CREDENTIALS_EXPIRE_DAYS, new DaysRule(Math.max(0, expireDays - warningDays)));
            }
        }

        final int maxInvalid = config.getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_INVALID_MAX_CNT);
        if (maxInvalid > 0) {
            rules.put(MAX_INVALID_CREDENTIALS_COUNT, new CountRule(maxInvalid));
            if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_INVALID_MAX_CNT_LDAP)) {
                rules.put(ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT, new CountRule(maxInvalid));
            }
            final int unlockMinutes = config.getConfigSettings(ConfigSettings.AUTO_UNLOCK_INVALID_CREDENTIALS_MINUTES);
            if (unlockMinutes > 0) {
                rules.put(AUTO_UNLOCK_INVALID_CREDENTIALS, new UnlockInvalidCredentialsRule(unlockMinutes, maxInvalid,
                        config.getConfigSettings(ConfigSettings.AUTO_UNLOCK_BACKOFF_STRATEGY),
                        config.getConfigSettings(ConfigSettings.AUTO_UNLOCK_BACKOFF_FUZZ_SECONDS)));
            }
        }

        final int noAccessDays = config.getConfigSettings(ConfigSettings.AUTHC_NOACCESS_EXPIRE_DAYS);
        if (noAccessDays > 0) {
            rules.put(NO_ACCESS_EXPIRE_DAYS, new DaysRule(noAccessDays));
            if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_NOACCESS_EXPIRE_DAYS_LDAP)) {
                rules.put(ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS, new DaysRule(noAccessDays));
            }
        }
        return rules;
    }
}
