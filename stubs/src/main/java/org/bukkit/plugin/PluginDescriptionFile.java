/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * PluginDescriptionFile: the parsed plugin.yml (name, version, main class, authors, declared
 * commands and permissions).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /** Reads plugin.yml text; throws IllegalArgumentException when it is not usable. */
    public PluginDescriptionFile(InputStream stream) {
        // Any read or parse failure becomes an unchecked IllegalArgumentException here, where
        // Bukkit's constructor declares the checked InvalidDescriptionException.
        Object root;
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (Exception exception) {
            throw new IllegalArgumentException("plugin.yml could not be read: " + exception.getMessage(), exception);
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a mapping");
        }
        // The name is kept as written; Bukkit also rejects names with characters outside its
        // allowed set, which this stub does not check.
        name = requiredText(map, "name");
        version = requiredText(map, "version");
        // Bukkit refuses a main class inside the org.bukkit package; this stub accepts any value.
        main = requiredText(map, "main");

        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(String.valueOf(map.get("author")));
        }
        if (map.get("authors") instanceof List<?> list) {
            for (Object author : list) {
                authorList.add(String.valueOf(author));
            }
        } else if (map.get("authors") != null) {
            authorList.add(String.valueOf(map.get("authors")));
        }
        authors = List.copyOf(authorList);
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = List.of();
        this.commands = Map.of();
        this.permissions = Map.of();
    }

    private static String requiredText(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        }
        return String.valueOf(value);
    }

    /** A mapping of name -> (mapping of properties); a property-less entry gets an empty map. */
    private static Map<String, Map<String, Object>> sections(Object raw) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    for (Map.Entry<?, ?> property : values.entrySet()) {
                        properties.put(String.valueOf(property.getKey()), property.getValue());
                    }
                }
                result.put(String.valueOf(entry.getKey()), properties);
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return authors;
    }

    /** Declared commands: name -> properties (description, usage, aliases, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Declared permissions: node -> properties (description, default, ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        // Permissions stay raw property maps here, whereas Bukkit returns a list of Permission
        // objects.
        return permissions;
    }
}
