/*
 * Holds one claim's base and group command results separately, plus an immutable list of the
 * groups that ran; combinedResult sums the two results.
 */
package com.priretia.rewardslite;

import com.priretia.rewardslite.rewardgroup.RewardGroup;

import java.util.List;
import java.util.Objects;

/**
 * Delivery result for one claim, keeping the base and group results separate.
 */
public record DayRewardExecutionResult(
        CommandExecutionResult baseResult,
        CommandExecutionResult groupResult,
        List<RewardGroup> executedGroups) {

    public DayRewardExecutionResult {
        Objects.requireNonNull(baseResult, "baseResult");
        Objects.requireNonNull(groupResult, "groupResult");
        // List.copyOf makes an unmodifiable copy and throws if any element is null.
        executedGroups = List.copyOf(Objects.requireNonNull(executedGroups, "executedGroups"));
    }

    public CommandExecutionResult combinedResult() {
        return baseResult.merge(groupResult);
    }
}
