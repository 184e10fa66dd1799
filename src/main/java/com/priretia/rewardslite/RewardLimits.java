/*
 * Validates raw cycle-length input, accepting only the exact values 7 or 14 and otherwise falling
 * back to 14.
 */
package com.priretia.rewardslite;

public final class RewardLimits {

    public static final int MIN_REWARD_CYCLE_DAYS = 7;
    public static final int MAX_REWARD_CYCLE_DAYS = 14;
    public static final int DEFAULT_REWARD_CYCLE_DAYS = 14;
    public static final int DAYS_PER_WEEK = 7;
    public static final int MAX_STREAK_DAY = 30;

    private RewardLimits() {
    }

    /**
     * Only the two endpoints pass; 10 lies between them yet returns false.
     */
    public static boolean isSupportedCycleLength(int value) {
        return value == MIN_REWARD_CYCLE_DAYS || value == MAX_REWARD_CYCLE_DAYS;
    }

    public static int resolveCycleLength(Object rawValue) {
        if (rawValue instanceof Number number) {
            double numericValue = number.doubleValue();
            int integerValue = number.intValue();
            // A fraction such as 7.5 truncates to 7, but 7.5 != 7, so it falls to the default; NaN
            // and infinities fail isFinite.
            if (Double.isFinite(numericValue) && numericValue == integerValue && isSupportedCycleLength(integerValue)) {
                return integerValue;
            }
        }

        return DEFAULT_REWARD_CYCLE_DAYS;
    }

    /**
     * Same test as resolveCycleLength without the fallback; null or non-Number input gives false.
     */
    public static boolean isSupportedCycleValue(Object rawValue) {
        if (rawValue instanceof Number number) {
            double numericValue = number.doubleValue();
            int integerValue = number.intValue();
            return Double.isFinite(numericValue) && numericValue == integerValue && isSupportedCycleLength(integerValue);
        }

        return false;
    }
}
