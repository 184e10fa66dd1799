/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml (see
 * YamlConfiguration). FileConfiguration: a root section with defaults and options that is read
 * from and written to UTF-8 text; the text format is left to the subclass.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    public abstract FileConfigurationOptions options();

    public abstract String saveToString();

    /** Replaces the whole content; throws when the text is not a valid document. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    /** Reads the file as UTF-8 (malformed bytes are replaced); an empty file gives no keys. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Reads the reader to its end and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        loadFromString(text.toString());
    }
}
