/*
 * Multipliers at or below one, NaN or infinite leave the amount unchanged apart from re-applying
 * its own scale.
 */
package com.priretia.rewardslite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Scales a base amount by a multiplier above one, keeping the base amount's scale.
 */
public final class RewardAmountScaler {
    private RewardAmountScaler() {
    }

    public static BigDecimal scale(BigDecimal base, double multiplier, RoundingMode roundingMode) {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(roundingMode, "roundingMode");
        BigDecimal scaled = base;
        if (Double.isFinite(multiplier) && multiplier > 1D) {
            scaled = base.multiply(BigDecimal.valueOf(multiplier));
        }

        // The result keeps the base's scale, e.g. 2.50 × 1.5 = 3.750 becomes 3.75, and under
        // HALF_UP 5 × 1.3 = 6.5 becomes 7.
        return scaled.setScale(base.scale(), roundingMode);
    }
}
