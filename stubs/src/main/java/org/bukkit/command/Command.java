/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Command: a command's usage text (the name is not kept).
 */
package org.bukkit.command;

public abstract class Command {
    private final String usage;

    protected Command(String name, String usage) {
        this.usage = usage == null ? "" : usage;
    }

    public String getUsage() {
        return usage;
    }
}
