/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml.
 * Configuration: a root section that can have a defaults configuration. Getters without an
 * explicit default, and contains(path), fall back to the defaults when a value is missing.
 */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
}
