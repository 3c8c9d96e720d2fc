/*
 * Defines every recognised integer configuration setting as an enum constant that carries a
 * category, a dotted string key and a default value. At class initialisation a static block
 * indexes the constants by key in a hash map, leaving out the UNKNOWN_CONFIG sentinel.
 * getMappingConfigSettings resolves a key through that map and falls back to the sentinel, so
 * callers always get a constant back and never null. getConfigSettings gives callers the full list
 * of real settings, for example to iterate over every key with its default.
 */
package com.lanmeren.ac;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum ConfigSettings {

    AUTHC_VERSION(ConfigTypes.GENERAL, "authc.version", 0),

    ENABLE_SECRET_BLACKLIST(ConfigTypes.SECRET_POLICY, "enable.secret.blacklist", 0),

    ENABLE_SECRET_BLACKLIST_COMMON_FILE(ConfigTypes.SECRET_POLICY, "enable.secret.blacklist.common.file", 1),

    ENABLE_SECRET_POLICY_UPPER(ConfigTypes.SECRET_POLICY, "enable.secret.policy.upper", 0),

    ENABLE_SECRET_POLICY_LOWER(ConfigTypes.SECRET_POLICY, "enable.secret.policy.lower", 0),

    ENABLE_SECRET_POLICY_NUMERIC(ConfigTypes.SECRET_POLICY, "enable.secret.policy.numeric", 0),

    ENABLE_SECRET_POLICY_OTHERS(ConfigTypes.SECRET_POLICY, "enable.secret.policy.others", 0),

    ENABLE_SECRET_POLICY_ASCII(ConfigTypes.SECRET_POLICY, "enable.secret.policy.ascii", 0),

    ENABLE_SECRET_NOUSERID(ConfigTypes.SECRET_POLICY, "enable.secret.nouserid", 1),

    SECRET_NODUPLICATE_CNT(ConfigTypes.SECRET_POLICY, "secret.noduplicate.cnt", 0),

    SECRET_USER_MIN_LENGTH(ConfigTypes.SECRET_POLICY, "secret.user.min.length", 7),

    SECRET_ADMIN_MIN_LENGTH(ConfigTypes.SECRET_POLICY, "secret.admin.min.length", 7),

    SECRET_USER_MAX_LENGTH(ConfigTypes.SECRET_POLICY, "secret.user.max.length", 0),

    SECRET_ADMIN_MAX_LENGTH(ConfigTypes.SECRET_POLICY, "secret.admin.max.length", 0),

    SECRET_NOMODIFY_DAYS(ConfigTypes.SECRET_POLICY, "secret.nomodify.days", 0),

    ENABLE_SECRET_ALLOW_ROLE_ADMIN_IGNORE_NOMODIFY_DAYS(ConfigTypes.SECRET_POLICY, "enable.secret.allow.role.admin.ignore.nomodify.days", 1),

    ENABLE_SECRET_ALLOW_POWER_USER_IGNORE_NOMODIFY_DAYS(ConfigTypes.SECRET_POLICY, "enable.secret.allow.power.user.ignore.nomodify.days", 1),

    AUTHC_CREDENTIALS_EXPIRE_DAYS(ConfigTypes.AUTHENTICATION_RULE, "authc.credentials.expire.days", 0),

    ENABLE_AUTHC_CREDENTIALS_EXPIRE(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.credentials.expire", 0),

    ENABLE_EXECUTION_MODE_AUTHC_CREDENTIALS_EXPIRE_DAYS(ConfigTypes.AUTHENTICATION_RULE, "enable.execution.mode.authc.credentials.expire.days", 0),

    ENABLE_AUTHC_RESET_EXPIRED_CREDENTIALS(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.reset.expired.credentials", 0),

    AUTHC_PRIOR_CREDENTIALS_EXPIRE_WARNING_DAYS(ConfigTypes.AUTHENTICATION_RULE, "authc.prior.credentials.expire.warning.days", 0),

    AUTHC_NOACCESS_EXPIRE_DAYS(ConfigTypes.AUTHENTICATION_RULE, "authc.noaccess.expire.days", 0),

    ENABLE_AUTHC_NOACCESS_EXPIRE_DAYS_LDAP(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.noaccess.expire.days.ldap", 0),

    ENABLE_AUTHC_RESET_CREDENTIALS(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.reset.credentials", 1),

    ENABLE_AUTHC_RESET_CREDENTIALS_ONFIRSTACCESS(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.reset.credentials.onfirstaccess", 0),

    AUTHC_CREDENTIALS_INVALID_MAX_CNT(ConfigTypes.AUTHENTICATION_RULE, "authc.credentials.invalid.max.cnt", 0),

    ENABLE_AUTHC_CREDENTIALS_INVALID_MAX_CNT_LDAP(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.credentials.invalid.max.cnt.ldap", 0),

    ACCESS_TOKEN_EXPIRE_MINUTES(ConfigTypes.GENERAL, "access.token.expire.minutes", 240),

    RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES(ConfigTypes.GENERAL, "reset.credentials.token.expire.minutes", 5),

    AZ_SUPPORT(ConfigTypes.GENERAL, "az.support", 0),

    CLOCK_SKEW_IN_SECONDS(ConfigTypes.GENERAL, "clock.skew.seconds", 30),

    REVOKE_JWT_ID_TASK_DELAY_IN_SECONDS(ConfigTypes.GENERAL, "revoke.jti.task.delay.seconds", 30),

    REVOKE_JWT_ID_TASK_INTERVAL_IN_SECONDS(ConfigTypes.GENERAL, "revoke.jti.task.interval.seconds", 60),

    ENABLE_JWT_ID_CACHE(ConfigTypes.GENERAL, "enable.jti.cache", 0),

    AUTO_UNLOCK_INVALID_CREDENTIALS_MINUTES(ConfigTypes.GENERAL, "auto.unlock.invalid.credentials.minutes", 0),

    AUTO_UNLOCK_BACKOFF_STRATEGY(ConfigTypes.GENERAL, "auto.unlock.backoff.strategy", 0),

    AUTO_UNLOCK_BACKOFF_FUZZ_SECONDS(ConfigTypes.GENERAL, "auto.unlock.backoff.fuzz.seconds", 0),

    /**
     * Fallback sentinel. It is excluded from getConfigSettings and therefore from the lookup map,
     * so it is reached only as the result for a key that does not match.
     */
    UNKNOWN_CONFIG(ConfigTypes.GENERAL, "", 0);


    /**
     * Category from ConfigTypes, letting callers group settings by kind.
     */
    private final ConfigTypes type;
    /**
     * Key used for lookup in mappingConfigSettings; it must be unique among the real settings.
     */
    private final String name;
    private final Integer defaultValue;

    /**
     * Filled once by the static block below. Static initialisers run in textual order after the
     * enum constants, so this map exists before the block reads it; moving the block above this
     * declaration would leave the map null.
     */
    private static final Map<String, ConfigSettings> mappingConfigSettings = new HashMap<>();

    static {
        // put overwrites on a repeated key, so two settings sharing a name would leave only the
        // later one reachable. All the names shown here differ.
        for (ConfigSettings configSetting : getConfigSettings()) {
            mappingConfigSettings.put(configSetting.getName(), configSetting);
        }
    }

    ConfigSettings(ConfigTypes type, String name, Integer defaultValue) {
        this.type = type;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public ConfigTypes getType() {
        return type;
    }

    public Integer getDefaultValue() {
        return defaultValue;
    }

    /**
     * Builds a new mutable EnumSet on every call, in declaration order, so a caller may change its
     * copy without affecting other callers or the map.
     */
    public static Set<ConfigSettings> getConfigSettings() {
        EnumSet<ConfigSettings> set = EnumSet.allOf(ConfigSettings.class);
        set.remove(ConfigSettings.UNKNOWN_CONFIG);
        return set;
    }

    /**
     * For example, "clock.skew.seconds" returns CLOCK_SKEW_IN_SECONDS (default 30), while
     * "no.such.key" or null finds no entry and returns UNKNOWN_CONFIG.
     */
    public static ConfigSettings getMappingConfigSettings(String name) {
        ConfigSettings configSetting = mappingConfigSettings.get(name);
        return (configSetting == null) ? UNKNOWN_CONFIG : configSetting;
    }
}
