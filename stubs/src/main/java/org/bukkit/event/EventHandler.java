/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * EventHandler: marks a listener method taking one event parameter; found by reflection.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
