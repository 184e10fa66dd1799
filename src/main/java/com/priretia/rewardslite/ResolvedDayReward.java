/*
 * Holds the outcome of resolving one reward day: the base plan, the reward groups that apply, and
 * whether any groups were configured at all. The compact constructor rejects a null plan or null
 * group list and keeps an unmodifiable copy of the list, so later changes to the caller's list
 * don't show through.
 */
package com.priretia.rewardslite;

import com.priretia.rewardslite.rewardgroup.RewardGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record ResolvedDayReward(int day,
                                RewardPlan basePlan,
                                List<RewardGroup> applicableGroups,
                                boolean hasConfiguredGroups) {

    public ResolvedDayReward {
        basePlan = Objects.requireNonNull(basePlan, "basePlan");
        applicableGroups = Collections.unmodifiableList(
                new ArrayList<>(Objects.requireNonNull(applicableGroups, "applicableGroups")));
    }

    /**
     * Wraps a plain command list as a command-only plan via RewardPlan.commandsOnly.
     */
    public ResolvedDayReward(int day,
                             List<String> baseCommands,
                             List<RewardGroup> applicableGroups,
                             boolean hasConfiguredGroups) {
        this(day, RewardPlan.commandsOnly(baseCommands), applicableGroups, hasConfiguredGroups);
    }

    public List<String> baseCommands() {
        return basePlan.commands();
    }

    /**
     * True when the base plan or any applicable group has at least one non-blank command or any
     * item; commands that are null or blank count as nothing.
     */
    public boolean hasPotentialReward() {
        return basePlan.commands().stream().anyMatch(ResolvedDayReward::isUsableCommand)
                || !basePlan.items().isEmpty()
                || applicableGroups.stream().anyMatch(group ->
                group.plan().commands().stream().anyMatch(ResolvedDayReward::isUsableCommand)
                        || !group.plan().items().isEmpty()
        );
    }

    /**
     * Marks days where groups were configured but none applied and the base plan reports itself
     * empty.
     */
    public boolean isGroupOnlyWithNothingToDeliver() {
        return hasConfiguredGroups && basePlan.isEmpty() && applicableGroups.isEmpty();
    }

    private static boolean isUsableCommand(String command) {
        return command != null && !command.isBlank();
    }
}
