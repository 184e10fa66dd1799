/*
 * The reward rules a server owner sets in config.yml, each followed from a claim (or an admin
 * give/claimfor) on the console server: streak bonuses, reward groups, reward pools, multipliers,
 * item rewards with the full-inventory policies, the command delivery policy, the fallback reward,
 * calendar-day mode with streak protection, and the 7-day cycle.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.junit.jupiter.api.Test;

class RewardRulesTest extends ServerTest {

    /**
     * Both strings are the bundled config's own command blocks for days 1 and 2; they serve as
     * search keys for writeConfig, which fails the test when a key is missing.
     */
    private static final String DAY_ONE = "    commands:\n      - \"give %player% bread 8\"\n";
    private static final String DAY_TWO = "    commands:\n      - \"give %player% cooked_beef 8\"\n";

    /** Moves every stored last claim back by the given hours while the server is stopped. */
    private void travel(long hours) {
        server.stop();
        // The edit happens between stop and start, so the next start reads the shifted values from
        // data.yml.
        Matcher matcher = Pattern.compile("last-claim: (\\d+)").matcher(read("data.yml"));
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            // Hours become milliseconds: travel(25) subtracts 90,000,000 from each stored value,
            // which makes the last claim look 25 hours older.
            matcher.appendReplacement(text, "last-claim: " + (Long.parseLong(matcher.group(1)) - hours * 3_600_000L));
        }
        // Copies the text after the last match so the rest of data.yml survives unchanged.
        matcher.appendTail(text);
        write("data.yml", text.toString());
        start();
    }

    @Test
    void streakBonusRunsOnceWhenItsStreakIsReached() {
        // Moves the bundled entry keyed "7" to key "2", so the second claim reaches it.
        writeConfig("    \"7\":\n      commands:", "    \"2\":\n      commands:");
        start();
        assertLacks(run("join Steve", "Steve /rewards claim"), "emerald");
        // Ages the first claim by just over a day, so the next claim continues the streak at 2.
        travel(25);
        List<String> out = run("join Steve", "Steve /rewards claim");
        assertHas(out, "[DISPATCH] give Steve emerald 3 -> true");
        assertHas(out, "You also received a streak bonus!");

        // Back to streak 1 within the same streak: reaching 2 again pays nothing.
        out = run("/rewards setstreak Steve 1", "/rewards claimfor Steve");
        // setstreak 1 followed by claimfor brings the streak back to 2, yet the bonus must not be
        // paid a second time within the same streak.
        assertHas(out, "Streak: 2");
        assertLacks(out, "emerald");
        assertLacks(out, "streak bonus");
    }

    @Test
    void rewardGroupRunsOnlyForPlayersHoldingItsPermission() {
        // Day 1's commands are replaced by a group alone, so a player without rewards.vip has
        // nothing to receive that day.
        writeConfig(DAY_ONE, "    reward-groups:\n      vip:\n        permission: rewards.vip\n"
                + "        commands:\n          - \"give %player% diamond 1\"\n");
        start();
        run("join Steve", "join Alex", "perm Alex rewards.vip");

        List<String> out = run("Steve /rewards claim");
        assertHas(out, "There is no reward for you on this day.");
        assertLacks(out, "[DISPATCH]");
        // With nothing delivered, Steve's day stays at 1.
        assertHas(run("Steve /rewards info"), "Next day: 1");

        out = run("Alex /rewards claim");
        assertHas(out, "[DISPATCH] give Alex diamond 1 -> true");
        assertHas(out, "You claimed your day 1 reward!");
        assertHas(out, "You received the vip bonus.");
    }

    @Test
    void rewardPoolRunsOneEntryPickedByWeight() {
        // Pools get enabled and given entries weighted 1, 0 and 999, and day 1 runs one pick from
        // the pool.
        writeConfig("reward-pools:\n  enabled: true\n", "reward-pools:\n  enabled: true\n  gems:\n"
                        + "    a:\n      weight: 1\n      commands:\n        - \"give %player% emerald 1\"\n"
                        + "    b:\n      weight: 0\n      commands:\n        - \"give %player% diamond 64\"\n"
                        + "    c:\n      weight: 999\n      commands:\n        - \"give %player% lapis_lazuli 2\"\n",
                DAY_ONE, "    commands:\n      - \"pool:gems\"\n");
        start();
        run("join Steve");
        assertHas(run("Steve /rewards claim"), "You claimed your day 1 reward!");
        // The claim plus 39 admin gives make 40 picks, each dispatching exactly one command.
        for (int i = 0; i < 39; i++) {
            run("/rewards give Steve 1");
        }
        List<String> dispatched = server.dispatched();
        assertEquals(40, dispatched.size(), String.join("\n", dispatched));
        // Entry b has weight 0, so its diamond line must never appear.
        assertTrue(dispatched.stream().allMatch(line -> line.equals("give Steve emerald 1")
                || line.equals("give Steve lapis_lazuli 2")), String.join("\n", dispatched));
        // a has weight 1 of 1000: 40 weighted picks take it about 0.04 times, unweighted ones about 20.
        long first = dispatched.stream().filter(line -> line.equals("give Steve emerald 1")).count();
        assertTrue(first <= 3, first + " of 40 picks took the weight-1 entry");
    }

    @Test
    void multiplierRoundsGiveAmountsUpAndDeclaredAmountsAsConfigured() {
        // Rounding becomes FLOOR and a vip factor of 1.5 is added; day 1 gets a plain give of 5
        // and a declared {amount:3}.
        writeConfig("  amount-rounding: CEILING\n", "  amount-rounding: FLOOR\n  vip:\n"
                        + "    permission: dailyrewards.multiplier.vip\n    factor: 1.5\n",
                DAY_ONE, "    commands:\n      - \"give %player% bread 5\"\n"
                        + "      - \"give %player% emerald {amount:3}\"\n");
        start();
        run("join Steve", "join Alex", "perm Alex dailyrewards.multiplier.vip");

        List<String> out = run("Steve /rewards claim");
        assertHas(out, "give Steve bread 5 -> true");
        assertHas(out, "give Steve emerald 3 -> true");
        assertLacks(out, "multiplied");

        out = run("Alex /rewards claim");
        // A give amount is rounded up whatever the setting: 5 x 1.5 = 7.5 becomes 8.
        assertHas(out, "give Alex bread 8 -> true");
        // A declared amount follows FLOOR: 3 x 1.5 = 4.5 becomes 4.
        assertHas(out, "give Alex emerald 4 -> true");
        assertHas(out, "Your rewards were multiplied by x1.5.");
        // An admin give applies the same multiplier as a claim.
        assertHas(run("/rewards give Alex 1"), "give Alex bread 8 -> true");
    }

    /** Day 1 fills all but 40 stone of room; day 2 brings 50 more stone. */
    private List<String> fullInventoryClaim(String policy) {
        // Day 1 gives a sword plus 2200 stone; day 2 gives 50 stone, and ALL_DISPATCHED turns any
        // part that fails into a partial claim.
        writeConfig("full-inventory-policy: DROP", "full-inventory-policy: " + policy,
                "success-policy: BASE_REQUIRED", "success-policy: ALL_DISPATCHED",
                DAY_ONE, "    items:\n      - material: DIAMOND_SWORD\n        name: \"&bBlade of %player%\"\n"
                        + "        lore:\n          - \"&7Day %day%\"\n        enchantments:\n          SHARPNESS: 5\n"
                        + "      - material: STONE\n        amount: 2200\n",
                DAY_TWO, "    items:\n      - material: STONE\n        amount: 50\n");
        // The first call starts the server; later calls restart it so the new config.yml is read.
        if (server == null) {
            start();
        } else {
            restart();
        }
        // The data folder outlives a restart, so the reset puts Steve back to day 1 before each
        // run.
        List<String> first = run("join Steve", "/rewards reset Steve --confirm", "/rewards claimfor Steve", "inv Steve");
        assertHas(first, "slot 0: DIAMOND_SWORD x1 name=\"Blade of Steve\" lore=[\"Day 1\"] enchanted=true");
        // Trace: the sword takes slot 0, 2200 stone is 34 stacks of 64 (2176) in slots 1 to 34,
        // and the last 24 sit in slot 35, leaving room for 40.
        assertHas(first, "slot 35: STONE x24");
        return run("/rewards claimfor Steve", "inv Steve");
    }

    @Test
    void itemRewardsFollowTheFullInventoryPolicy() throws InvalidConfigurationException {
        // One item read from a whole section keeps its enchantments, a subsection there.
        YamlConfiguration section = new YamlConfiguration();
        // Parsing the section directly checks that the enchantments subsection is read along with
        // the item.
        section.loadFromString("material: DIAMOND_SWORD\nenchantments:\n  SHARPNESS: 5\n");
        ItemRewardParser.ParsedItem sword = ItemRewardParser.parseItem(section);
        assertEquals(List.of(), sword.issues());
        assertEquals(Map.of(Enchantment.SHARPNESS, 5), sword.item().enchantments());

        List<String> out = fullInventoryClaim("DROP");
        // Of the 50 stone, 40 fill slot 35 to 64 and the other 10 are dropped.
        assertHas(out, "[DROP Steve] STONE x10");
        assertHas(out, "slot 35: STONE x64");
        assertHas(out, "You claimed your day 2 reward!");

        out = fullInventoryClaim("FAIL");
        assertLacks(out, "[DROP");
        // FAIL delivers none of the 50, so slot 35 keeps its 24.
        assertHas(out, "slot 35: STONE x24");
        assertHas(out, "The claim for Steve was not completed.");

        out = fullInventoryClaim("DISCARD");
        assertLacks(out, "[DROP");
        assertHas(out, "slot 35: STONE x64");
        // DISCARD stores the 40 that fit and throws away the 10, which counts as one failed
        // delivery.
        assertHas(out, "Day 2 was only partly delivered (1 of 1 succeeded, 1 failed).");
    }

    @Test
    void failedCommandMakesTheClaimFollowTheSuccessPolicy() {
        // The array holds two {from, to} pairs: day 1 gains an eco command after its give, and day
        // 2 has only an eco command.
        String[] days = {DAY_ONE, DAY_ONE + "      - \"eco give %player% 100\"\n",
                DAY_TWO, "    commands:\n      - \"eco give %player% 50\"\n"};
        writeConfig(days);
        start();
        List<String> out = run("join Steve", "/rewards claimfor Steve");
        // The eco line dispatches false, yet BASE_REQUIRED still commits the claim because the
        // give succeeded.
        assertHas(out, "eco give Steve 100 -> false");
        assertHas(out, "state=COMMITTED, policy=BASE_REQUIRED");
        assertHas(out, "You claimed your day 1 reward!");

        // Nothing delivered: the claim is not completed and the day stays open.
        out = run("/rewards claimfor Steve");
        // Day 2's only command fails, so nothing is delivered and the claim does not count.
        assertHas(out, "The reward could not be delivered.");
        assertHas(out, "The claim for Steve was not completed.");
        assertHas(run("Steve /rewards info"), "Next day: 2");

        // The same day edits are reused with ALL_DISPATCHED, and the restart loads them.
        writeConfig("success-policy: BASE_REQUIRED", "success-policy: ALL_DISPATCHED",
                days[0], days[1], days[2], days[3]);
        restart();
        out = run("join Steve", "/rewards reset Steve --confirm", "/rewards claimfor Steve");
        // Under ALL_DISPATCHED, one failure among two commands makes day 1 partial rather than
        // claimed, yet the day still advances to 2.
        assertHas(out, "Day 1 was only partly delivered (1 of 2 succeeded, 1 failed).");
        assertLacks(out, "You claimed your day 1 reward!");
        assertHas(run("Steve /rewards info"), "Next day: 2");
    }

    @Test
    void dayWithoutCommandsOrItemsRunsTheFallbackReward() {
        // Emptying day 1's block leaves it with no commands or items, so the fallback's bread is
        // given instead.
        writeConfig(DAY_ONE, "");
        start();
        List<String> out = run("join Steve", "Steve /rewards claim");
        assertHas(out, "[DISPATCH] give Steve bread 4 -> true");
        assertHas(out, "You claimed your day 1 reward!");
    }

    @Test
    void calendarDayModeOpensAtTheResetTimeAndProtectsOneMissedDay() {
        ZoneId zone = ZoneId.of("Asia/Kolkata");
        // The reset time is set 150 minutes ahead in Kolkata time, so the first claim falls just
        // before today's reset and the next opens in about 2h 30m.
        String reset = ZonedDateTime.now(zone).plusMinutes(150).format(DateTimeFormatter.ofPattern("HH:mm"));
        // Grace drops to 0 and a protection is earned every 2 streak days, so one skipped calendar
        // day breaks the streak unless a protection is spent.
        writeConfig("claim-mode: COOLDOWN", "claim-mode: CALENDAR_DAY",
                "streak-grace-hours: 24", "streak-grace-hours: 0",
                "earn-every-streak-days: 7", "earn-every-streak-days: 2",
                "timezone: server", "timezone: Asia/Kolkata",
                "\"04:00\"", "\"" + reset + "\"");
        start();
        assertHas(run("join Steve", "Steve /rewards claim"), "You claimed your day 1 reward!");
        assertHas(run("Steve /rewards claim"), "Your next reward is ready in 2h ");

        // Moving the claim a day back opens the next calendar day; reaching streak 2 earns the
        // first protection.
        travel(24);
        List<String> out = run("join Steve", "Steve /rewards claim");
        assertHas(out, "You earned a streak protection! (1/2)");
        assertHas(out, "Streak: 2");

        // 48 hours back skips a whole calendar day, and with no grace the stored protection is
        // used up to keep the streak.
        travel(48);
        out = run("join Steve", "Steve /rewards claim");
        assertHas(out, "A streak protection saved your streak. (0/2 left)");
        assertHas(out, "Streak: 3");
    }

    @Test
    void sevenDayCycleHasThreeRowsAndWrapsAfterDaySeven() {
        // The cycle drops from 14 days to 7.
        writeConfig("cycle-length: 14", "cycle-length: 7");
        start();
        List<String> gui = run("join Steve", "Steve /rewards", "gui Steve");
        // 27 slots is three rows of nine.
        assertHas(gui, "Daily Rewards (27 slots)");
        assertHas(gui, "slot 16: DIAMOND x1 name=\"Day 7\"");
        assertLacks(gui, "Day 8");
        assertHas(gui, "slot 22: BARRIER");

        run("click Steve 22");
        for (int day = 1; day <= 6; day++) {
            // These six claims cover days 1 to 6, so the click on slot 22 is expected to leave the
            // day count unchanged.
            run("/rewards claimfor Steve");
        }
        List<String> out = run("/rewards claimfor Steve");
        assertHas(out, "You claimed your day 7 reward!");
        assertHas(out, "You completed the reward cycle!");
        // After day 7 the cycle wraps back to day 1.
        assertHas(run("/rewards claimfor Steve"), "You claimed your day 1 reward!");
    }
}
