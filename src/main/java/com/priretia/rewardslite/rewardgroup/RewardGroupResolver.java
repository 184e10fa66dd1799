/*
 * Indexes reward groups by day number and, for a given player, filters a day's groups down to
 * those that are public or pass the permission check, keeping the configured order. The map and
 * its lists are copied once at construction and never change afterwards, so the group count and
 * the day lookups stay consistent with each other.
 */
package com.priretia.rewardslite.rewardgroup;

import com.priretia.rewardslite.PermissionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.entity.Player;

public final class RewardGroupResolver {

    private final Map<Integer, List<RewardGroup>> groupsByDay;
    private final int groupCount;

    public RewardGroupResolver(Map<Integer, List<RewardGroup>> groupsByDay) {
        Objects.requireNonNull(groupsByDay, "groupsByDay");

        Map<Integer, List<RewardGroup>> nonEmptyGroupsByDay = new LinkedHashMap<>();
        int count = 0;

        for (Map.Entry<Integer, List<RewardGroup>> entry : groupsByDay.entrySet()) {
            // List.copyOf detaches the stored list from the caller's list. Days whose list is
            // empty are dropped entirely, so every stored list holds at least one group and
            // groupCount counts only stored groups.
            List<RewardGroup> groups = List.copyOf(entry.getValue());

            if (!groups.isEmpty()) {
                nonEmptyGroupsByDay.put(entry.getKey(), groups);
                count += groups.size();
            }
        }

        this.groupsByDay = Map.copyOf(nonEmptyGroupsByDay);
        this.groupCount = count;
    }

    public List<RewardGroup> resolve(Player player, int day) {
        Objects.requireNonNull(player, "player");

        List<RewardGroup> configured = groupsByDay.get(day);

        if (configured == null || configured.isEmpty()) {
            return List.of();
        }

        List<RewardGroup> resolved = new ArrayList<>();

        for (RewardGroup group : configured) {
            // Public groups skip the permission call altogether.
            if (group.isPublic() || PermissionUtils.hasCompatiblePermission(player, group.permission())) {
                resolved.add(group);
            }
        }

        return List.copyOf(resolved);
    }

    public List<RewardGroup> getConfiguredGroups(int day) {
        List<RewardGroup> configured = groupsByDay.get(day);
        return configured == null ? List.of() : configured;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getConfiguredDayCount() {
        return groupsByDay.size();
    }

    public boolean hasGroupsForDay(int day) {
        List<RewardGroup> groups = groupsByDay.get(day);
        // Empty lists are never stored, so this is true exactly when the day has an entry.
        return groups != null && !groups.isEmpty();
    }
}
