package com.lanmeren.ac.rule;

import com.lanmeren.ac.dto.UserDto;

/**
 * The root user (type "R") is the power user.
 */
public class PowerUserRule implements Rule {

    public boolean isValid(UserDto user) {
        return null != user && "R".equals(user.getType());
    }

    @Override
    public RuleTypes getType() {
        return RuleTypes.GENERAL;
    }
}
