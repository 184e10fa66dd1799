/*
 * Stand-in for PlaceholderAPI, for running and testing the plug-in without a real server.
 * PlaceholderAPI: fills %identifier_params% placeholders through the registered expansions.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import stubserver.PlaceholderRegistry;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /**
     * Replaces every %identifier_params% whose identifier has a registered expansion that
     * answers non-null; other placeholders are left as they are.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion =
                    PlaceholderRegistry.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String answer = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            String replacement = answer == null ? matcher.group() : answer;
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
