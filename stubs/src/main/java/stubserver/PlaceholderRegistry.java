/*
 * Stand-in for PlaceholderAPI, for running and testing the plug-in without a real server.
 * PlaceholderRegistry: the registered expansions by lower-cased identifier; cleared whenever
 * a stand-in server starts.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class PlaceholderRegistry {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();

    private PlaceholderRegistry() {
    }

    public static synchronized boolean register(PlaceholderExpansion expansion) {
        String key = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (EXPANSIONS.containsKey(key)) {
            return false;
        }
        EXPANSIONS.put(key, expansion);
        return true;
    }

    public static synchronized boolean unregister(PlaceholderExpansion expansion) {
        String key = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (EXPANSIONS.get(key) != expansion) {
            return false;
        }
        EXPANSIONS.remove(key);
        return true;
    }

    public static synchronized PlaceholderExpansion get(String identifier) {
        return identifier == null ? null : EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    public static synchronized void clear() {
        EXPANSIONS.clear();
    }
}
