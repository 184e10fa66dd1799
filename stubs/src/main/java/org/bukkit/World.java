/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * World: particle spawning and item dropping, the two world actions the plug-in performs.
 */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    void dropItem(Location location, ItemStack item);
}
