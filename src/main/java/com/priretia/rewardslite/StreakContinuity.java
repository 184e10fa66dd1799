/*
 * Classifies how many claim windows separate a player from their streak.
 */
package com.priretia.rewardslite;

public enum StreakContinuity {
    /** The streak is intact. */
    VALID,
    /** Exactly one claim window was missed. */
    ONE_WINDOW_MISSED,
    /** More than one claim window was missed. */
    EXPIRED
}
