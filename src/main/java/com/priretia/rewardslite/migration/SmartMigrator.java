/*
 * Decides for one path whether the user's value takes the new default: absent values are filled,
 * and values still equal to the old default are upgraded.
 */
package com.priretia.rewardslite.migration;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;

public final class SmartMigrator {

    private SmartMigrator() {}

    public static boolean migrateValue(FileConfiguration user,
                                   FileConfiguration oldDefaults,
                                   FileConfiguration newDefaults,
                                   String path) {

    if (!newDefaults.contains(path)) return false;

    Object newDefault = newDefaults.get(path);
    Object oldDefault = oldDefaults.get(path);

    if (!user.contains(path, true)) {
        user.set(path, newDefault);
        return true;
    }

    Object current = user.get(path);

    // Example: old default "Hi", new "Hello": a user value "Hi" becomes "Hello", while "Hey" is
    // kept.
    if (oldDefault != null
            && Objects.equals(current, oldDefault)
            && !Objects.equals(current, newDefault)) {

        user.set(path, newDefault);
        return true;
    }

    return false;
}
}
