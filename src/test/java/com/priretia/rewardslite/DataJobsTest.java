/*
 * The data, migration and placeholder jobs run on start: config.yml and messages.yml migration,
 * the cycle-length remap of player data, claim journal recovery, data.yml safety and saving, the
 * offline name cache, the PlaceholderAPI expansions and the managed guides.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;

/**
 * Several tests stop the server, rewrite a file in dataFolder and start again. What they assert is
 * what the plugin makes of those files on start.
 */
class DataJobsTest extends ServerTest {

    /**
     * Lists the backup files whose names start with prefix. listFiles gives null when the backups
     * folder does not exist, which becomes an empty array, so a test sees a length of 0.
     */
    private File[] backups(String prefix) {
        File[] files = new File(dataFolder, "backups").listFiles((dir, name) -> name.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    @Test
    void configInTheTwoPointZeroLayoutIsMigratedToVersionEight() {
        // The bundled 2.0 layout counts as schema 0 and goes to 8 in one start. The single backup
        // must hold the exact original text.
        String old = bundled("migration/config-2.0.yml");
        write("config.yml", old);
        List<String> log = start().output();
        assertHas(log, "Config migration applied: schema 0 -> 8");
        assertLacks(log, "FAIL-SAFE");

        String config = read("config.yml");
        assertTrue(config.contains("config-version: 8"), config);
        assertTrue(config.contains("cycle-length: 7"), config);
        assertTrue(config.contains("# Days in one reward cycle: 7 or 14."), config);
        assertTrue(config.contains("- give %player% diamond 2"), config);
        // After migration the cycle has 7 days, and the eco and ender_pearl entries from the old
        // layout are gone.
        assertFalse(config.contains("eco give"), config);
        assertFalse(config.contains("ender_pearl"), config);
        File[] backup = backups("config-before-schema-0-to-8-");
        assertEquals(1, backup.length);
        assertEquals(old, read("backups/" + backup[0].getName()));

        run("join Steve", "Steve /rewards");
        List<String> gui = run("gui Steve");
        // With 7 days only slots 10 to 16 are filled, so day 7 sits in slot 16 and no day 8 slot
        // exists.
        assertHas(gui, "slot 16: DIAMOND x1 name=\"Day 7\"");
        assertLacks(gui, "Day 8");
    }

    @Test
    void messagesGetCurrentKeysAndTextsWhileCustomTextsStay() {
        // The old file gets a custom join reminder plus an appended Spanish section with stale
        // 14-day text. Migration must keep the custom text, refresh the stock Spanish lines and
        // add the current keys.
        String old = bundled("migration/messages-2.0.yml").replaceFirst(
                "join-reminder: .*", "join-reminder: \"{prefix}&dMy own reminder\"")
                + "es:\n  cycle-completed: \"{prefix}&6&l★ &e¡Ciclo de 14 días completado! &7Tu próxima recompensa inicia un nuevo ciclo.\"\n"
                + "  help-reset: \"&e/rewards reset <jugador> &7- Reiniciar datos del jugador\"\n";
        write("messages.yml", old);
        List<String> log = start().output();
        assertHas(log, "Messages migration applied");
        assertLacks(log, "FAIL-SAFE");
        String messages = read("messages.yml");
        assertTrue(messages.contains("You claimed your day %d% reward!"), messages);
        assertTrue(messages.contains("Reset player data (asks to confirm)"), messages);
        assertTrue(messages.contains("no-permission:") && messages.contains("gui-locked: '&cLocked'"), messages);
        assertTrue(messages.startsWith("# DailyRewards messages."), messages);
        assertTrue(messages.contains("My own reminder"), messages);
        assertTrue(messages.contains("¡Completaste el ciclo de recompensas!"), messages);
        assertTrue(messages.contains("Reiniciar datos del jugador (pide confirmación)"), messages);
        File[] backup = backups("messages-before-");
        assertEquals(1, backup.length);
        assertEquals(old, read("backups/" + backup[0].getName()));

        // The kept custom reminder is sent 40 ticks after the join.
        assertHas(run("join Steve", "wait 40"), "[MSG Steve] DailyRewards » My own reminder");
        assertHas(run("Steve /rewards claim"), "You claimed your day 1 reward!");
    }

    @Test
    void changingTheCycleLengthRemapsNextDaysAndChangingBackRestoresThem() {
        start();
        run("join Steve", "Steve /rewards claim");
        server.stop();
        // With the server stopped, Steve is set to day 12 of the 14-day cycle.
        write("data.yml", read("data.yml").replace("next-day: 2", "next-day: 12"));

        writeConfig("cycle-length: 14", "cycle-length: 7");
        // Switching to a 7-day cycle must turn day 12 into day 5.
        assertHas(start().output(), "Player data adapted to cycle change 14 -> 7 days");
        assertHas(run("/rewards check Steve"), "Next day: 5");
        server.stop();

        // writeConfig with no pairs writes the unchanged 14-day config. The start then restores
        // exactly 12, not a remap of 5, and the placeholder agrees.
        writeConfig();
        assertHas(start().output(), "exact prior-cycle restores: 1");
        assertHas(run("/rewards check Steve"), "Next day: 12");
        assertHas(run("papi Steve %dailyrewards_next_day%"), "[PAPI Steve] 12");
    }

    @Test
    void aClaimLeftExecutingIsAppliedToDataOnTheNextStart() {
        start();
        run("join Steve");
        String uuid = server.player("Steve").getUniqueId().toString();
        server.stop();
        long now = System.currentTimeMillis();
        // A journal written by hand holds one transaction left EXECUTING with target fields.
        // checkpointed false marks that the target has not reached data.yml yet.
        write("claim-transactions.yml", "schema-version: 3\ntransactions:\n  t1:\n"
                + "    state: EXECUTING\n    player: " + uuid + "\n    player-name: Steve\n    day: 1\n"
                + "    created-at: " + now + "\n    checkpointed: false\n    target:\n"
                + "      last-claim: " + now + "\n      next-day: 2\n      streak: 1\n      best-streak: 1\n"
                + "      total-claims: 1\n");

        // On start the target reaches data.yml and the entry becomes COMMITTED and checkpointed.
        // last-claim is now, so Steve cannot claim again.
        assertHas(start().output(), "conservatively completed executing claims: 1");
        String data = read("data.yml");
        assertTrue(data.contains("total-claims: 1") && data.contains("next-day: 2"), data);
        String journal = read("claim-transactions.yml");
        assertTrue(journal.contains("state: COMMITTED") && journal.contains("checkpointed: true"), journal);
        List<String> check = run("/rewards check Steve");
        assertHas(check, "Total claims: 1");
        assertHas(check, "Can claim: No");
    }

    @Test
    void malformedDataIsKeptAndSavesReachDataYml() throws InterruptedException {
        // The unclosed flow list makes data.yml unreadable, and start must keep the file rather
        // than replace it.
        String broken = "players:\n  - [unclosed\n";
        write("data.yml", broken);
        List<String> log = start().output();
        assertHas(log, "Plugin started in FAIL-SAFE MODE.");
        assertHas(log, "preserved as data.yml.corrupt-");
        assertHas(run("join Steve", "Steve /rewards claim"), "Daily rewards are paused");
        server.stop();
        // Even stop leaves data.yml byte for byte as it was, and the corrupt- copy holds the same
        // text.
        assertEquals(broken, read("data.yml"));
        File[] corrupt = dataFolder.listFiles((dir, name) -> name.startsWith("data.yml.corrupt-"));
        assertEquals(1, corrupt.length);
        assertEquals(broken, read(corrupt[0].getName()));

        // Autosave every minute (1200 ticks) writes the name remembered on join.
        new File(dataFolder, "data.yml").delete();
        // The broken file is removed and autosave is set to one minute, 1200 ticks.
        writeConfig("interval-minutes: 10", "interval-minutes: 1");
        assertLacks(start().output(), "FAIL-SAFE");
        run("join Steve", "wait 1199");
        // The 200 ms pause gives an early write time to show up before the test asserts that
        // nothing was written at tick 1199.
        Thread.sleep(200);
        assertFalse(read("data.yml").contains("last-known-name: Steve"));
        run("wait 1");
        awaitData("last-known-name: Steve");

        // The claim flush writes 40 ticks after a claim.
        run("Steve /rewards claim", "wait 39");
        // The same check for the claim flush: nothing at tick 39, then written at tick 40.
        Thread.sleep(200);
        assertFalse(read("data.yml").contains("total-claims: 1"));
        run("wait 1");
        awaitData("total-claims: 1");

        // stop writes what is still pending, and the journal records the claim as checkpointed.
        run("join Alex", "Alex /rewards claim");
        // Alex's claim is still inside its 40-tick delay, so only stop can write it.
        server.stop();
        String data = read("data.yml");
        // Two occurrences split the text into three pieces, which is why the count is the length
        // minus one, covering both Steve and Alex.
        assertEquals(2, data.split("total-claims: 1").length - 1, data);
        String journal = read("claim-transactions.yml");
        // The pattern finds Alex's day-1 entry and lazily skips its other indented lines up to
        // checkpointed: true.
        assertTrue(Pattern.compile("\n    player-name: Alex\n    day: 1\n(    .*\n)*?    checkpointed: true\n")
                .matcher(journal).find(), journal);
    }

    @Test
    void aPlayerWhoJoinedOnceIsFoundByNameWhileOffline() {
        start();
        run("join Steve", "quit Steve");
        restart();
        // Lookups of the cached name ignore case: "steve", "STEVE" and the tab prefix "st" all
        // find Steve.
        assertHas(run("/rewards check steve"), "--- Rewards of Steve ---");
        assertHas(run("/rewards setstreak steve 5"), "Set the streak of Steve to 5.");
        assertHas(run("/rewards check Steve"), "Stored streak: 5");
        assertHas(run("tab console /rewards reset st"), "[TAB CONSOLE] Steve");
        assertHas(run("/rewards reset STEVE --confirm"), "Reset the reward data of Steve.");
        // Alex never joined, so no name is cached for him.
        assertHas(run("/rewards check Alex"), "Player Alex is not known.");
    }

    @Test
    void bothPlaceholderIdentifiersAnswerAndAreUnregisteredOnStop() {
        // Adds a vip multiplier of 1.5, granted through its permission node.
        writeConfig("multipliers:\n", "multipliers:\n  vip:\n    permission: dailyrewards.multiplier.vip\n"
                + "    factor: 1.5\n");
        start();
        run("join Steve", "perm Steve dailyrewards.multiplier.vip");
        String line = "%dailyrewards_streak% %dailyrewards_next_day% %dailyrewards_can_claim%"
                + " %dailyrewards_time_left% %dailyrewards_multiplier%";
        // Before the claim: streak 0, day 1, claimable, 0s left, multiplier 1.5.
        assertHas(run("papi Steve " + line), "[PAPI Steve] 0 1 Yes 0s 1.5");
        run("Steve /rewards claim");
        // The same placeholders under the rewardslite identifier must give the same values. Only
        // "23h 59m" is matched because the seconds vary.
        assertHas(run("papi Steve " + line.replace("dailyrewards", "rewardslite")),
                "[PAPI Steve] 1 2 No 23h 59m");
        // The raw form of can_claim gives false, not No.
        assertHas(run("papi Steve %rewardslite_total_claims%|%dailyrewards_can_claim_raw%"),
                "[PAPI Steve] 1|false");

        server.stop();
        String text = "%dailyrewards_streak% %rewardslite_streak%";
        // After stop, both identifiers come back as unchanged text, meaning neither is registered
        // any more.
        assertEquals(text, PlaceholderAPI.setPlaceholders(null, text));
    }

    @Test
    void guidesAreRefreshedOnStartAndOnReload() {
        // A stale guide is overwritten on start.
        write("config_guide.yml", "outdated\n");
        start();
        assertEquals(bundled("config_guide.yml"), read("config_guide.yml"));
        assertEquals(bundled("messages_guide.yml"), read("messages_guide.yml"));

        // On reload, both an edited guide and a deleted one come back as the bundled text.
        write("config_guide.yml", "edited\n");
        new File(dataFolder, "messages_guide.yml").delete();
        assertHas(run("/rewards reload"), "Configuration reloaded.");
        assertEquals(bundled("config_guide.yml"), read("config_guide.yml"));
        assertEquals(bundled("messages_guide.yml"), read("messages_guide.yml"));
    }
}
