package com.lanmeren.ac.rule;

/**
 * A login rule over one configured value, such as a number of days or of attempts.
 */
public abstract class AuthenticateRule implements Rule {

    protected int configurationValue;

    protected AuthenticateRule(int configurationValue) {
        this.configurationValue = configurationValue;
    }

    public abstract boolean isValid(long value);

    /**
     * Rules over one value check the first; rules over several override this.
     */
    public boolean isValid(Long... values) {
        return null != values && values.length > 0 && null != values[0] && isValid(values[0].longValue());
    }

    @Override
    public RuleTypes getType() {
        return RuleTypes.AUTHENTICATION;
    }
}
