/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Material: the item and block types the plug-in and its bundled configs use, with the few
 * lookups the plug-in calls (exact-name and lenient name matching, stack size, item/air checks).
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    BARRIER,
    CLOCK,
    BLACK_STAINED_GLASS_PANE,
    CHEST,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    IRON_INGOT,
    BREAD,
    COOKED_BEEF,
    EXPERIENCE_BOTTLE,
    GOLDEN_APPLE,
    ENCHANTED_GOLDEN_APPLE,
    DIAMOND_SWORD,
    DIAMOND_PICKAXE,
    NETHER_STAR,
    STONE,
    ENDER_PEARL,
    WATER;

    /** True for everything that can exist as an item; WATER is only a block. */
    public boolean isItem() {
        return this != WATER;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Tools and swords stack to 1, ender pearls to 16, everything else to 64. */
    public int getMaxStackSize() {
        switch (this) {
            case DIAMOND_SWORD:
            case DIAMOND_PICKAXE:
                return 1;
            case ENDER_PEARL:
                return 16;
            default:
                return 64;
        }
    }

    /** Exact constant name, or null when there is no such material. */
    public static Material getMaterial(String name) {
        if (name == null) {
            return null;
        }
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    /**
     * Lenient lookup: trims, ignores case, accepts a "minecraft:" prefix and turns spaces into
     * underscores. Null when nothing matches.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replace(' ', '_');
        return getMaterial(key);
    }
}
