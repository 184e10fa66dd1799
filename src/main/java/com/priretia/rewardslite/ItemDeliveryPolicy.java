/*
 * Names what happens to item rewards that do not fit in a player's inventory. parse and
 * isRecognized normalize config text as RewardDeliveryPolicy does: trimmed, upper-cased, hyphens
 * turned into underscores.
 */
package com.priretia.rewardslite;

import java.util.Locale;

public enum ItemDeliveryPolicy {

    /** Leftovers are dropped at the player's feet; the delivery counts as a success. */
    DROP,

    /** Nothing is added unless everything fits. */
    FAIL,

    /** Leftovers are not delivered, and the delivery is reported partial or failed. */
    DISCARD;

    /** Policy used when none is configured or the value is unrecognized. */
    public static final ItemDeliveryPolicy DEFAULT = DROP;

    /** Non-String values and blank strings fall back to DEFAULT. */
    public static ItemDeliveryPolicy parse(Object raw) {
        ItemDeliveryPolicy policy = lookup(raw);
        return policy == null ? DEFAULT : policy;
    }

    /** Returns whether the supplied value names a supported policy. */
    public static boolean isRecognized(Object raw) {
        return lookup(raw) != null;
    }

    private static ItemDeliveryPolicy lookup(Object raw) {
        if (!(raw instanceof String value) || value.isBlank()) {
            return null;
        }

        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
