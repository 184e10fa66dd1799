/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml.
 * ConfigurationSection: a tree of values reached by '.'-separated paths relative to this section,
 * plus the comment lines kept for each key. MemorySection is the implementation.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** A copy of the keys in insertion order; deep keys include the paths of sections. */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    /** True when a value exists here or in the root's defaults. */
    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    boolean isConfigurationSection(String path);

    boolean isList(String path);

    /** The value here, otherwise the root's default, otherwise null. */
    Object get(String path);

    /** The value here, otherwise def; defaults are not consulted. */
    Object get(String path, Object def);

    /** Creates missing parent sections; null removes the key; a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path, List<?> def);

    /** Never null; scalar elements become strings, other elements are skipped. */
    List<String> getStringList(String path);

    /** Null when the path is absent or not a section. */
    ConfigurationSection getConfigurationSection(String path);

    /** Lines above the key without "# "; "" is a blank line, " " a bare "#". Never null. */
    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    /** Ignored when the path has no value here. */
    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
