/*
 * The player jobs, each run through the console server the way a server would drive them: the
 * rewards GUI, claiming from it and from /rewards claim, info, help, tab completion, the join and
 * repeating reminders, and the claim feedback. A player "without the node" has it revoked with the
 * stand-in's "perm <name> -<node>" line, for both the dailyrewards and the rewardslite spelling.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerJobsTest extends ServerTest {

    /**
     * One hour in milliseconds, used to backdate last-claim.
     */
    private static final long HOUR = 3_600_000L;

    /** Stops the server and rewrites data.yml with the replacements (regex, replacement) applied. */
    private void stopAndEditData(String... replacements) {
        server.stop();
        String text = read("data.yml");
        // replacements come as regex and replacement pairs, so an odd count throws at the last
        // index. replaceAll lets "\\d+" match any stored timestamp.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replaceAll(replacements[i], replacements[i + 1]);
        }
        write("data.yml", text);
    }

    private static String lastClaimHoursAgo(long hours) {
        // For example, 25 hours gives now minus 90,000,000 ms, past the roughly 24-hour wait that
        // "Ready in 23h" shows.
        return "last-claim: " + (System.currentTimeMillis() - hours * HOUR);
    }

    @Test
    void rewardsAndDailyOpenTheGuiOnlyForPlayersWithTheUseNode() {
        start();
        List<String> out = run("join Steve", "Steve /rewards", "gui Steve");
        assertHas(out, "[GUI Steve] opened Daily Rewards");
        assertHas(out, "[GUI Steve] Daily Rewards (36 slots)");
        // The inventory has 36 slots. Progress is at slot 4, days 1 to 7 fill slots 10 to 16, days
        // 8 to 14 fill slots 19 to 25, and close is at slot 31.
        assertHas(out, "slot 4: CLOCK x1 name=\"Your progress\" lore=[\"Next reward: 0s\", \"Cycle: 0/14\"");
        assertHas(out, "slot 10: BREAD x1 name=\"Day 1\" lore=[\"Click to claim!\"");
        assertHas(out, "slot 11: COOKED_BEEF x1 name=\"Day 2\" lore=[\"Locked\"");
        assertHas(out, "slot 19: ENDER_PEARL x1 name=\"Day 8\"");
        assertHas(out, "slot 25: NETHER_STAR x1 name=\"Day 14\"");
        assertHas(out, "slot 31: BARRIER x1 name=\"Close\"");
        assertHas(run("Steve /daily"), "[GUI Steve] opened Daily Rewards");

        // The console cannot open the menu.
        assertHas(run("/rewards"), "[CONSOLE] DailyRewards » Only players can use this command.");

        // Bob loses the use node in both spellings, so both commands are refused and no GUI opens.
        out = run("join Bob", "perm Bob -dailyrewards.use", "perm Bob -rewardslite.use", "Bob /rewards", "Bob /daily");
        assertHas(out, "[MSG Bob] DailyRewards » You do not have permission to do that.");
        assertLacks(out, "[GUI Bob]");
    }

    @Test
    void aClickOnTheNextDayClaimsItAndNoClickOrDragMovesItems() {
        start();
        // A click on locked day 2 is cancelled and only sends a message; nothing is dispatched.
        List<String> out = run("join Steve", "Steve /rewards", "click Steve 11");
        assertHas(out, "[MSG Steve] DailyRewards » This day is not available yet.");
        assertHas(out, "[CLICK Steve] slot 11 cancelled=true");
        assertLacks(out, "[DISPATCH]");

        // A click on the ready day 1 closes the GUI, runs the reward and is still cancelled.
        out = run("click Steve 10");
        assertHas(out, "[GUI Steve] closed");
        assertHas(out, "[DISPATCH] give Steve bread 8 -> true");
        assertHas(out, "You claimed your day 1 reward!");
        assertHas(out, "[CLICK Steve] slot 10 cancelled=true");

        // After the claim, day 1 reads Claimed and day 2 shows a countdown. Slot 40 lies past the
        // 36 top slots, and that click is cancelled too. None of these clicks dispatches anything
        // or closes the GUI.
        out = run("Steve /rewards", "gui Steve", "click Steve 10", "click Steve 11", "click Steve 40");
        assertHas(out, "slot 10: BREAD x1 name=\"Day 1\" lore=[\"Claimed\"");
        assertHas(out, "slot 11: COOKED_BEEF x1 name=\"Day 2\" lore=[\"Ready in 23h");
        assertHas(out, "This day is not available yet.");
        assertHas(out, "[MSG Steve] DailyRewards » Your next reward is ready in 23h");
        assertHas(out, "[CLICK Steve] slot 40 cancelled=true");
        assertLacks(out, "[DISPATCH]");
        assertLacks(out, "closed");

        // A drag that touches a top slot is cancelled. One only over slot 40 is allowed, and slot
        // 31 closes the GUI.
        out = run("drag Steve 10 40", "drag Steve 40", "click Steve 31");
        assertHas(out, "[DRAG Steve] slots 10,40 cancelled=true");
        assertHas(out, "[DRAG Steve] slots 40 cancelled=false");
        assertHas(out, "[GUI Steve] closed");
    }

    @Test
    void claimAdvancesProgressIntoDataYmlAndTheCycleWrapsAfterItsLastDay() throws InterruptedException {
        start();
        // The second claim gets the countdown message, and the dispatched list shows exactly one
        // command ran.
        List<String> out = run("join Steve", "Steve /rewards claim", "Steve /rewards claim");
        assertHas(out, "[DISPATCH] give Steve bread 8 -> true");
        assertHas(out, "You claimed your day 1 reward!");
        assertHas(out, "[MSG Steve] DailyRewards » Your next reward is ready in 23h");
        assertEquals(List.of("give Steve bread 8"), server.dispatched());

        run("wait 40");
        // The progress reaches data.yml 40 ticks after the claim.
        awaitData("next-day: 2", "\n  streak: 1\n", "best-streak: 1", "total-claims: 1");

        // Backdating 25 hours and setting day 14 with streak 13 makes the last day claimable. That
        // claim completes the cycle, wraps next day to 1 and raises streak and best streak to 14.
        stopAndEditData("last-claim: \\d+", lastClaimHoursAgo(25), "next-day: 2", "next-day: 14",
                "\n  streak: 1\n", "\n  streak: 13\n");
        start();
        out = run("join Steve", "Steve /rewards claim", "wait 40");
        assertHas(out, "[DISPATCH] give Steve diamond 5 -> true");
        assertHas(out, "You claimed your day 14 reward!");
        assertHas(out, "You completed the reward cycle!");
        awaitData("next-day: 1\n", "\n  streak: 14\n", "best-streak: 14", "total-claims: 2");

        // One more backdate, and the wrapped day 1 is claimed without the cycle message.
        stopAndEditData("last-claim: \\d+", lastClaimHoursAgo(25));
        start();
        out = run("join Steve", "Steve /rewards claim");
        assertHas(out, "[DISPATCH] give Steve bread 8 -> true");
        assertHas(out, "You claimed your day 1 reward!");
        assertLacks(out, "completed the reward cycle");
    }

    @Test
    void infoShowsThePlayersLinesWithPlaceholdersFilled() {
        start();
        List<String> out = run("join Steve", "Steve /rewards info");
        assertHas(out, "[MSG Steve] Can claim: Yes");
        assertHas(out, "Your reward is ready to claim!");

        out = run("Steve /rewards claim", "Steve /rewards info");
        assertHas(out, "[MSG Steve] --- Your daily rewards ---");
        assertHas(out, "[MSG Steve] Next day: 2");
        assertHas(out, "[MSG Steve] Cycle: 1/14");
        assertHas(out, "[MSG Steve] Can claim: No");
        assertHas(out, "[MSG Steve] Time left: 23h 59m");
        assertHas(out, "[MSG Steve] Streak: 1 (best 1)");
        assertHas(out, "[MSG Steve] Total claims: 1");
        assertHas(out, "[MSG Steve] Your reward groups: none");
        // No unfilled % placeholder may remain in the info lines.
        assertLacks(out, "%");
        assertLacks(out, "ready to claim");
    }

    @Test
    void helpListsTheUsableLinesUnderTheTypedLabel() {
        start();
        List<String> out = run("join Steve", "Steve /rewards help");
        // Admin lines such as give and verify are left out for a plain player.
        assertHas(out, "[MSG Steve] DailyRewards v1.0.0 - commands:");
        assertHas(out, "[MSG Steve] /rewards claim - Claim your daily reward");
        assertHas(out, "[MSG Steve] /rewards info - Show your streak and next reward");
        assertLacks(out, "/rewards give");
        assertLacks(out, "/rewards verify");

        // The lines follow the typed label, so /daily help shows /daily commands only.
        out = run("Steve /daily help");
        assertHas(out, "[MSG Steve] /daily - Open the rewards menu");
        assertHas(out, "[MSG Steve] /daily claim - Claim your daily reward");
        assertLacks(out, "/rewards");

        // An unknown subcommand is answered and then followed by the help lines.
        out = run("Steve /daily bogus");
        assertHas(out, "[MSG Steve] DailyRewards » Unknown subcommand.");
        assertHas(out, "[MSG Steve] /daily help - Show this help");

        // The console does see the admin lines.
        assertHas(run("/rewards help"), "[CONSOLE] /rewards verify - Check config.yml for problems");

        // Without the claim node in either spelling, the claim line is hidden.
        out = run("join Bob", "perm Bob -dailyrewards.claim", "perm Bob -rewardslite.claim", "Bob /rewards help");
        assertHas(out, "[MSG Bob] /rewards info");
        assertLacks(out, "/rewards claim");
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() {
        start();
        run("join Steve", "join Op op", "join Bob", "perm Bob -dailyrewards.claim", "perm Bob -rewardslite.claim");
        // A plain player is offered only help, claim and info.
        assertHas(run("tab Steve /rewards "), "[TAB Steve] help, claim, info");
        assertHas(run("tab Steve /daily c"), "[TAB Steve] claim");
        // Steve cannot use give, so no completions come after it.
        assertHas(run("tab Steve /rewards give "), "[TAB Steve] (none)");
        assertHas(run("tab Bob /rewards "), "[TAB Bob] help, info");
        assertHas(run("tab Op /rewards "),
                "[TAB Op] help, claim, info, claimfor, give, preview, check, setstreak, reload, reset, verify");
        assertHas(run("tab Op /rewards give S"), "[TAB Op] Steve");
        // The days of the 14-day cycle that start with "1" are 1 and 10 to 14.
        assertHas(run("tab Op /rewards give Steve 1"), "[TAB Op] 1, 10, 11, 12, 13, 14");
        assertHas(run("tab console /rewards setstreak Steve 1"), "[TAB CONSOLE] 1, 10");
    }

    @Test
    void joinRemindsWhoCanClaimTellsALostStreakAndTheRepeatRemindsOnline() {
        // Turns the repeating reminder on with a one-minute interval.
        writeConfig("repeat:\n      enabled: false\n      interval-minutes: 30",
                "repeat:\n      enabled: true\n      interval-minutes: 1");
        start();
        String ready = "Your daily reward is ready!";
        // The join reminder arrives at tick 40, not at tick 39.
        assertLacks(run("join Steve", "wait 39"), ready);
        assertHas(run("wait 1"), "[MSG Steve] DailyRewards » " + ready);

        List<String> out = run("join Alex", "Alex /rewards claim", "wait 40");
        assertLacks(out, "[MSG Alex] DailyRewards » " + ready);
        // 40 + 40 + 1120 makes 1200 ticks, one minute after Steve joined. The repeat reaches
        // Steve, who can claim, but not Alex, who has claimed.
        out = run("wait 1120");
        assertHas(out, "[MSG Steve] DailyRewards » " + ready);
        assertLacks(out, "[MSG Alex] DailyRewards » " + ready);

        // With Alex's claim backdated 50 hours, the join sends the lost-streak message instead of
        // the ready reminder.
        stopAndEditData("last-claim: \\d+", lastClaimHoursAgo(50));
        start();
        out = run("join Alex", "wait 60");
        assertHas(out, "[MSG Alex] DailyRewards » You missed a day and lost your streak.");
        assertLacks(out, ready);
    }

    @Test
    void claimFeedbackFollowsTheEffectsSettings() {
        start();
        List<String> out = run("join Steve", "Steve /rewards claim");
        assertHas(out, "[SOUND Steve] ENTITY_PLAYER_LEVELUP");
        assertHas(out, "[PARTICLE Steve] HAPPY_VILLAGER x20");
        assertHas(out, "[TITLE Steve] Day 1 claimed! | Streak: 1");
        assertHas(out, "[MSG Steve] DailyRewards » You claimed your day 1 reward!");
        assertLacks(out, "[ACTIONBAR");

        server.stop();
        // The key-style sound must come out as its constant. The empty particle, the disabled
        // title and the enabled action bar change which feedback lines appear.
        writeConfig("sound: ENTITY_PLAYER_LEVELUP", "sound: minecraft:block.note_block.pling",
                "particle: HAPPY_VILLAGER", "particle: \"\"",
                "title:\n      enabled: true", "title:\n      enabled: false",
                "actionbar:\n      enabled: false", "actionbar:\n      enabled: true");
        start();
        out = run("join Alex", "Alex /rewards claim");
        assertHas(out, "[SOUND Alex] BLOCK_NOTE_BLOCK_PLING");
        assertHas(out, "[ACTIONBAR Alex] Day 1 claimed - streak 1");
        assertHas(out, "You claimed your day 1 reward!");
        assertLacks(out, "[PARTICLE");
        assertLacks(out, "[TITLE");
    }
}
