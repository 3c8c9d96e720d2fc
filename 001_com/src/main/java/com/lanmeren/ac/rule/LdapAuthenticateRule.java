package com.lanmeren.ac.rule;

import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.UserDto;

/**
 * A user is authenticated by LDAP when LDAP authentication is configured and the user is not
 * marked as a local account.
 */
public class LdapAuthenticateRule implements Rule {

    public boolean isValid(AuthenticationConfigDto config, UserDto user, AuthenticatorModes modes) {
        return null != config && null != user && config.isLdapAuthentication()
                && !"1".equals(user.getLocalaccount());
    }

    @Override
    public RuleTypes getType() {
        return RuleTypes.AUTHENTICATION;
    }
}
