/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * NamedPlugin: an installed plug-in that does nothing but exist (used for PlaceholderAPI).
 */
package stubserver;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class NamedPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final Logger logger;

    public NamedPlugin(StubServer server, String name, String version, String main) {
        this.description = new PluginDescriptionFile(name, version, main);
        this.logger = server.createLogger(name);
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
