/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * JavaPlugin: base class of the plug-in. The stand-in loader creates it with the no-arg
 * constructor and hands it its data folder, description and logger (init) before onEnable.
 * Offers the data folder, bundled resources, config.yml handling and plugin.yml commands.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private PluginDescriptionFile description;
    private Logger logger;

    public JavaPlugin() {
    }

    /** Called once by the stand-in loader, before onEnable. */
    public final void init(File dataFolder, PluginDescriptionFile description, Logger logger) {
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The command declared in this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = Bukkit.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A bundled resource from the plug-in's own class loader, or null when absent. */
    public InputStream getResource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }
        ClassLoader loader = getClass().getClassLoader();
        return loader == null ? null : loader.getResourceAsStream(path.replace('\\', '/'));
    }

    /**
     * Copies a bundled resource into the data folder under the same path. An existing file is
     * kept unless replace is true. Throws IllegalArgumentException when the resource is missing.
     */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String normalized = path.replace('\\', '/');
        File target = new File(dataFolder, normalized);
        try (InputStream in = getResource(normalized)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + normalized
                        + "' cannot be found");
            }
            if (target.exists() && !replace) {
                return;
            }
            File parent = target.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": "
                    + exception.getMessage());
        }
    }

    /** Writes the bundled config.yml into the data folder unless one is already there. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Re-reads config.yml from the data folder, logging when it is bad; the result is not kept. */
    public void reloadConfig() {
        try {
            YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        } catch (RuntimeException exception) {
            logger.severe("Cannot load config.yml: " + exception.getMessage());
        }
    }
}
