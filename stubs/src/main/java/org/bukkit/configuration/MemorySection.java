/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml (see
 * file.YamlConfiguration). MemorySection: the in-memory tree behind every section. It keeps keys
 * in insertion order, resolves '.'-separated paths, falls back to the root's defaults, converts
 * set Maps and foreign sections into sections, and stores comment lines per key.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory section tree whose path separator is always '.', unlike Bukkit, which takes the
 * separator from the root's options.
 */
public class MemorySection implements ConfigurationSection {
    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inlineComments = List.of();
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Constructor for a root section; the subclass must be a Configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("A root section must be a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    // ---- paths ----

    /** The section holding the last key of path, or null when a parent is missing. */
    private MemorySection owner(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Entry entry = section.entries.get(key);
            if (entry != null && entry.value instanceof MemorySection child) {
                section = child;
            } else if (create) {
                section = (MemorySection) section.createSection(key);
            } else {
                return null;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private Entry entry(String path) {
        MemorySection section = owner(path, false);
        return section == null ? null : section.entries.get(lastKey(path));
    }

    private Object own(String path) {
        if (path.isEmpty()) {
            return this;
        }
        Entry entry = entry(path);
        return entry == null ? null : entry.value;
    }

    private Object fromDefaults(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null || path.isEmpty()) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    // ---- keys and values ----

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Only this section's own entries are collected, so getKeys and getValues never include
        // keys from the defaults; Bukkit adds the defaults' keys and values when the root's
        // copyDefaults option is on.
        collect(values, "", deep);
        return values;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection child) {
                child.collect(out, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? own(path) : get(path)) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fromDefaults(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        if (value == null) {
            MemorySection section = owner(path, false);
            if (section != null) {
                section.entries.remove(lastKey(path));
            }
            return;
        }
        MemorySection section = owner(path, true);
        String key = lastKey(path);
        if (value instanceof ConfigurationSection source) {
            value = source.getValues(false);
        }
        // A Map, or a section turned into its values at 427, becomes a new child section here;
        // Bukkit's set stores the given object as it is.
        if (value instanceof Map<?, ?> map) {
            MemorySection child = new MemorySection(section, key);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            value = child;
        }
        section.entries.computeIfAbsent(key, k -> new Entry()).value = value;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = owner(path, true);
        String key = lastKey(path);
        MemorySection child = new MemorySection(section, key);
        section.entries.computeIfAbsent(key, k -> new Entry()).value = child;
        return child;
    }

    // ---- typed getters ----

    private static String text(Object value) {
        // Sections, lists and maps give null, so getString on a list returns null or the default;
        // Bukkit's getString returns toString() of any non-null value.
        if (value == null || value instanceof ConfigurationSection || value instanceof List
                || value instanceof Map) {
            return null;
        }
        return value.toString();
    }

    @Override
    public String getString(String path) {
        return text(get(path));
    }

    public String getString(String path, String def) {
        String value = text(own(path));
        return value != null ? value : def;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return own(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                String value = text(element);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Number number) {
                    result.add(number.intValue());
                } else if (element instanceof String string) {
                    try {
                        result.add(Integer.valueOf(string.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped
                    }
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults is returned as it is; Bukkit instead creates a
        // section at this path in this configuration and returns that.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    // ---- comments ----

    @Override
    public List<String> getComments(String path) {
        Entry entry = entry(path);
        return entry == null ? List.of() : entry.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry entry = entry(path);
        return entry == null ? List.of() : entry.inlineComments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) {
            entry.comments = commentLines(comments);
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) {
            entry.inlineComments = commentLines(comments);
        }
    }

    /** An unmodifiable copy with one entry per line; null entries become "". */
    public static List<String> commentLines(List<String> lines) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                for (String part : (line == null ? "" : line).split("\r?\n", -1)) {
                    result.add(part);
                }
            }
        }
        return List.copyOf(result);
    }
}
