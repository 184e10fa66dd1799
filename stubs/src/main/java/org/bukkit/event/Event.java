/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Event: base class of everything the stand-in server fires at registered listeners.
 */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
