/*
 * Decides claim eligibility and streak state by mapping instants onto logical days that begin at a
 * configured reset time in a configured zone. evaluate compares now against the reset boundaries
 * one, two and three logical days after the last claim. isSameLogicalDay and
 * streakContinuationAnchor use the same day mapping. The fields are fixed at construction, so an
 * instance never changes.
 */
package com.priretia.rewardslite;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Objects;

/**
 * Calendar-day reward eligibility on a dedicated logical-day axis.
 *
 * <p>A logical day begins at a configured wall-clock reset time in a configured time zone. For a
 * given instant, the logical day is the most recent calendar date whose reset boundary is not
 * after that instant.</p>
 *
 * <p>A player is eligible once the reset boundary after the last claim's logical day has passed.
 * The streak stays valid until the following reset boundary plus the configured streak grace;
 * missing one further window yields {@link StreakContinuity#ONE_WINDOW_MISSED}, and anything later
 * yields {@link StreakContinuity#EXPIRED}.</p>
 */
public final class CalendarDayEligibilityPolicy implements ClaimEligibilityPolicy {

    private final ZoneId zoneId;
    private final LocalTime resetTime;
    private final long streakGraceMs;

    public CalendarDayEligibilityPolicy(ZoneId zoneId, LocalTime resetTime, long streakGraceMs) {
        this.zoneId = Objects.requireNonNull(zoneId, "zoneId");
        this.resetTime = Objects.requireNonNull(resetTime, "resetTime");
        // A negative grace is treated as zero.
        this.streakGraceMs = Math.max(0L, streakGraceMs);
    }

    @Override
    public ClaimTiming evaluate(long lastClaim, long now) {
        if (lastClaim <= 0L) {
            // No previous claim: immediately eligible with a valid streak.
            return new ClaimTiming(true, 0L, StreakContinuity.VALID);
        }
        if (lastClaim > now) {
            // A future-dated marker is not claimable until the reset after it; the wait is
            // computed without overflow.
            long eligibleAt = nextResetAfter(lastClaim);
            return new ClaimTiming(
                    false,
                    nonNegativeDifference(eligibleAt, now),
                    StreakContinuity.VALID);
        }

        LocalDate lastDay = logicalDay(lastClaim);
        // With reset 04:00, a claim at 02:00 on day D belongs to logical day D-1, so claiming
        // reopens at 04:00 on D and not a full day later.
        long eligibleAt = resetBoundary(lastDay.plusDays(1L));
        boolean claimable = now >= eligibleAt;

        // Continuing the example, the streak stays valid until 04:00 on D+1 plus the grace, and
        // counts as one window missed until 04:00 on D+2 plus the grace.
        long oneDayGraceEnd = addMillis(resetBoundary(lastDay.plusDays(2L)), streakGraceMs);
        StreakContinuity continuity;
        if (now <= oneDayGraceEnd) {
            continuity = StreakContinuity.VALID;
        } else {
            long twoDayGraceEnd = addMillis(resetBoundary(lastDay.plusDays(3L)), streakGraceMs);
            continuity = now <= twoDayGraceEnd
                    ? StreakContinuity.ONE_WINDOW_MISSED
                    : StreakContinuity.EXPIRED;
        }

        long remainingMs = claimable ? 0L : nonNegativeDifference(eligibleAt, now);
        return new ClaimTiming(claimable, remainingMs, continuity);
    }

    @Override
    public boolean isSameLogicalDay(long lastClaim, long now) {
        // Non-positive instants and a last claim after now are never treated as the same day.
        if (lastClaim <= 0L || now <= 0L || lastClaim > now) return false;
        return logicalDay(lastClaim).equals(logicalDay(now));
    }

    @Override
    public long streakContinuationAnchor(long now) {
        LocalDate logicalDay = logicalDay(now);
        // This is the start of the previous logical day: for now at 10:00 on D with reset 04:00,
        // it is 04:00 on D-1. It is clamped to zero for instants near the epoch.
        return Math.max(0L, resetBoundary(logicalDay.minusDays(1L)));
    }

    private LocalDate logicalDay(long epochMs) {
        LocalDate date = Instant.ofEpochMilli(epochMs).atZone(zoneId).toLocalDate();
        long todayReset = resetBoundary(date);
        // Before today's reset the instant still belongs to yesterday's logical day: 03:59 on D
        // maps to D-1, while 04:00 maps to D.
        return epochMs < todayReset ? date.minusDays(1L) : date;
    }

    private long nextResetAfter(long epochMs) {
        LocalDate logicalDay = logicalDay(epochMs);
        return resetBoundary(logicalDay.plusDays(1L));
    }

    private long resetBoundary(LocalDate date) {
        // A reset time inside a DST gap is shifted later by the length of the gap.
        return date.atTime(resetTime).atZone(zoneId).toInstant().toEpochMilli();
    }

    private static long nonNegativeDifference(long later, long earlier) {
        if (later <= earlier) return 0L;
        // Subtracting would overflow only when earlier is negative and later exceeds
        // Long.MAX_VALUE plus earlier.
        if (earlier < 0L && later > Long.MAX_VALUE + earlier) {
            // Exceeds Long.MAX_VALUE; a positive difference is the correct saturated value.
            return Long.MAX_VALUE;
        }
        return later - earlier;
    }

    private static long addMillis(long base, long amount) {
        if (amount <= 0L) return base;
        // Saturates at Long.MAX_VALUE instead of wrapping round to a negative instant.
        if (base > Long.MAX_VALUE - amount) return Long.MAX_VALUE;
        return base + amount;
    }
}
