package com.lanmeren.ac.validation;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.rule.CredentialsBlackListPolicy;
import com.lanmeren.ac.rule.MaximumLengthPolicy;
import com.lanmeren.ac.rule.MinimumLengthPolicy;
import com.lanmeren.ac.rule.NoDuplicationPolicy;
import com.lanmeren.ac.rule.NoDuplicationV2Policy;
import com.lanmeren.ac.rule.NoModificationPolicy;
import com.lanmeren.ac.rule.NoUseridPolicy;
import com.lanmeren.ac.rule.PasswordPolicy;
import com.lanmeren.ac.rule.PasswordPolicyTypes;

import java.util.Deque;
import java.util.EnumSet;

/**
 * Abstract base PasswordValidator class which contains common methods/properties and
 * abstract methods (validatePasswordRule) for the other sub class implements.
 *
 * @see PasswordRuleV1Validator
 * @see PasswordRuleV2Validator
 *
 */

public abstract class PasswordRuleValidator {
    /**
     * Zero-length arrays make toArray allocate a correctly sized array, and they stand in for a
     * null secret.
     */
    private static final CredentialsDto[] EMPTY_CREDENTIALS_ARRAY = new CredentialsDto[0];
    private static final char[] EMPTY_CHARACTER_ARRAY = new char[0];

    /**
     * The enabled policy set is computed once at construction. Numeric limits are read from config
     * on every call.
     */
    protected EnumSet<PasswordPolicyTypes> policyTypes;
    protected AuthenticationConfigDto config;

    PasswordRuleValidator(AuthenticationConfigDto config) {
        this.config = config;
        this.policyTypes = PasswordPolicyTypes.getSecretPolicies(config);
    }



    /**
     * Get the original AuthenticationConfigDto passed when the Password Rule Validator was created.
     *
     * @return AuthenticationConfigDto - the AuthenticationConfigDto instance passed during initialization.
     */
    public AuthenticationConfigDto getConfig() {
        return config;
    }



    /**
     * Validate the new secret content based on the given password rule (like minimum length, has number etc.)
     *
     * @param userDto the user associated with the password
     * @param newSecret secret to be validated
     * @param userSecretHistoryList an ordered collection of the user's secret history
     * @throws ACException if the new passwords violate one of the defined password rules
     */
    public abstract void validatePasswordRule(UserDto userDto, char[] newSecret, Deque<CredentialsDto> userSecretHistoryList) throws ACException;



    /**
     * Validate the new secret content based on the given password rule (like minimum length, has number etc.)
     *
     * @param userDto the user associated with the password
     * @param newSecret secret to be validated
     * @param userSecretHistoryList an ordered collection of the user's secret history
     * @param requesterPrincipal the principal of the currently logged in user or null if not available
     * @param blackLists the password blacklist to be used
     * @throws ACException if the new password violates one of the defined password rules
     */
    public abstract void validatePasswordRule(UserDto userDto, char[] newSecret, Deque<CredentialsDto> userSecretHistoryList, TrinityPrincipal requesterPrincipal, String[] blackLists)
       throws ACException;



    /**
     * A single failure is wrapped in an EAC60002 parent, so callers get the same shape as the
     * collected content errors.
     */
    protected void validatePasswordNoUseridPolicy(UserDto userDto, char[] secret) throws ACException {
        NoUseridPolicy passwordPolicy = new NoUseridPolicy();
        passwordPolicy.setUserid(userDto.getUserid());
        if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret))) {
            ACException parentException = new ACException(ErrorCodes.EAC60002);
            parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes()));
            throw parentException;
        }
    }



    protected void validateNoModificationPolicy(UserDto userDto, Deque<CredentialsDto> userSecretHistoryList) throws ACException {
        int noModifyPeriod = config.getConfigSettings(ConfigSettings.SECRET_NOMODIFY_DAYS);
        // Only the head of the history deque is checked against the configured days. An empty
        // deque hands the policy a null entry.
        NoModificationPolicy passwordPolicy = new NoModificationPolicy(userSecretHistoryList.peekFirst(), noModifyPeriod);
        // The secret is not passed; the result depends only on the head entry and the period.
        if (!passwordPolicy.isValid(null)) {
            ACException parentException = new ACException(ErrorCodes.EAC60002);
            parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes()));
            throw parentException;
        }
    }



    /**
     * Exemptions apply only when the requester changes another user's password, compared by
     * case-sensitive userid. A self-change is always checked unless the requester holds a reset
     * credential.
     */
    protected void validateNoModificationPolicyWithRequesterPrincipal(TrinityPrincipal requestPrincipal, UserDto userDto,
       Deque<CredentialsDto> userSecretHistoryList) throws ACException {

        boolean mustValidate = true;

        if (!(requestPrincipal.getName().equals(userDto.getUserid()))) {
            // The power-user exemption is tested before the role-admin one; either one alone skips
            // the check.
            if (policyTypes.contains(PasswordPolicyTypes.NO_MODIFICATION_POWER_USER_IGNORE) && requestPrincipal.isPowerUser()) {
                mustValidate = false;
            } else if (policyTypes.contains(PasswordPolicyTypes.NO_MODIFICATION_ROLE_ADMIN_IGNORE) && requestPrincipal.isRoleAdministrator()) {
                mustValidate = false;
            }
        }

        // If the principal user has reset credential, skip the no-modification checking
        if (requestPrincipal.isResetCredential()){
            mustValidate = false;

        }
        if (mustValidate) {
            validateNoModificationPolicy(userDto, userSecretHistoryList);
        }
    }



    /**
     * The version is read from config on each call and must split at 2 like the factory.
     */
    protected void validateNoDuplicatePasswordPolicy(char[] secret, Deque<CredentialsDto> userSecretHistoryList) throws ACException {
        // separate the validation for the v1 and v2 password.
        int version = config.getConfigSettings(ConfigSettings.AUTHC_VERSION);
        if (version < 2) {
            NoDuplicationPolicy passwordPolicy = new NoDuplicationPolicy(config.getNoDuplicateSecret());

            // V1 compares the new secret, encrypted with the default key, against the stored
            // history. V2 hands the raw secret and the history to its policy.
            if (!passwordPolicy.isValid(LocalUtils.encrypt(getNoneNullEmptyCharacterArray(secret), config.getDefaultKey()),
                                        userSecretHistoryList.toArray(EMPTY_CREDENTIALS_ARRAY))) {
                ACException parentException = new ACException(ErrorCodes.EAC60002);
                parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes()));
                throw parentException;
            }
        } else {
            NoDuplicationV2Policy passwordPolicy = new NoDuplicationV2Policy(config.getNoDuplicateSecret(), userSecretHistoryList.toArray(EMPTY_CREDENTIALS_ARRAY));

            if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret))) {
                ACException parentException = new ACException(ErrorCodes.EAC60002);
                parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes()));
                throw parentException;
            }
        }
    }



    /**
     * One pass over the enabled types collects every violation as suppressed under one EAC60002.
     * Types not listed here fall to default and are handled by other methods.
     */
    protected void validatePasswordContentPolicy(char[] secret) throws ACException {
        ACException parentException = null;
        for (PasswordPolicyTypes policyType : policyTypes) {
            PasswordPolicy passwordPolicy = policyType.getPasswordPolicy();
            switch (policyType) {
            case MINIMUM_LENGTH:
                MinimumLengthPolicy minimumLengthPolicy = new MinimumLengthPolicy(config.getSecretMinimumLength());
                if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret), minimumLengthPolicy)) {
                    if (null == parentException) {
                        parentException = new ACException(ErrorCodes.EAC60002);
                    }
                    // The message reuses the configured value; for example, a minimum of 8 gives
                    // "at least 8 characters.".
                    parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes(),
                                                  "at least " + config.getSecretMinimumLength() + " characters."));
                }
                break;
            case MAXIMUM_LENGTH:
                // The user maximum comes from SECRET_USER_MAX_LENGTH, separate from the power-user
                // maximum.
                int maxLenValue = config.getConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH);
                MaximumLengthPolicy maximumLengthPolicy = new MaximumLengthPolicy(maxLenValue);
                if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret), maximumLengthPolicy)) {
                    if (null == parentException) {
                        parentException = new ACException(ErrorCodes.EAC60002);
                    }
                    parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes(),
                                                  "no more than " + maxLenValue + " characters."));
                }
                break;
            case LVL_UPPERCASE:
            case LVL_LOWERCASE:
            case LVL_NUMERIC:
            case LVL_ASCII_SPECIAL:
            case LVL_ASCII_DISPLAYABLE:
                if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret))) {
                    if (null == parentException) {
                        parentException = new ACException(ErrorCodes.EAC60002);
                    }
                    parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes()));
                }
                break;
            default:
                break;
            }
        }
        if (null != parentException) {
            throw parentException;
        }
    }



    protected void validatePasswordBlacklistPolicy(char[] secret, String[] blacklist) throws ACException {
        boolean enableCommonFile = config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_BLACKLIST_COMMON_FILE);
        CredentialsBlackListPolicy credentialsBlackListPolicy = new CredentialsBlackListPolicy(enableCommonFile);

        // Caller entries are added on top of the optional common file. A null list leaves only the
        // common file, if it is enabled.
        if(null!=blacklist) {
        	for(String blackSecret:blacklist) {
        		credentialsBlackListPolicy.addBlackList(blackSecret);
        	}
        }
        if (!credentialsBlackListPolicy.isValid(getNoneNullEmptyCharacterArray(secret))) {
            ACException parentException = new ACException(ErrorCodes.EAC60002);
            parentException.addSuppressed(new ACException(credentialsBlackListPolicy.getDefinedErrorCodes()));
            throw parentException;
        }
    }



    /**
     * Get a non-null reference for the received password data.
     * <p>
     * When the received input data is null, return char array with zero-length; otherwise return the
     * received array itself.
     *
     * @param secret the user password value
     * @return the secret array if it is not null; otherwise a reference to char array with zero-length.
     */
    protected char[] getNoneNullEmptyCharacterArray(char[] secret) {
        // Policies never receive null, so a null secret is checked as a zero-length password.
        return null == secret ? EMPTY_CHARACTER_ARRAY : secret;
    }


}
