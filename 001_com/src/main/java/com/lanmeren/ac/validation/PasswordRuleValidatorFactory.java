package com.lanmeren.ac.validation;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dto.AuthenticationConfigDto;

public final class PasswordRuleValidatorFactory {

    /**
     * The validator type is fixed per config at creation. The split at version 2 must match
     * validateNoDuplicatePasswordPolicy, which reads the same setting.
     */
    public static PasswordRuleValidator createValidator(AuthenticationConfigDto config) {

        int version = config.getConfigSettings(ConfigSettings.AUTHC_VERSION);

        // an authentication version below 2 uses the V1 rules, otherwise the V2 rules.
        if (version < 2) {
            return new PasswordRuleV1Validator(config);
        } else {
            return new PasswordRuleV2Validator(config);
        }
    }
}
