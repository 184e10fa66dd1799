/*
 * Merges the plugin's default messages into the user's messages configuration without discarding
 * edits. migrateSection walks the current defaults, filling missing keys and letting SmartMigrator
 * replace values still equal to the old defaults. Then a fixed list of exact old strings is
 * swapped for current text, language sections nested inside other languages are dropped, and the
 * bundled header is copied. Leaf snapshots taken before and after decide whether anything is
 * written; a timestamped backup of the original bytes precedes a value-changing save, and failures
 * after the defaults check call plugin.loadMessages and return false.
 */
package com.priretia.rewardslite.migration;

import com.priretia.rewardslite.RewardsLite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class MessagesMigrator {

    private final RewardsLite plugin;

    // Prefix: only filled in when missing, never overwritten
    private static final Set<String> PROTECTED_SUFFIXES = Set.of(
        ".prefix"
    );

    public MessagesMigrator(RewardsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true when nothing needed changing or the save succeeded; all edits happen on the
     * in-memory configuration from getMessages, so nothing reaches disk before saveMessages.
     */
    public boolean migrate() {
        FileConfiguration user = plugin.getMessages();
        FileConfiguration oldDefaults = plugin.getOldMessages();
        FileConfiguration newDefaults = plugin.getDefaultMessages();

        if (oldDefaults == null || newDefaults == null) {
            plugin.getLogger().warning("Messages migration skipped (missing defaults)");
            return false;
        }

        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        byte[] originalContents;
        try {
            // Read before any edit so the backup holds the file exactly as it was; a missing file
            // gives null and writeBackup then skips the backup.
            originalContents = MigrationFileSupport.readExistingFile(messagesFile);
        } catch (IOException exception) {
            plugin.getLogger().severe(
                "Migration aborted because messages.yml could not be read for backup: "
                    + exception.getMessage()
            );
            plugin.loadMessages();
            return false;
        }

        // Leaf values are copied, so comparing with the snapshot taken after the edits shows
        // whether any value really changed.
        Map<String, Object> before = MigrationFileSupport.snapshot(user);
        List<String> previousHeader = MigrationFileSupport.headerLines(user);

        int migratedValues;
        int patchedMessages;
        int removedNestedSections;
        boolean headerUpdated;
        // Any step throwing aborts the whole run before saving, so a partly migrated file is never
        // written by this method.
        try {
            migratedValues = migrateSection(user, oldDefaults, newDefaults, null);
            patchedMessages = patchFixedCycleCompletionMessages(user, newDefaults);
            patchedMessages += patchResetConfirmationCommandMessages(user, newDefaults);
            removedNestedSections = cleanupNestedLanguageSections(user);
            headerUpdated = syncHeader(user, newDefaults);
        } catch (RuntimeException exception) {
            plugin.getLogger().severe(
                "Messages migration failed before saving. The existing messages.yml was not modified on disk: "
                    + exception.getMessage()
            );
            plugin.loadMessages();
            return false;
        }

        Map<String, Object> after = MigrationFileSupport.snapshot(user);
        boolean valuesChanged = !before.equals(after);
        boolean headerChanged = headerUpdated
            || !Objects.equals(previousHeader, MigrationFileSupport.headerLines(user));
        // With no value or header change, nothing is written and no backup is made.
        if (!valuesChanged && !headerChanged) return true;

        // A header-only change is saved without taking a backup.
        if (valuesChanged) {
            try {
                MigrationFileSupport.writeBackup(
                    plugin,
                    "messages.yml",
                    originalContents,
                    "DailyRewards-" + plugin.getDescription().getVersion()
                );
            } catch (IOException exception) {
                plugin.getLogger().severe(
                    "Messages migration aborted because the pre-migration backup could not be created: "
                        + exception.getMessage()
                );
                plugin.loadMessages();
                return false;
            }
        }

        if (!plugin.saveMessages()) {
            plugin.getLogger().severe(
                "Could not save migrated messages.yml atomically. The original backup was kept."
            );
            plugin.loadMessages();
            return false;
        }

        // Only nonzero counts are listed; if values changed while every count is zero, the generic
        // safe formatting text is logged.
        List<String> details = new ArrayList<>();
        if (migratedValues > 0) details.add(migratedValues + " message value(s)");
        if (patchedMessages > 0) details.add(patchedMessages + " historical default message(s)");
        if (removedNestedSections > 0) details.add(removedNestedSections + " invalid nested language section(s)");
        if (headerUpdated) details.add("messages header");
        plugin.getLogger().info(
            "Messages migration applied: "
                + (details.isEmpty() ? "safe formatting updates" : String.join(", ", details))
                + ". Existing customized messages were preserved."
        );
        return true;
    }

    /**
     * Recurses over newDefaults from the root when path is null, so keys that exist only in the
     * user file are never visited or removed. Sections recurse, protected paths are filled only
     * when absent, other leaves go to SmartMigrator.migrateValue, and the return is the number of
     * values set.
     */
    private int migrateSection(FileConfiguration user,
                               FileConfiguration oldDefaults,
                               FileConfiguration newDefaults,
                               String path) {
        ConfigurationSection section = path == null
                ? newDefaults
                : newDefaults.getConfigurationSection(path);

        if (section == null) return 0;

        int changed = 0;

        for (String key : section.getKeys(false)) {
            String fullPath = path == null ? key : path + "." + key;

            // Checked before the section test, so a protected key is never recursed into or
            // replaced; e.g. en.prefix keeps the user's value even when it equals the old default.
            if (isProtected(fullPath)) {
                if (!user.contains(fullPath, true)) {
                    user.set(fullPath, newDefaults.get(fullPath));
                    changed++;
                }
                continue;
            }

            if (newDefaults.isConfigurationSection(fullPath)) {
                changed += migrateSection(user, oldDefaults, newDefaults, fullPath);
                continue;
            }

            if (SmartMigrator.migrateValue(user, oldDefaults, newDefaults, fullPath)) {
                changed++;
            }
        }

        return changed;
    }

    /**
     * Each string is an exact old bundled value; only an identical user value is replaced by the
     * current default, so any edited variant stays.
     */
    private int patchFixedCycleCompletionMessages(FileConfiguration user, FileConfiguration newDefaults) {
        int changed = 0;

        changed += patchExactMessage(user, newDefaults, "en.cycle-completed",
            "{prefix}&6&l★ &e14-day cycle completed! &7Your next reward starts a new cycle.");
        changed += patchExactMessage(user, newDefaults, "es.cycle-completed",
            "{prefix}&6&l★ &e¡Ciclo de 14 días completado! &7Tu próxima recompensa inicia un nuevo ciclo.");
        changed += patchExactMessage(user, newDefaults, "fr.cycle-completed",
            "{prefix}&6&l★ &eCycle de 14 jours terminé ! &7Votre prochaine récompense commencera un nouveau cycle.");
        changed += patchExactMessage(user, newDefaults, "de.cycle-completed",
            "{prefix}&6&l★ &e14-Tage-Zyklus abgeschlossen! &7Deine nächste Belohnung startet einen neuen Zyklus.");
        changed += patchExactMessage(user, newDefaults, "it.cycle-completed",
            "{prefix}&6&l★ &eCiclo di 14 giorni completato! &7La prossima ricompensa inizierà un nuovo ciclo.");
        changed += patchExactMessage(user, newDefaults, "pt-br.cycle-completed",
            "{prefix}&6&l★ &eCiclo de 14 dias concluído! &7Sua próxima recompensa iniciará um novo ciclo.");

        return changed;
    }

    /**
     * Same exact-match replacement for the reset help and usage lines in each bundled language.
     */
    private int patchResetConfirmationCommandMessages(FileConfiguration user, FileConfiguration newDefaults) {
        int changed = 0;

        changed += patchExactMessage(user, newDefaults, "en.help-reset",
            "&e/rewards reset <player> &7- Reset player data");
        changed += patchExactMessage(user, newDefaults, "en.usage-reset",
            "&cUsage: /rewards reset <player>");

        changed += patchExactMessage(user, newDefaults, "es.help-reset",
            "&e/rewards reset <jugador> &7- Reiniciar datos del jugador");
        changed += patchExactMessage(user, newDefaults, "es.usage-reset",
            "&cUso: /rewards reset <jugador>");

        changed += patchExactMessage(user, newDefaults, "fr.help-reset",
            "&e/rewards reset <joueur> &7- Réinitialiser les données du joueur");
        changed += patchExactMessage(user, newDefaults, "fr.usage-reset",
            "&cUtilisation: /rewards reset <joueur>");

        changed += patchExactMessage(user, newDefaults, "de.help-reset",
            "&e/rewards reset <spieler> &7- Spieldaten zurücksetzen");
        changed += patchExactMessage(user, newDefaults, "de.usage-reset",
            "&cBenutzung: /rewards reset <spieler>");

        changed += patchExactMessage(user, newDefaults, "it.help-reset",
            "&e/rewards reset <giocatore> &7- Reimposta i dati del giocatore");
        changed += patchExactMessage(user, newDefaults, "it.usage-reset",
            "&cUso: /rewards reset <giocatore>");

        changed += patchExactMessage(user, newDefaults, "pt-br.help-reset",
            "&e/rewards reset <jogador> &7- Reiniciar dados do jogador");
        changed += patchExactMessage(user, newDefaults, "pt-br.usage-reset",
            "&cUso: /rewards reset <jogador>");

        return changed;
    }

    /**
     * Returns 1 only when the path is in the user file and its string equals oldBundledValue
     * character for character; any difference leaves it and returns 0.
     */
    private int patchExactMessage(FileConfiguration user,
                                  FileConfiguration newDefaults,
                                  String path,
                                  String oldBundledValue) {
        if (!user.contains(path, true)) return 0;

        String current = user.getString(path);
        if (current == null || !current.equals(oldBundledValue)) return 0;

        user.set(path, newDefaults.get(path));
        return 1;
    }

    /**
     * For each of the six language sections, removes any of the same six names sitting inside it
     * as a section, such as en.es or en.en; a plain value under such a name is kept.
     */
    private int cleanupNestedLanguageSections(FileConfiguration user) {
        List<String> knownLanguages = List.of("en", "es", "fr", "de", "it", "pt-br");
        int removed = 0;

        for (String language : knownLanguages) {
            if (!user.contains(language, true)) continue;

            ConfigurationSection section = user.getConfigurationSection(language);
            if (section == null) continue;

            for (String nestedLanguage : knownLanguages) {
                if (!section.contains(nestedLanguage, true)) continue;
                if (!section.isConfigurationSection(nestedLanguage)) continue;

                section.set(nestedLanguage, null);
                removed++;
                plugin.getLogger().info(
                    "Removed invalid nested language section from messages.yml: "
                        + language + "." + nestedLanguage
                );
            }
        }

        return removed;
    }

    private boolean syncHeader(FileConfiguration user, FileConfiguration newDefaults) {
        return MigrationFileSupport.syncHeader(user, newDefaults);
    }

    /**
     * The suffix includes the dot, so en.prefix is protected but a top-level key named prefix is
     * not.
     */
    private boolean isProtected(String path) {
        for (String suffix : PROTECTED_SUFFIXES) {
            if (path.endsWith(suffix)) return true;
        }
        return false;
    }
}
