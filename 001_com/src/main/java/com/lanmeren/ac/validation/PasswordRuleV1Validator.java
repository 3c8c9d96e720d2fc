/*
 * Runs the first-generation password checks: the base class's content rules first, then, only when
 * a user is given, the no-userid rule if configured and the history duplicate check if a history
 * is supplied. The five-argument form ignores the requester and blacklist and delegates to the
 * three-argument form.
 */
package com.lanmeren.ac.validation;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.PasswordPolicyTypes;

import java.util.Deque;

public class PasswordRuleV1Validator extends PasswordRuleValidator {

    PasswordRuleV1Validator(AuthenticationConfigDto config) {
        super(config);
    }

    @Override
    public void validatePasswordRule(UserDto userDto, char[] secret, Deque<CredentialsDto> userSecretHistoryList) throws ACException {

        validatePasswordContentPolicy(secret);

        if (null != userDto) {
            if (policyTypes.contains(PasswordPolicyTypes.NO_USERID)) {
                validatePasswordNoUseridPolicy(userDto, secret);
            }

            if (null != userSecretHistoryList) {
                validateNoDuplicatePasswordPolicy(secret, userSecretHistoryList);
            }
        }
    }


    @Override
    public void validatePasswordRule(UserDto userDto, char[] secret, Deque<CredentialsDto> userSecretHistoryList, TrinityPrincipal requesterPrincipal, String[] blackLists)
       throws ACException {
        validatePasswordRule(userDto, secret, userSecretHistoryList);
    }
}
