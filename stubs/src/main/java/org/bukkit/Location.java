/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Location: x/y/z coordinates (the world is not kept); add() shifts this location and returns it.
 */
package org.bukkit;

public class Location {
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }
}
