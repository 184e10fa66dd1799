/*
 * Turns player names into storage keys: canonicalize trims and lower-cases, and encode
 * Base64-encodes the UTF-8 bytes of that result.
 */
package com.priretia.rewardslite;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Storage key format for player names.
 */
public final class PlayerNameKeyCodec {

    private PlayerNameKeyCodec() {
    }

    /**
     * Canonicalize a player name and encode it as unpadded URL-safe Base64.
     */
    public static String encode(String playerName) {
        String key = canonicalize(playerName);
        // A null or whitespace-only name yields "" instead of an encoded key; " Steve " and
        // "steve" both encode to c3RldmU.
        if (key.isEmpty()) return "";
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trims and lower-cases a player name; null becomes an empty string.
     */
    public static String canonicalize(String playerName) {
        return playerName == null ? "" : playerName.trim().toLowerCase(Locale.ROOT);
    }
}
