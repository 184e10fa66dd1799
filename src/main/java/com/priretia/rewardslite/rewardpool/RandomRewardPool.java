/*
 * One named reward pool: its weighted entries and the sum of their weights, stored as given by
 * the validator that built it.
 */
package com.priretia.rewardslite.rewardpool;

import java.util.List;

public record RandomRewardPool(String name, List<RandomRewardEntry> entries, long totalWeight) {
    public RandomRewardPool {
        entries = List.copyOf(entries);
    }
}
