/*
 * Accepts a player name only if it matches a restricted character pattern.
 */
package com.priretia.rewardslite;

import java.util.regex.Pattern;

/**
 * Checks whether a player name is a safe token to substitute into a command.
 */
public final class CommandPlayerNamePolicy {

    /**
     * Requires 1 to 32 characters, at least one letter, digit or underscore, and only those plus .
     * + * -. So "Steve_1" passes and "..." fails.
     */
    private static final Pattern SAFE_TOKEN =
            Pattern.compile("^(?=.{1,32}$)(?=.*[A-Za-z0-9_])[A-Za-z0-9_.+*\\-]+$");

    private CommandPlayerNamePolicy() {}

    public static boolean isSafeToken(String playerName) {
        return playerName != null && SAFE_TOKEN.matcher(playerName).matches();
    }
}
