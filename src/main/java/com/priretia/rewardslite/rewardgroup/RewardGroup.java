/*
 * Holds one named reward group for a day: a display name, an optional permission, an optional
 * message and a non-empty reward plan. The compact constructor validates and trims these once, so
 * the accessors below can rely on the stored values.
 */
package com.priretia.rewardslite.rewardgroup;

import com.priretia.rewardslite.RewardPlan;

import java.util.List;
import java.util.Objects;

public record RewardGroup(
        String name,
        String displayName,
        String permission,
        String message,
        RewardPlan plan
) {
    public RewardGroup {
        name = Objects.requireNonNull(name, "name").trim();
        displayName = Objects.requireNonNull(displayName, "displayName").trim();
        plan = Objects.requireNonNull(plan, "plan");

        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }

        if (displayName.isBlank()) {
            throw new IllegalArgumentException("displayName must not be blank");
        }

        // A null permission marks the group as public; a whitespace-only value is rejected rather
        // than quietly becoming public.
        if (permission != null) {
            permission = permission.trim();

            if (permission.isEmpty()) {
                throw new IllegalArgumentException("permission must be null or non-blank");
            }
        }

        // The message has three states: null uses the default, a value that is empty after
        // trimming (for example "   ") turns the notification off, and anything else is custom
        // text.
        if (message != null) {
            message = message.trim();
        }

        if (plan.isEmpty()) {
            throw new IllegalArgumentException("Reward Group plan must not be empty");
        }
    }

    public RewardGroup(
            String name,
            String displayName,
            String permission,
            String message,
            List<String> commands
    ) {
        this(name, displayName, permission, message, RewardPlan.commandsOnly(commands));
    }

    public List<String> commands() {
        return plan.commands();
    }

    public boolean isPublic() {
        return permission == null;
    }

    public boolean usesDefaultMessage() {
        return message == null;
    }

    public boolean isNotificationDisabled() {
        return message != null && message.isEmpty();
    }
}
