/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Particle: a few particle types; getDataType() is Void.class for those that need no extra data.
 */
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER(Void.class),
    TOTEM_OF_UNDYING(Void.class),
    FIREWORK(Void.class),
    ENCHANT(Void.class),
    DUST(DustOptions.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** Void.class when the particle can be spawned without data. */
    public Class<?> getDataType() {
        return dataType;
    }

    /** Data type of DUST; only its name is used (a particle that needs data is refused). */
    public static class DustOptions {
    }
}
