/*
 * Rules of the classes the first commit called but lacked: name lookups that accept key-style
 * and older names and answer null otherwise, the time-left format, the full-inventory policy's
 * parsing, which streak windows count as expired, and what a claim snapshot writes.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.junit.jupiter.api.Test;

/**
 * These tests start no server and call the classes directly, comparing results with server enum
 * constants.
 */
class FilledGapsTest {

    @Test
    void lookupsAcceptKeyStyleAndOlderNamesAndAnswerNullForUnknownOrBlank() {
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, CompatUtils.getSound("minecraft:entity.player.levelup"));
        // The lower-case older name is mapped through the legacy table to HAPPY_VILLAGER.
        assertEquals(Particle.HAPPY_VILLAGER, CompatUtils.getParticle("villager_happy"));
        assertEquals(Material.DIAMOND, CompatUtils.getMaterial("minecraft:diamond"));
        // DAMAGE_ALL resolves to SHARPNESS, and the resolution carries its server maximum of 5.
        CompatUtils.EnchantmentResolution sharpness = CompatUtils.resolveEnchantment("DAMAGE_ALL");
        assertEquals(Enchantment.SHARPNESS, sharpness.enchantment());
        assertEquals(5, sharpness.maxLevel());
        assertEquals(Enchantment.UNBREAKING, CompatUtils.getGlowEnchantment());
        assertNull(CompatUtils.getSound(""));
        assertNull(CompatUtils.getParticle("no_such_particle"));
        assertNull(CompatUtils.getMaterial(" "));
        assertNull(CompatUtils.resolveEnchantment("no_such_enchantment"));
    }

    @Test
    void timeLeftDropsLeadingZeroUnits() {
        assertEquals("0s", TimeUtils.format(-5));
        assertEquals("59s", TimeUtils.format(59));
        assertEquals("1m 2s", TimeUtils.format(62));
        // Once hours are present, zero minutes and zero seconds are still printed.
        assertEquals("1h 0m 0s", TimeUtils.format(3600));
        // Long.MAX_VALUE / 1000 is 9223372036854775 seconds. That gives 2562047788015 hours with
        // 775 seconds left over, which is 12 minutes 55 seconds. Only division is used, so nothing
        // overflows.
        assertEquals("2562047788015h 12m 55s", TimeUtils.format(Long.MAX_VALUE / 1000));
    }

    @Test
    void fullInventoryPolicyParsesTrimmedHyphenatedTextAndFallsBackToDrop() {
        // " discard " is trimmed. "keep" is unknown and the Integer 3 is not a String, so both
        // give DROP.
        assertEquals(ItemDeliveryPolicy.DISCARD, ItemDeliveryPolicy.parse(" discard "));
        assertEquals(ItemDeliveryPolicy.DROP, ItemDeliveryPolicy.parse("keep"));
        assertEquals(ItemDeliveryPolicy.DROP, ItemDeliveryPolicy.parse(3));
        assertTrue(ItemDeliveryPolicy.isRecognized("Fail"));
        assertFalse(ItemDeliveryPolicy.isRecognized("keep"));
        assertFalse(ItemDeliveryPolicy.isRecognized(null));
    }

    @Test
    void anyMissedWindowExpiresTheStreakWithoutProtection() {
        assertFalse(new ClaimTiming(true, 0L, StreakContinuity.VALID).streakWindowExpired());
        // A single missed window counts as expired too.
        assertTrue(new ClaimTiming(true, 0L, StreakContinuity.ONE_WINDOW_MISSED).streakWindowExpired());
    }

    @Test
    void snapshotWritesThePlayersProgressAndDropsTheOldCycleBackupInASevenDayCycle() {
        UUID id = UUID.randomUUID();
        YamlConfiguration data = new YamlConfiguration();
        // The backup key is set up front. With clearCycleBackup true, applyTo removes the whole
        // cycle-backup section.
        data.set(id + ".cycle-backup.14-next-day", 9);
        ClaimProgressSnapshot snapshot = new ClaimProgressSnapshot(
                id, 1000L, 3, 2, 5, 7, "2026-12-17", List.of(2), 1, true);
        snapshot.applyTo(data);
        String once = data.saveToString();
        snapshot.applyTo(data);

        // A second apply gives identical saved text.
        assertEquals(once, data.saveToString());
        assertFalse(data.contains(id + ".cycle-backup"));
        assertEquals(1000L, data.getLong(id + ".last-claim", 0L));
        assertEquals(3, data.getInt(id + ".next-day", 0));
        assertEquals(List.of(2), data.getIntegerList(id + ".streak-bonuses"));
    }
}
