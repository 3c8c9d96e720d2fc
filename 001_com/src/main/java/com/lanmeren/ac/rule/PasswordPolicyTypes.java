/*
 * Lists every password policy kind, each constant holding one shared policy instance, and selects
 * the kinds the configuration turns on. getSecretPolicies turns length and day settings on when
 * their value is above 0, and the rest through their enable flags. Because each constant is a
 * single instance, state set on a held policy, such as NoUseridPolicy's userid or the black list's
 * hashes, is seen by every caller of getPasswordPolicy. The no-modification constants hold a
 * policy with no current credential and 0 days, which passes every secret.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.AuthenticationConfigDto;

import java.util.EnumSet;
import java.util.function.IntPredicate;

/**
 * The password policies and the settings that turn them on. The length types hold an unlimited
 * policy; the validators pass the configured one in.
 */
public enum PasswordPolicyTypes {

    MINIMUM_LENGTH(new MinimumLengthPolicy(0)),
    MAXIMUM_LENGTH(new MaximumLengthPolicy(0)),
    MINIMUM_POWER_USER_LENGTH(new MinimumLengthPolicy(0)),
    MAXIMUM_POWER_USER_LENGTH(new MaximumLengthPolicy(0)),
    /**
     * Only ASCII letters count, so 'É' does not satisfy this.
     */
    LVL_UPPERCASE(new CharacterPolicy(ErrorCodes.EAC62002, c -> c >= 'A' && c <= 'Z')),
    LVL_LOWERCASE(new CharacterPolicy(ErrorCodes.EAC62003, c -> c >= 'a' && c <= 'z')),
    LVL_NUMERIC(new CharacterPolicy(ErrorCodes.EAC62004, c -> c >= '0' && c <= '9')),
    /**
     * Printable ASCII other than letters and digits, e.g. '!' or '~'; space (0x20) and DEL (0x7f)
     * do not count.
     */
    LVL_ASCII_SPECIAL(new CharacterPolicy(ErrorCodes.EAC62005,
            c -> c > ' ' && c < 0x7f && !Character.isLetterOrDigit(c))),
    /**
     * Accepts characters from space up to '~'; an empty secret passes because the loop never runs.
     */
    LVL_ASCII_DISPLAYABLE(new PasswordPolicy() {
        @Override
        public boolean isValid(char[] secret) {
            // A control character such as a tab (0x09) or anything from 0x7f up fails.
            for (char c : secret) {
                if (c < ' ' || c >= 0x7f) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ErrorCodes getDefinedErrorCodes() {
            return ErrorCodes.EAC62006;
        }
    }),
    NO_USERID(new NoUseridPolicy()),
    BLACKLIST(new CredentialsBlackListPolicy(false)),
    NO_MODIFICATION(new NoModificationPolicy(null, 0)),
    /**
     * Added only when NO_MODIFICATION is, see getSecretPolicies.
     */
    NO_MODIFICATION_ROLE_ADMIN_IGNORE(new NoModificationPolicy(null, 0)),
    NO_MODIFICATION_POWER_USER_IGNORE(new NoModificationPolicy(null, 0));

    /**
     * At least one character of a class.
     */
    private static final class CharacterPolicy implements PasswordPolicy {

        private final ErrorCodes errorCode;
        private final IntPredicate characterClass;

        CharacterPolicy(ErrorCodes errorCode, IntPredicate characterClass) {
            this.errorCode = errorCode;
            this.characterClass = characterClass;
        }

        @Override
        public boolean isValid(char[] secret) {
            // Passes on the first character of the class; an empty secret fails.
            for (char c : secret) {
                if (characterClass.test(c)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ErrorCodes getDefinedErrorCodes() {
            return errorCode;
        }
    }

    private final PasswordPolicy passwordPolicy;

    PasswordPolicyTypes(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    /**
     * The policies the configuration turns on.
     */
    public static EnumSet<PasswordPolicyTypes> getSecretPolicies(AuthenticationConfigDto config) {
        final EnumSet<PasswordPolicyTypes> types = EnumSet.noneOf(PasswordPolicyTypes.class);
        // For example, a minimum of 8 adds MINIMUM_LENGTH, while 0 or a negative value leaves it
        // out.
        if (config.getConfigSettings(ConfigSettings.SECRET_USER_MIN_LENGTH) > 0) {
            types.add(MINIMUM_LENGTH);
        }
        if (config.getConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH) > 0) {
            types.add(MAXIMUM_LENGTH);
        }
        if (config.getConfigSettings(ConfigSettings.SECRET_ADMIN_MIN_LENGTH) > 0) {
            types.add(MINIMUM_POWER_USER_LENGTH);
        }
        if (config.getConfigSettings(ConfigSettings.SECRET_ADMIN_MAX_LENGTH) > 0) {
            types.add(MAXIMUM_POWER_USER_LENGTH);
        }
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_POLICY_UPPER, LVL_UPPERCASE);
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_POLICY_LOWER, LVL_LOWERCASE);
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, LVL_NUMERIC);
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, LVL_ASCII_SPECIAL);
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_POLICY_ASCII, LVL_ASCII_DISPLAYABLE);
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_NOUSERID, NO_USERID);
        addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_BLACKLIST, BLACKLIST);
        // The two ignore flags count only when days are set: with 0 days and the admin-ignore flag
        // enabled, neither no-modification type is added.
        if (config.getConfigSettings(ConfigSettings.SECRET_NOMODIFY_DAYS) > 0) {
            types.add(NO_MODIFICATION);
            addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_ALLOW_ROLE_ADMIN_IGNORE_NOMODIFY_DAYS,
                    NO_MODIFICATION_ROLE_ADMIN_IGNORE);
            addIfEnabled(config, types, ConfigSettings.ENABLE_SECRET_ALLOW_POWER_USER_IGNORE_NOMODIFY_DAYS,
                    NO_MODIFICATION_POWER_USER_IGNORE);
        }
        // An EnumSet iterates in declaration order, so callers see MINIMUM_LENGTH before
        // LVL_UPPERCASE whatever order the settings were checked in.
        return types;
    }

    private static void addIfEnabled(AuthenticationConfigDto config, EnumSet<PasswordPolicyTypes> types,
            ConfigSettings setting, PasswordPolicyTypes type) {
        if (config.isConfigSettingsEnabled(setting)) {
            types.add(type);
        }
    }
}
