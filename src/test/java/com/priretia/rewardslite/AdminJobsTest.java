/*
 * The admin subcommands of /rewards, each driven from the console or an op player on the
 * stand-in server: claimfor, give, check, setstreak, reset, reload, verify and preview.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test starts a server with start and drives it with run, one line per action. A line naming
 * no sender comes from the console. Output lines carry a tag such as [CONSOLE], [MSG name] or
 * [DISPATCH], and the assertions look for those.
 */
class AdminJobsTest extends ServerTest {

    @Test
    void claimforClaimsTheNextDayOfAnOnlinePlayer() {
        start();
        run("join Steve", "join Alex op");
        List<String> out = run("/rewards claimfor Steve");
        assertHas(out, "[DISPATCH] give Steve bread 8 -> true");
        assertHas(out, "[CONSOLE] DailyRewards » Claimed day 1 for Steve.");
        // The second claimfor comes straight after the first and still delivers day 2. So claimfor
        // does not wait out the claim window that /rewards claim keeps.
        out = run("Alex /rewards claimfor Steve");
        assertHas(out, "[DISPATCH] give Steve cooked_beef 8 -> true");
        assertHas(out, "[MSG Alex] DailyRewards » Claimed day 2 for Steve.");
        assertHas(run("/rewards check Steve"), "Next day: 3");

        // Bob never joined, so the name lookup fails. An extra argument, or none at all, gets the
        // usage line instead.
        assertHas(run("/rewards claimfor Bob"), "[CONSOLE] DailyRewards » Bob is not online.");
        assertHas(run("/rewards claimfor Steve Alex"), "[CONSOLE] Usage: /rewards claimfor <player>");
        assertHas(run("/rewards claimfor"), "[CONSOLE] Usage: /rewards claimfor <player>");
    }

    @Test
    void giveRunsADayRewardAndLeavesProgressAlone() {
        start();
        run("join Steve", "join Alex op", "Steve /rewards claim");
        // Steve is only due day 2, but give still runs both day 7 commands: 2 diamonds and 200
        // experience points. The check afterwards shows that next day and total claims stay where
        // the one real claim left them.
        List<String> out = run("Alex /rewards give Steve 7");
        assertHas(out, "[DISPATCH] give Steve diamond 2 -> true");
        assertHas(out, "[DISPATCH] xp add Steve 200 points -> true");
        assertHas(out, "[MSG Alex] DailyRewards » Gave the day 7 reward to Steve.");
        out = run("/rewards check Steve");
        assertHas(out, "Next day: 2");
        assertHas(out, "Total claims: 1");

        // The default cycle has 14 days, so 15 is out of range. A non-number gets the same
        // message, not a usage error.
        assertHas(run("/rewards give Steve 15"), "[CONSOLE] DailyRewards » Day 15 is not configured.");
        assertHas(run("/rewards give Steve x"), "[CONSOLE] DailyRewards » Day x is not configured.");
    }

    @Test
    void checkReportsOnlineAndCachedOfflinePlayers() {
        start();
        run("join Steve", "Steve /rewards claim", "join Alex op");
        List<String> out = run("Alex /rewards check Steve");
        assertHas(out, "[MSG Alex] --- Rewards of Steve ---");
        assertHas(out, "[MSG Alex] Next day: 2");
        assertHas(out, "[MSG Alex] Reward groups: none");

        run("quit Steve");
        restart();
        // Steve has quit and the server has restarted, so he is offline, and he is still found by
        // the lower-case "steve". The reward-groups line reads differently for an offline player.
        out = run("/rewards check steve");
        assertHas(out, "[CONSOLE] --- Rewards of Steve ---");
        assertHas(out, "[CONSOLE] Total claims: 1");
        assertHas(out, "[CONSOLE] Reward groups: shown only while the player is online");
        assertHas(run("/rewards check Nobody"), "[CONSOLE] DailyRewards » Player Nobody is not known.");
    }

    @Test
    void setstreakSetsAndSavesTheStreak() {
        start();
        run("join Steve", "join Alex op");
        assertHas(run("Alex /rewards setstreak Steve 12"), "[MSG Alex] DailyRewards » Set the streak of Steve to 12.");
        assertTrue(read("data.yml").contains("streak: 12"), read("data.yml"));

        // Both 31, one above the limit of 30, and a non-number are refused. The check that follows
        // shows the earlier 12 was kept.
        assertHas(run("/rewards setstreak Steve 31"), "The streak must be a number from 0 to 30.");
        assertHas(run("/rewards setstreak Steve ten"), "The streak must be a number from 0 to 30.");
        assertHas(run("/rewards check Steve"), "Stored streak: 12");
    }

    @Test
    void resetAsksForTheConfirmCommandThenClearsProgress() {
        start();
        run("join Steve", "Steve /rewards claim", "join Alex op");
        // Without --confirm only the prompt is sent, which the unchanged next day of 2 proves.
        assertHas(run("Alex /rewards reset Steve"),
                "This resets all reward data of Steve. Type /rewards reset Steve --confirm to confirm.");
        assertHas(run("/rewards check Steve"), "Next day: 2");

        assertHas(run("/rewards reset Steve --confirm"), "[CONSOLE] DailyRewards » Reset the reward data of Steve.");
        String data = read("data.yml");
        // Reset leaves a record of next day 1 and zero claims in data.yml.
        assertTrue(data.contains("next-day: 1") && data.contains("total-claims: 0"), data);
    }

    @Test
    void reloadAppliesTheFilesAndFallsIntoAndOutOfFailSafe() {
        start();
        run("join Steve op");
        String config = read("config.yml");
        // Both files change on disk while the server runs, so the new title and message can only
        // appear through reload.
        write("config.yml", config.replace("gui-title: \"Daily Rewards\"", "gui-title: \"My Gifts\""));
        write("messages.yml", read("messages.yml").replace("Configuration reloaded.", "Reloaded again."));
        assertHas(run("Steve /rewards reload"), "[MSG Steve] DailyRewards » Reloaded again.");
        assertHas(run("Steve /rewards"), "[GUI Steve] opened My Gifts");

        // A second days key with an unclosed list makes config.yml unreadable YAML. The failed
        // reload names the file, and claims stay paused until a reload succeeds.
        write("config.yml", config + "days:\n  \"1\": [broken\n");
        List<String> out = run("/rewards reload");
        assertHas(out, "[CONSOLE] DailyRewards » Reload failed: ");
        assertHas(out, "Malformed config.yml");
        assertHas(run("Steve /rewards claim"), "Daily rewards are paused by a configuration or data problem.");

        // Putting the saved text back and reloading resumes claims, so Steve gets day 1.
        write("config.yml", config);
        assertHas(run("/rewards reload"), "[CONSOLE] DailyRewards » Reloaded again.");
        assertHas(run("Steve /rewards claim"), "You claimed your day 1 reward!");
    }

    @Test
    void verifyListsAtMostFiveFindingsAndCountsTheRest() {
        // writeConfig takes text pairs, old then new. The reset time 25:99 gives the only error.
        // The three unknown materials, the sound and the particle give the five warnings.
        writeConfig("claim-mode: COOLDOWN", "claim-mode: CALENDAR_DAY",
                "daily-reset-time: \"04:00\"", "daily-reset-time: \"25:99\"",
                "material: BREAD", "material: NO_BREAD",
                "material: COOKED_BEEF", "material: NO_BEEF",
                "material: IRON_INGOT", "material: NO_IRON",
                "sound: ENTITY_PLAYER_LEVELUP", "sound: NO_SOUND",
                "particle: HAPPY_VILLAGER", "particle: NO_PARTICLE");
        start();
        run("join Alex op");
        List<String> out = run("Alex /rewards verify");
        assertHas(out, "[MSG Alex] DailyRewards » Found 1 error(s) and 5 warning(s):");
        assertHas(out, "[MSG Alex] - ERROR: daily-rewards.daily-reset-time must use 24-hour HH:mm format.");
        // That makes six findings. Exactly five "- " lines are listed, and the sixth appears only
        // in the "...and 1 more" line.
        assertEquals(5, out.stream().filter(line -> line.startsWith("[MSG Alex] - ")).count(), String.join("\n", out));
        assertHas(out, "[MSG Alex] ...and 1 more; see the console.");
        assertHas(out, "[MSG Alex] DailyRewards » Check complete.");
    }

    @Test
    void previewOpensForAnAdminOnly() {
        start();
        run("join Alex op", "join Steve");
        assertHas(run("Alex /rewards preview"), "[GUI Alex] opened Daily Rewards");
        // In preview, slot 10 shows day 1 with Preview lore rather than claim text.
        assertHas(run("gui Alex"), "slot 10: BREAD x1 name=\"Day 1\" lore=[\"Preview\"");

        // A player who is not an op is refused, and no inventory opens for him.
        assertHas(run("Steve /rewards preview"), "[MSG Steve] DailyRewards » You do not have permission to do that.");
        assertHas(run("gui Steve"), "[GUI Steve] no inventory open");
    }

    @Test
    void failedDeliveryIsReportedAndLeavesProgressAlone() {
        // Day 1's command is swapped for an eco command that the test expects to fail here. So
        // claimfor reports an incomplete claim, give reports a partial or failed delivery, and
        // next day stays 1.
        writeConfig("give %player% bread 8", "eco give %player% 100");
        start();
        run("join Steve");
        assertHas(run("/rewards claimfor Steve"), "[CONSOLE] DailyRewards » The claim for Steve was not completed.");
        assertHas(run("/rewards give Steve 1"),
                "The day 1 reward for Steve was only partly delivered or failed.");
        assertHas(run("/rewards check Steve"), "Next day: 1");
    }
}
