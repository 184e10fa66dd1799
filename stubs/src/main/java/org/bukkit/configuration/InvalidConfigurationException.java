/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml.
 * InvalidConfigurationException: thrown when a text is not valid YAML or its top level is not a
 * mapping.
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
