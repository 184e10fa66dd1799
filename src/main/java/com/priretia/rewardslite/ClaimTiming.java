/*
 * Holds what a ClaimEligibilityPolicy decided for one player at one moment: whether a claim is
 * available, how long until it is, and how far the streak's claim windows have lapsed.
 */
package com.priretia.rewardslite;

public record ClaimTiming(boolean available, long millisUntilAvailable, StreakContinuity streakContinuity) {

    /**
     * Any missed window counts as expired here; only the streak-protection path tells
     * ONE_WINDOW_MISSED apart, through streakContinuity.
     */
    public boolean streakWindowExpired() {
        return streakContinuity != StreakContinuity.VALID;
    }
}
