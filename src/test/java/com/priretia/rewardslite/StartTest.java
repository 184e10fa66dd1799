/*
 * Enabling the plug-in on an empty data folder: the bundled resources are written, nothing falls
 * into fail-safe, the bundled config validates clean, and a second start migrates nothing.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void firstStartWritesTheBundledFilesAndASecondStartChangesNothing() {
        List<String> log = start().output();
        assertLacks(log, "FAIL-SAFE");
        assertLacks(log, "[WARNING]");
        assertHas(log, "DailyRewards v1.0.0 enabled!");
        for (String name : List.of("config.yml", "messages.yml", "data.yml", "config_guide.yml", "messages_guide.yml")) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        assertEquals(bundled("config.yml"), read("config.yml"));
        List<String> verify = run("/rewards verify");
        assertHas(verify, "No problems found.");

        String config = read("config.yml");
        log = restart().output();
        assertLacks(log, "FAIL-SAFE");
        assertLacks(log, "migration applied");
        assertEquals(config, read("config.yml"));
        assertFalse(new File(dataFolder, "backups").exists());
    }
}
