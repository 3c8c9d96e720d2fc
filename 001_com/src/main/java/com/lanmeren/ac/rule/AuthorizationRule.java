/*
 * Decides whether a user is an administrator: either PowerUserRule accepts the user, or any of the
 * user's roles has a trimmed uid equal to "Role1". The config argument is not read by this code.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.RoleDto;
import com.lanmeren.ac.dto.UserDto;

/**
 * Administrators are the power user and the members of the administrator role.
 */
public class AuthorizationRule implements Rule {

    static final String ADMINISTRATOR_ROLE = "Role1";

    private final PowerUserRule powerUserRule = new PowerUserRule();

    public boolean isAdministratorRole(AuthenticationConfigDto config, UserDto user) {
        // The power user check runs before the null test, so it receives the user exactly as
        // passed.
        if (powerUserRule.isValid(user)) {
            return true;
        }
        if (null == user) {
            return false;
        }
        for (RoleDto role : user.getRoles()) {
            // Trimming makes a padded uid such as "Role1 " count.
            if (ADMINISTRATOR_ROLE.equals(role.getRoleuid().trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RuleTypes getType() {
        return RuleTypes.GENERAL;
    }
}
