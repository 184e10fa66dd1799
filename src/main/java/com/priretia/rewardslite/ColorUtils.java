/*
 * Turns configured text into colored chat strings and looks up language-specific messages. color
 * expands &#RRGGBB sequences into Bungee hex colors, then converts the remaining legacy & codes.
 * translate swaps in the {prefix} placeholder before coloring. getMsg, getMsgList and getLocalized
 * read a path under the plugin's default language and fall back to the "en" section. On missing
 * input they return an empty string or empty list, never null.
 */
package com.priretia.rewardslite;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Centralized color and display utilities for the plugin. Handles both legacy
 * (&) and hex (&#RRGGBB) color sequences.
 */
public final class ColorUtils {

    /**
     * Matches a literal "&#" followed by exactly six hex digits; anything shorter is left for the
     * legacy pass.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#[a-fA-F0-9]{6}");

    private ColorUtils() {}

    /**
     * Colorize a string that may contain legacy & codes or &#RRGGBB hex codes.
     * Hex codes are converted using Bungee ChatColor, then the entire string is
     * passed to translateAlternateColorCodes for the legacy codes.
     */
    public static String color(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        Matcher matcher = HEX_PATTERN.matcher(input);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group();          // e.g. &#FF0000
            // Keeps the leading '#' so ChatColor.of receives "#FF0000".
            String hexValue = hex.substring(1);    // remove '&'
            String replacement;
            try {
                replacement = ChatColor.of(hexValue).toString();
            } catch (Exception e) {
                // If conversion fails, the whole sequence is dropped rather than left as visible
                // text.
                replacement = "";
            }
            // quoteReplacement stops '$' or '\' in the color string from being read as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        // Runs after hex expansion, so "&#FF0000Hi &lX" becomes a hex red followed by a bold code.
        return ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    /**
     * Replace {prefix} placeholder and colorize. Null-safe; a missing prefix
     * removes the placeholder.
     */
    public static String translate(String input, String prefix) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        // A null or empty prefix still removes the placeholder, so "{prefix}" never reaches the
        // player.
        if (prefix != null && !prefix.isEmpty()) {
            input = input.replace("{prefix}", prefix);
        } else {
            input = input.replace("{prefix}", "");
        }
        return color(input);
    }

    public static String getMsg(RewardsLite plugin, String path) {
        if (plugin == null || path == null || path.isBlank()) {
            return "";
        }
        FileConfiguration messages = plugin.getMessages();
        if (messages == null) {
            // Fixed text is used because no message file is available to supply one.
            return color("&c[DailyRewards] Message system not loaded.");
        }
        String lang = plugin.getDefaultLanguage();
        if (lang == null || lang.isBlank()) {
            lang = "en";
        }
        // With lang "de", this tries "de.path", then "en.path", then a visible "Message missing"
        // notice that names the path.
        String msg = messages.getString(lang + "." + path);
        if (msg == null) {
            msg = messages.getString("en." + path);
        }
        if (msg == null) {
            msg = "&cMessage missing: " + path;
        }
        String prefix = messages.getString(lang + ".prefix");
        if (prefix == null) {
            prefix = messages.getString("en.prefix", "&6DailyRewards &8\u00bb &r");
        }
        // The prefix is colored before substitution, then the whole string is colored again. Codes
        // that are already converted contain no '&', so the second pass leaves them alone.
        return translate(msg, color(prefix));
    }

    public static List<String> getMsgList(RewardsLite plugin, String path) {
        if (plugin == null || path == null || path.isBlank()) {
            return List.of();
        }
        FileConfiguration messages = plugin.getMessages();
        if (messages == null) {
            return List.of();
        }
        String lang = plugin.getDefaultLanguage();
        if (lang == null || lang.isBlank()) {
            lang = "en";
        }
        List<String> msgList = messages.getStringList(lang + "." + path);
        // Unlike getMsg, the "en" lookup is skipped when lang is already "en". A missing path
        // yields an empty list, not a notice.
        if (msgList.isEmpty() && !"en".equalsIgnoreCase(lang)) {
            msgList = messages.getStringList("en." + path);
        }
        if (msgList.isEmpty()) {
            return List.of();
        }
        String prefix = messages.getString(lang + ".prefix");
        if (prefix == null) {
            prefix = messages.getString("en.prefix", "&6DailyRewards &8\u00bb &r");
        }
        String colorPrefix = color(prefix);
        List<String> formatted = new ArrayList<>(msgList.size());
        for (String line : msgList) {
            formatted.add(translate(line, colorPrefix));
        }
        // Returns an unmodifiable list.
        return List.copyOf(formatted);
    }

    public static String getLocalized(RewardsLite plugin, String path, String fallback) {
        if (plugin == null || path == null || path.isBlank()) {
            return color(fallback);
        }
        FileConfiguration messages = plugin.getMessages();
        if (messages == null) {
            return color(fallback);
        }
        String lang = plugin.getDefaultLanguage();
        if (lang == null || lang.isBlank()) {
            lang = "en";
        }
        String value = messages.getString(lang + "." + path);
        if (value == null) {
            value = messages.getString("en." + path);
        }
        // A null fallback with no configured value gives "" through color.
        return color(value != null ? value : fallback);
    }
}
