/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Enchantment: common enchantments with their maximum levels and an exact-name lookup.
 */
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS(5),
    UNBREAKING(3),
    EFFICIENCY(5),
    FORTUNE(3),
    PROTECTION(4),
    LOOTING(3),
    POWER(5),
    LUCK_OF_THE_SEA(3);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** Exact constant name, or null when unknown. */
    public static Enchantment getByName(String name) {
        if (name == null) {
            return null;
        }
        for (Enchantment enchantment : values()) {
            if (enchantment.name().equals(name)) {
                return enchantment;
            }
        }
        return null;
    }
}
