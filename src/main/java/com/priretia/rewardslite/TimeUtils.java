/*
 * Formats a remaining time in whole seconds as text such as "1h 2m 3s" for messages and
 * placeholders. Leading zero units are dropped, so 62 gives "1m 2s", and zero or a negative
 * value gives "0s".
 */
package com.priretia.rewardslite;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static String format(long seconds) {
        long remaining = Math.max(0L, seconds);
        long hours = remaining / 3600L;
        long minutes = (remaining % 3600L) / 60L;
        long secs = remaining % 60L;

        if (hours > 0L) {
            return hours + "h " + minutes + "m " + secs + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }
}
