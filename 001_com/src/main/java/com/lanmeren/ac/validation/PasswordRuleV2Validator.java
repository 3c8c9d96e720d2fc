/*
 * Runs the second-generation password checks, adding power-user length limits, the blacklist and
 * the no-modification period to the base rules. Each group of checks throws on failure, so later
 * groups run only if earlier ones passed. Within one content pass, every violation is gathered as
 * a suppressed exception under a single EAC60002.
 */
package com.lanmeren.ac.validation;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.MaximumLengthPolicy;
import com.lanmeren.ac.rule.MinimumLengthPolicy;
import com.lanmeren.ac.rule.PasswordPolicy;
import com.lanmeren.ac.rule.PasswordPolicyTypes;
import com.lanmeren.ac.rule.PowerUserRule;

import java.util.Deque;

public class PasswordRuleV2Validator extends PasswordRuleValidator {
    /**
     * Decides, per user, whether the admin length limits from the configuration apply.
     */
    private PowerUserRule powerUserRule;

    PasswordRuleV2Validator(AuthenticationConfigDto config) {
        super(config);

        powerUserRule = new PowerUserRule();
    }

    @Override
    public void validatePasswordRule(UserDto userDto, char[] secret, Deque<CredentialsDto> userSecretHistoryList) throws ACException {
        // A null requester makes any no-modification check use the plain period test. The empty
        // array adds no caller entries to the blacklist.
        validatePasswordRule(userDto, secret, userSecretHistoryList, null, new String[0]);
    }


    /**
     * Overloads the base content check for power users: the loop visits every configured policy
     * type but acts only on the two power-user length cases. Failures collect under one exception
     * thrown after the loop, so each failure is reported, not just the first.
     */
    protected void validatePasswordContentPolicy(UserDto userDto, char[] secret) throws ACException {
        ACException parentException = null;
        for (PasswordPolicyTypes policyType : policyTypes) {
            PasswordPolicy passwordPolicy = policyType.getPasswordPolicy();
            switch (policyType) {
            case MINIMUM_POWER_USER_LENGTH:
                // For users the rule rejects, this case does nothing. With SECRET_ADMIN_MIN_LENGTH
                // set to 12, a failure adds the message "at least 12 characters."
                if (powerUserRule.isValid(userDto)) {
                    int minLengthValue = config.getConfigSettings(ConfigSettings.SECRET_ADMIN_MIN_LENGTH);
                    MinimumLengthPolicy rule = new MinimumLengthPolicy(minLengthValue);
                    if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret), rule)) {
                        if (null == parentException) {
                            parentException = new ACException(ErrorCodes.EAC60002);
                        }
                        parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes(),
                                                      "at least " + minLengthValue + " characters."));
                    }
                }
                break;
            case MAXIMUM_POWER_USER_LENGTH:
                if (powerUserRule.isValid(userDto)) {
                    int maxLenghValue = config.getConfigSettings(ConfigSettings.SECRET_ADMIN_MAX_LENGTH);

                    MaximumLengthPolicy rule = new MaximumLengthPolicy(maxLenghValue);
                    if (!passwordPolicy.isValid(getNoneNullEmptyCharacterArray(secret), rule)) {
                        if (null == parentException) {
                            parentException = new ACException(ErrorCodes.EAC60002);
                        }
                        parentException.addSuppressed(new ACException(passwordPolicy.getDefinedErrorCodes(),
                                                      "no more than " + maxLenghValue + " characters."));
                    }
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


    @Override
    public void validatePasswordRule(UserDto userDto, char[] secret, Deque<CredentialsDto> userSecretHistoryList, TrinityPrincipal requesterPrincipal, String[] blackLists)
       throws ACException {

        // The general content rules throw before any user-specific rule runs, so the power-user
        // limits are checked only for secrets that already pass the general rules.
        validatePasswordContentPolicy(secret);

        if (null != userDto) {
            validatePasswordContentPolicy(userDto, secret);

            if (policyTypes.contains(PasswordPolicyTypes.NO_USERID)) {
                validatePasswordNoUseridPolicy(userDto, secret);
            }
        }

        // The blacklist check runs even without a user, and the base method accepts a null array.
        if (policyTypes.contains(PasswordPolicyTypes.BLACKLIST)) {
            validatePasswordBlacklistPolicy(secret, blackLists);
        }

        if (null != userDto) {
            if (null != userSecretHistoryList) {
                validateNoDuplicatePasswordPolicy(secret, userSecretHistoryList);
                if (policyTypes.contains(PasswordPolicyTypes.NO_MODIFICATION)) {
                    // With no requester, the period check always applies. With one, the base
                    // method may skip it depending on the requester's identity, roles and reset
                    // state.
                    if (null == requesterPrincipal) {
                        validateNoModificationPolicy(userDto, userSecretHistoryList);
                    } else {
                        validateNoModificationPolicyWithRequesterPrincipal(requesterPrincipal, userDto, userSecretHistoryList);
                    }
                }
            }
        }

    }

}
