/*
 * Holds an authentication configuration as integer settings plus LDAP fields, a default domain and
 * a default key. Every setting write goes to fullConfigSettings by name. When the name maps to a
 * ConfigSettings constant, it also goes to the enum-keyed definedConfigSettings, and the typed
 * accessors and rule-code methods all run through these two maps. Rule codes are strings:
 * setSecretRules turns a code into four policy flags and getSecretRules reads them back, while
 * getAuthenticationRules derives a code from the expiry and policy settings.
 */
package com.lanmeren.ac.dto;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.util.CommonUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationConfigDto {

    private String uid;
    /**
     * Holds only settings that have a ConfigSettings constant; isConfigSettingsEnabled and the
     * typed getters read from here.
     */
    private Map<ConfigSettings, Integer> definedConfigSettings = new EnumMap<ConfigSettings, Integer>(
            ConfigSettings.class);
    /**
     * Holds every setting by name, including names with no matching constant.
     */
    private Map<String, Integer> fullConfigSettings = new HashMap<String, Integer>();
    private boolean ldapAuthentication;
    private String ldapServer;
    private String defaultDomain;
    private String defaultKey;

    public void setConfigSettings(String name, Integer value) {

        // A name that getMappingConfigSettings does not map comes back null and is kept only in
        // fullConfigSettings.
        ConfigSettings setting = ConfigSettings.getMappingConfigSettings(name);

        if (null != setting) {
            definedConfigSettings.put(setting, value);
        }
        fullConfigSettings.put(name, value);
    }

    public void setConfigSettings(ConfigSettings configSetting, Integer value) {

        definedConfigSettings.put(configSetting, value);
        fullConfigSettings.put(configSetting.getName(), value);
    }

    /**
     * An absent setting reads as 0, so the int getters below never unbox null.
     */
    public Integer getConfigSettings(ConfigSettings setting) {
        Integer val = definedConfigSettings.get(setting);

        return null == val ? 0 : val;
    }

    public Integer getConfigSettings(String setting) {
        Integer val = fullConfigSettings.get(setting);

        return null == val ? 0 : val;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getSecretMinimumLength() {
        return getConfigSettings(ConfigSettings.SECRET_USER_MIN_LENGTH);
    }

    public void setSecretMinimumLength(int secretMinimumLength) {
        setConfigSettings(ConfigSettings.SECRET_USER_MIN_LENGTH, secretMinimumLength);
    }

    public int getSecretMaximumLength() {
        return getConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH);
    }

    public void setSecretMaximumLength(int secretMaximamLength) {
        setConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH, secretMaximamLength);
    }

    public int getNoDuplicateSecret() {
        return getConfigSettings(ConfigSettings.SECRET_NODUPLICATE_CNT);
    }

    public void setNoDuplicateSecret(int noDuplicateSecret) {
        setConfigSettings(ConfigSettings.SECRET_NODUPLICATE_CNT, noDuplicateSecret);
    }

    public int getSecretMaximumLifeDays() {
        return getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS);
    }

    public void setSecretMaximumLifeDays(int secretMaximumLifeDays) {
        setConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, secretMaximumLifeDays);
    }

    public boolean isLdapAuthentication() {
        return ldapAuthentication;
    }

    public void setLdapAuthentication(boolean ldapAuthentication) {
        this.ldapAuthentication = ldapAuthentication;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public String getSecretRules() {

        // Checks the flags from strongest to weakest and returns the first one that is set.
        // OTHERS=1 gives 3 whatever else is set, and NUMERIC=1 with OTHERS=0 gives 2; the UPPER
        // flag is never consulted.
        Integer val = getConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS);

        if (val == 1) {
            return "3";
        }

        val = getConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC);

        if (val == 1) {
            return "2";
        }

        val = getConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER);

        if (val == 1) {
            return "1";
        }

        return "0";
    }

    public void setSecretRules(String secretRules) {

        // Input that CommonUtils.isNumeric rejects leaves every setting unchanged. Accepted input
        // first clears all four policy flags, so a key outside 1 to 3 ends with all of them at 0.
        if (CommonUtils.isNumeric(secretRules)) {
            Integer key = Integer.valueOf(secretRules);
            /**
             *
             * 0 Default, no secure no rule
             *
             * 1 Rule1: at least one lower case one uppercase
             *
             * 2 Rule2: at least one lower case one uppercase one numerical
             *
             * 3 Rule3: at least one lower case one uppercase one numerical
             *           one abnormal (e.g. ~!@#$%^&)
             */
            setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 0);
            setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 0);
            setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 0);
            setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 0);

            // Each case sets a cumulative group of flags. For example, 2 enables UPPER, LOWER and
            // NUMERIC, which getSecretRules maps back to 2.
            switch (key) {
                case 1: // lower + upper
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 1);
                    break;
                case 2:  // lower + upper + numeric
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 1);
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 1);
                    break;
                case 3:
                    //lower + upper + numeric + abnormal
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 1);
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 1);
                    setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 1);
                    break;
                default:
                    break;
            }
        }
    }

    public String getAuthenticationRules() {
        /**
         *
         * 0 Default, no secure no rule
         *
         * 1 Rule1, enable Strong Password Requirement only
         *
         * 2 rule2, enable Strong Password Requirement and Password Expiration
         */

        boolean passwordExpiredRuleEnabled = isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE);
        // Code 2 needs both the expiry flag enabled and a positive day count; with the flag on but
        // 0 days the check falls through.
        Integer val = getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS);
        if (passwordExpiredRuleEnabled && val > 0) {
            return "2";
        }

        EnumSet<ConfigSettings> set = EnumSet.of(ConfigSettings.ENABLE_SECRET_POLICY_UPPER,
                ConfigSettings.ENABLE_SECRET_POLICY_LOWER, ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC,
                ConfigSettings.ENABLE_SECRET_POLICY_OTHERS);

        // A positive day count returns 1 on the first iteration whatever the flags are, so expiry
        // days without the expiry flag still give 1. Otherwise 1 is returned once any policy flag
        // is at least 1, and 0 when none is.
        for (ConfigSettings policy : set) {

            boolean passwordContentRuleEnabled = isConfigSettingsEnabled(policy);
            if (passwordContentRuleEnabled || val > 0) {
                return "1";
            }
        }

        return "0";
    }

    @Deprecated
    public void setAuthenticationRules(String authenticationRules) {

        // Non-numeric input keeps key 0 and falls to the default branch.
        Integer key = 0;
        if (CommonUtils.isNumeric(authenticationRules)) {
            key = Integer.valueOf(authenticationRules);
        }

        /**
         *
         * 0 Default, no secure no rule
         *
         * 1 Rule1, enable Strong Password Requirement only
         *
         * 2 rule2, enable Strong Password Requirement and Password Expiration
         */
        switch (key) {
            // Codes 1 and 2 only toggle the expiry flag and leave the policy flags and day count
            // as they are. Every other code clears the four policy flags and the day count, but
            // not the expiry flag.
            case 1:
                setConfigSettings(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE, 0);
                break;
            case 2:
                setConfigSettings(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE, 1);
                break;
            default:
                setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 0);
                setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 0);
                setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 0);
                setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 0);
                setConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, 0);
                break;
        }
    }

    /**
     * Returns the live map, so a caller's changes alter this object's settings directly; the same
     * holds for getDefinedConfigSettings.
     */
    public Map<String, Integer> getFullConfigSettings() {
        return fullConfigSettings;
    }

    public Map<ConfigSettings, Integer> getDefinedConfigSettings() {
        return definedConfigSettings;
    }

    public String getDefaultKey() {
        // Falls back to a fixed literal when no key has been set.
        return null == defaultKey ? "trinity" : defaultKey;
    }

    public void setDefaultKey(String defaultKey) {
        this.defaultKey = defaultKey;
    }

    public boolean isConfigSettingsEnabled(ConfigSettings setting) {

        Integer val = definedConfigSettings.get(setting);

        // Any value of 1 or more counts as enabled; absent or smaller values do not.
        return null == val ? false : val >= 1;
    }
}
