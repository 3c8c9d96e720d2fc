package com.lanmeren.ac.rule;

import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.UserDto;

/**
 * Defines rule for user status
 * <p>
 *  If <code>UserDto.type</code> is <code>"R"</code> -> valid
 *  if the user is not locked -> valid
 *  otherwise user is locked -> invalid
 *
 */
public class UserStatusRule implements Rule {

    /**
     * See {@linkplain UserStatusRule}
     * @param user
     * @param details
     * @return
     */
    public boolean isValid(UserDto user,AccessDetailsDto details) {
        // Type "R" bypasses the lock check. A null user falls through to the lock check.
        if (null != user && "R".equals(user.getType())) {
            return true;//type "R", status validity is not used
        }
        // Null details count as not locked, so the user is valid.
        if (null != details && details.isLocked()) {
            return false;//not type "R" && locked
        }
        return true;
    }

    @Override
    public RuleTypes getType() {
        return RuleTypes.GENERAL;
    }

}
