/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Location: a world and x/y/z coordinates; add() shifts this location and returns it.
 */
package org.bukkit;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public String toString() {
        return (world == null ? "?" : world.getName()) + "(" + x + ", " + y + ", " + z + ")";
    }
}
