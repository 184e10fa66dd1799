/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Particle: a few particle types; getDataType() is Void.class for those that need no extra data.
 */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public enum Particle {
    HAPPY_VILLAGER(Void.class),
    TOTEM_OF_UNDYING(Void.class),
    FIREWORK(Void.class),
    HEART(Void.class),
    END_ROD(Void.class),
    ENCHANT(Void.class),
    DUST(DustOptions.class),
    ITEM(ItemStack.class),
    BLOCK(Material.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** Void.class when the particle can be spawned without data. */
    public Class<?> getDataType() {
        return dataType;
    }

    /** Data type of DUST: an RGB colour and a size. */
    public static class DustOptions {
        private final int rgb;
        private final float size;

        public DustOptions(int rgb, float size) {
            this.rgb = rgb;
            this.size = size;
        }

        public int getRgb() {
            return rgb;
        }

        public float getSize() {
            return size;
        }
    }
}
