/*
 * One entry of a reward pool: its key, its weight (at least 1) and the reward it runs when picked.
 */
package com.priretia.rewardslite.rewardpool;

import com.priretia.rewardslite.RewardPlan;

public record RandomRewardEntry(String id, int weight, RewardPlan plan) {
}
