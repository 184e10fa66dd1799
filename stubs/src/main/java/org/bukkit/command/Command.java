/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Command: a named command with its usage text.
 */
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage == null ? "" : usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
