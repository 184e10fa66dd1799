/*
 * Defines what a claim-timing model must answer, given a last claim time and a current time.
 */
package com.priretia.rewardslite;

/**
 * Eligibility policy for daily claims, evaluated from the last claim time and the current epoch
 * time.
 */
public interface ClaimEligibilityPolicy {

    /**
     * In the calendar-day policy the result carries claimability, the wait remaining and the
     * streak state.
     */
    ClaimTiming evaluate(long lastClaim, long now);

    /** Whether both instants fall in the same logical day of this policy. */
    boolean isSameLogicalDay(long lastClaim, long now);

    /**
     * Returns the anchor instant used for streak continuation of a claim at {@code now}.
     */
    long streakContinuationAnchor(long now);
}
