package com.lanmeren.ac.rule;

import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

/**
 * Unlocks the User if the last invalid credentials time is longer than
 * configuration value.
 * <p>
 * The {@linkplain UnlockInvalidCredentialsRule#isValid(long) isValid} method is
 * not applicable for this class since it requires 3 parameters:
 * <ul>
 * <li>last update timestamp in millis
 * <li>current time in millis
 * <li>current invalid count
 * </ul>
 */
public class UnlockInvalidCredentialsRule extends AuthenticateRule {

    /**
     * Any value other than LINEAR, EXPONENTIAL or FIBONACCI falls to the default branch of
     * getBackoffMilli and behaves as CONSTANT.
     */
    static final int BACKOFF_STRATEGY_CONSTANT = 0;
    static final int BACKOFF_STRATEGY_LINEAR = 1;
    static final int BACKOFF_STRATEGY_EXPONENTIAL = 2;
    static final int BACKOFF_STRATEGY_FIBONACCI = 3;

    private int maxInvalidCount;
    private int backoffStrategy;
    private int fuzzSeconds;

    /**
     * 
     * @param unlockMinutes    minimum minutes for an unlock, 0 is no delay/lock
     * @param maxInvalidCount  maximum invalid credentials count
     * @param backoffStrategy  backoff strategy, one of the BACKOFF_STRATEGY_* constants
     * @param fuzzSeconds      randomly added seconds to smooth the potential avalanche in backoff schemes
     */
    public UnlockInvalidCredentialsRule(int unlockMinutes,int maxInvalidCount,int backoffStrategy,int fuzzSeconds) {
        super(unlockMinutes);
        this.maxInvalidCount = maxInvalidCount;
        this.backoffStrategy = backoffStrategy;
        this.fuzzSeconds = fuzzSeconds;
    }

    @Override
    public boolean isValid(long time) {
        // This rule needs three values, so the single-value form never unlocks.
        return false;
    }

    /**
     * 
     * @param t[0] last update timestamp in millis
     * @param t[1] current time in millis
     * @param t[2] current invalid count
     */
    @Override
    public boolean isValid(Long... t) {
        // A null array or fewer than three values leaves the user locked.
        if (null == t || t.length < 3) {
            return false;
        }
        long lastUpdateTs = t[0];
        long currentAccessInMillis = t[1];
        long invalidCount = t[2];
        try {
            // The multiplier is the number of failures over the limit, at least 1. For example,
            // max 3 with count 5 gives 2, and count 2 still gives 1.
            long backoff = getBackoffMilli(Math.max(1, Math.subtractExact(invalidCount, maxInvalidCount)))
                    + getFuzzMilli();
            // Unlocked once lastUpdate + backoff <= now. Fuzz is drawn fresh on every call, so
            // repeated checks near the boundary can differ.
            return Math.subtractExact(currentAccessInMillis, backoff) >= lastUpdateTs;
        } catch (ArithmeticException ex) {
            // Overflow in any step keeps the user locked instead of wrapping to a negative
            // backoff.
            return false;
        }
    }

    /**
     * Returns backoff in milli using the configured {@linkplain
     * UnlockInvalidCredentialsRule#backoffStrategy} and multiplier.
     * 
     * @param multiplier an integer to multiply with the configured
     *                   configurationValue/minutes, only used when
     *                   backoffStrategy is not BACKOFF_STRATEGY_CONSTANT
     * @return backoff in millis
     */
    private long getBackoffMilli(long multiplier) {
        switch (backoffStrategy) {
            // The multiplier is capped at 1440. For example, 5 configured minutes with multiplier
            // 3 gives 15 minutes, or 900000 ms.
            case BACKOFF_STRATEGY_LINEAR:// max 1440 minutes
                return Math.multiplyExact(Math.multiplyExact(60000L, configurationValue),
                        Math.min(1440, multiplier));
            // The exponent is at least 1, so the factor runs from 2 to 2048. Multiplier 1 already
            // doubles the base.
            case BACKOFF_STRATEGY_EXPONENTIAL:// max 2^11
                return Math.multiplyExact(Math.multiplyExact(60000L, configurationValue),
                        Double.valueOf(Math.pow(2d, Math.min(11, multiplier))).longValue());
            // getFibonacci returns 1 for multipliers 1 and 2, then 2, 3, 5, up to 1597 at 17 and
            // above.
            case BACKOFF_STRATEGY_FIBONACCI:// max 17
                return Math.multiplyExact(Math.multiplyExact(60000L, configurationValue),
                        getFibonacci(multiplier));
            // The base minutes are used regardless of the invalid count.
            default:
                return Math.multiplyExact(60000L, configurationValue);
        }
    }

    private long getFuzzMilli() {
        // Zero or negative seconds disables fuzz.
        if (fuzzSeconds < 1) {
            return 0;
        } else {
            // The range is 1 to fuzzSeconds*1000-1 ms, so fuzzSeconds 1 adds 1 to 999 ms.
            return ThreadLocalRandom.current().nextLong(1,Math.multiplyExact(1000L, fuzzSeconds));
        }
    }

    /**
     * This takes the last pair of a stream of n pairs and returns its first element, which is the
     * n-th Fibonacci number with F(1)=F(2)=1. n is clamped to 2..17.
     */
    private long getFibonacci(long multiplier) {
        return Stream.iterate(new long[]{1, 1}, f -> new long[]{f[1], f[0] + f[1]})
                .limit(Math.max(2,Math.min(17, multiplier))).reduce((first, second) -> second).map(f -> f[0])
                .orElse(1l);
    }

}
