/*
 * Checks the plugin's runtime config and messages file for mistakes, records each problem as a
 * WARNING or ERROR finding, and logs it. Along the way it builds the parsed item rewards, random
 * reward pools and per-day reward groups that the rest of the plugin reads through the getters.
 * validateAll resets all state and then runs the checks in a fixed order. Items are parsed first
 * into a map keyed by config path. Pools read that map, and the pool graph and reward groups read
 * the pools. Day, fallback and streak-bonus command checks then read items, pools and groups.
 */
package com.priretia.rewardslite;

import com.priretia.rewardslite.rewardgroup.RewardGroup;
import com.priretia.rewardslite.rewardpool.RandomRewardEntry;
import com.priretia.rewardslite.rewardpool.RandomRewardPool;
import com.priretia.rewardslite.rewardpool.RandomRewardResolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds the mutable state of one validation pass. It is not thread-confined by anything shown
 * here, so callers should read the getters only after validateAll has returned.
 */
public class MessageValidatorPro {

    private final RewardsLite plugin;
    private final Logger log;
    /**
     * Valid pools keyed by their normalized name, filled only by validateRewardPools. Every later
     * pool reference check looks names up here, so this map must be complete before
     * validateRewardPoolGraph and the command checks run.
     */
    private final Map<String, RandomRewardPool> validatedRewardPools = new LinkedHashMap<>();
    /**
     * Valid reward groups per day number from 1 to 14, each list immutable. A day with no valid
     * group is absent rather than mapped to an empty list, so callers use getOrDefault with an
     * empty list.
     */
    private final Map<Integer, List<RewardGroup>> validatedRewardGroups = new LinkedHashMap<>();
    /**
     * Findings in the order they were raised; warn and severe are the only writers.
     */
    private final List<ValidationFinding> findings = new ArrayList<>();
    /**
     * Parsed item lists keyed by the exact config path of their items list, such as days.3.items.
     * Only non-empty results are stored, so getOrDefault(path, List.of()).isEmpty() is how other
     * checks ask whether a place has usable items.
     */
    private final Map<String, List<ItemReward>> validatedItemRewards = new LinkedHashMap<>();
    /**
     * Stays true unless reward-pools.enabled is an explicit boolean false. validatePoolReference
     * reads it to report references as disabled instead of unknown.
     */
    private boolean rewardPoolsEnabled = true;

    public MessageValidatorPro(RewardsLite plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Can be run again: every collection and the pools flag are reset first, so a reload never
     * mixes findings or parsed rewards from an earlier pass.
     */
    public void validateAll() {
        findings.clear();
        validatedItemRewards.clear();
        validatedRewardPools.clear();
        validatedRewardGroups.clear();
        rewardPoolsEnabled = true;

        // The order matters. validateItemRewards must come before pools, groups, commands,
        // fallback and streak bonuses, because they look up parsed items by path.
        // validateRewardPools must come before the graph and group checks, because references are
        // checked against validatedRewardPools. validateRewardGroups must come before
        // validateCommands, which decides group-only days from validatedRewardGroups.
        validateMessagesStructure();
        validateSettings();
        validateItemRewards();
        validateRewardPools();
        validateRewardPoolGraph();
        validateRewardGroups();
        validateDaysSection();
        validateMaterials();
        validateCommands();
        validateFallbackReward();
        validateSounds();
        validateParticles();
        validateCustomModelData();
        validateMultipliers();
        validateStreakBonuses();
    }

    /**
     * Returns an unmodifiable copy, so a later validateAll that clears the field does not change a
     * map already handed out.
     */
    public Map<String, RandomRewardPool> getValidatedRewardPools() {
        return Map.copyOf(validatedRewardPools);
    }

    public boolean areRewardPoolsEnabled() {
        return rewardPoolsEnabled;
    }

    /**
     * Same copying rule as the pools getter. The per-day lists inside were already stored as
     * immutable copies.
     */
    public Map<Integer, List<RewardGroup>> getValidatedRewardGroups() {
        return Map.copyOf(validatedRewardGroups);
    }

    /**
     * List.copyOf keeps the order of discovery and isolates the caller from the next validateAll.
     */
    public List<ValidationFinding> getFindings() {
        return List.copyOf(findings);
    }

    /**
     * Looks for language sections wrongly placed inside other language sections. A missing
     * messages file yields no findings at all.
     */
    private void validateMessagesStructure() {
        FileConfiguration messages = plugin.getMessages();
        if (messages == null) return;

        // Only these six codes are inspected. Top-level sections under other names are neither
        // checked nor reported here.
        List<String> knownLanguages = List.of("en", "es", "fr", "de", "it", "pt-br");

        for (String language : knownLanguages) {
            ConfigurationSection section = messages.getConfigurationSection(language);
            if (section == null) continue;

            // Detect accidentally nested files like pt-br.pt-br
            for (String nestedLanguage : knownLanguages) {
                // Every known code is tested inside every known section. Both pt-br.pt-br and a
                // cross nesting such as en.fr are therefore reported, once per pair found.
                if (section.isConfigurationSection(nestedLanguage)) {
                    warn("messages.nested-language-section", "messages.yml contains nested language section '"
                            + language + "." + nestedLanguage + "'. Language sections must be top-level only.");
                }
            }
        }
    }

    /**
     * Only reports; nothing here writes back to the config. Each read uses the same default that
     * the related warning text describes, so an absent key never produces a finding by itself.
     */
    private void validateSettings() {
        FileConfiguration config = plugin.getRuntimeConfig();

        // An absent key yields "en", so the empty warning fires only for a value that is present
        // but blank. The section lookup lowercases with Locale.ROOT, so "EN" matches an "en"
        // section. The unknown-language test is skipped when no messages file is loaded.
        String lang = config.getString("settings.default-language", "en");
        if (lang == null || lang.isBlank()) {
            warn("settings.default-language.empty", "settings.default-language is empty. The plugin will fall back to 'en'.");
        } else if (plugin.getMessages() != null && plugin.getMessages().getConfigurationSection(lang.toLowerCase(Locale.ROOT)) == null) {
            warn("settings.default-language.unknown", "settings.default-language is set to '" + lang + "', but that language section does not exist in messages.yml.");
        }

        // The raw object, not a getInt result, is handed to RewardLimits, so the check sees the
        // value exactly as configured, including its type or absence.
        Object configuredCycleLength = config.get("settings.cycle-length");
        if (!RewardLimits.isSupportedCycleValue(configuredCycleLength)) {
            warn("settings.cycle-length.invalid", "settings.cycle-length must be 7 or 14. Runtime will use 14.");
        }

        // Shared upper bound for the cooldown, grace and combined-window checks below.
        long maxSafeHours = 2562047788015L;
        // Defaults to 24 when absent. Zero or less gets the too-low warning and values above
        // maxSafeHours get too-large; a value can trigger at most one of them.
        long cooldownHours = config.getLong("settings.timing.cooldown-hours", 24);
        if (cooldownHours < 1) {
            warn("settings.timing.cooldown.too-low", "settings.timing.cooldown-hours is lower than 1. Runtime will force it to 1.");
        } else if (cooldownHours > maxSafeHours) {
            warn("settings.timing.cooldown.too-large", "settings.timing.cooldown-hours is too large. Runtime will clamp it to the maximum safe value.");
        }

        Object configuredClaimMode = config.get("settings.timing.claim-mode");
        // Starts at DEFAULT so that, when the configured mode is invalid, the later mode-dependent
        // checks still run as if the default mode were set rather than being skipped.
        ClaimEligibilityMode claimMode = ClaimEligibilityMode.DEFAULT;
        if (!ClaimEligibilityMode.isValid(configuredClaimMode)) {
            severe("settings.timing.claim-mode.invalid", "settings.timing.claim-mode must be COOLDOWN or CALENDAR_DAY."
                    + " Configured value: '" + configuredClaimMode + "'.");
        } else {
            claimMode = ClaimEligibilityMode.parse(configuredClaimMode);
        }

        // The bounds repeat the earlier checks so only an in-range cooldown gets this hint. For
        // example, a cooldown of 12 in COOLDOWN mode warns. A cooldown of 0 does not, since it
        // already got too-low, and 12 in CALENDAR_DAY mode does not either.
        if (claimMode == ClaimEligibilityMode.COOLDOWN
                && cooldownHours >= 1
                && cooldownHours <= maxSafeHours
                && cooldownHours < 24) {
            warn("settings.timing.cooldown.below-day",
                    "settings.timing.cooldown-hours is lower than 24. Each valid claim increases the streak, so streaks and streak bonuses may progress faster than real calendar days.");
        }

        // Timezone and reset time matter only in CALENDAR_DAY mode. Bad values are errors there
        // and are not checked at all in COOLDOWN mode.
        if (claimMode == ClaimEligibilityMode.CALENDAR_DAY) {
            String configuredTimezone = config.getString("daily-rewards.timezone", "server");
            if (!CalendarDayPolicyConfig.isValidZoneId(configuredTimezone)) {
                severe("daily-rewards.timezone.invalid", "daily-rewards.timezone must be 'server', 'utc' or a valid IANA zone ID."
                        + " Configured value: '" + configuredTimezone + "'.");
            }

            String configuredResetTime = config.getString("daily-rewards.daily-reset-time", "04:00");
            if (!CalendarDayPolicyConfig.isValidResetTime(configuredResetTime)) {
                severe("daily-rewards.daily-reset-time.invalid", "daily-rewards.daily-reset-time must use 24-hour HH:mm format."
                        + " Configured value: '" + configuredResetTime + "'.");
            }
        }

        // Defaults to 24. Zero is accepted as no grace; only negative and oversized values warn.
        long streakGraceHours = config.getLong("settings.timing.streak-grace-hours", 24);
        if (streakGraceHours < 0) {
            warn("settings.timing.streak-grace.negative", "settings.timing.streak-grace-hours is negative. Runtime will force it to 0.");
        } else if (streakGraceHours > maxSafeHours) {
            warn("settings.timing.streak-grace.too-large", "settings.timing.streak-grace-hours is too large. Runtime will clamp it to the maximum safe value.");
        }

        // maxSafeHours - streakGraceHours is compared instead of adding the two, so the test
        // cannot overflow. With grace set to maxSafeHours - 10, a cooldown of 11 warns and 10 does
        // not. The upper bounds are rechecked so values already reported as too large are not
        // reported again.
        if (claimMode == ClaimEligibilityMode.COOLDOWN
                && cooldownHours > 0
                && streakGraceHours > 0
                && cooldownHours <= maxSafeHours
                && streakGraceHours <= maxSafeHours
                && cooldownHours > maxSafeHours - streakGraceHours) {
            warn("settings.timing.window.too-large", "settings.timing.cooldown-hours + settings.timing.streak-grace-hours is extremely large."
                    + " Runtime uses overflow-safe streak windows, but these values are not recommended.");
        }

        // Defaults to 7. Only values below 1 warn, so 0 and negatives are reported, while any
        // positive interval passes.
        int streakProtectionEarnEvery = config.getInt("settings.streak-protection.earn-every-streak-days", 7);
        if (streakProtectionEarnEvery < 1) {
            warn("settings.streak-protection.earn-every.invalid",
                    "settings.streak-protection.earn-every-streak-days is lower than 1. Runtime will force it to 1.");
        }
        // Zero is allowed, meaning no protections can be stored; only negatives warn.
        int streakProtectionMaximum = config.getInt("settings.streak-protection.maximum-stored", 2);
        if (streakProtectionMaximum < 0) {
            warn("settings.streak-protection.maximum-stored.invalid",
                    "settings.streak-protection.maximum-stored is negative. Runtime will force it to 0.");
        }

        // Defaults to 10 minutes; 0 or a negative value warns.
        int autosaveMinutes = config.getInt("settings.autosave.interval-minutes", 10);
        if (autosaveMinutes < 1) {
            warn("settings.autosave.interval.too-low", "settings.autosave.interval-minutes is lower than 1. Runtime will force it to 1.");
        }

        // The interval is checked by its own method, because it needs whole-number and upper-bound
        // handling the generic helpers do not give.
        validateBooleanSetting("settings.claim-reminder.repeat.enabled", "Periodic claim reminder enabled");
        validateClaimReminderInterval(config);

        // Only negative delays are reported; zero is accepted.
        long joinDelay = config.getLong("settings.join-notification.delay", 40);
        if (joinDelay < 0) {
            warn("settings.join-notification.delay.negative", "settings.join-notification.delay is negative. Runtime should force it to 0.");
        }

        long streakLossDelay = config.getLong("settings.streak-loss-notification.delay", 60);
        if (streakLossDelay < 0) {
            warn("settings.streak-loss-notification.delay.negative", "settings.streak-loss-notification.delay is negative. Runtime should force it to 0.");
        }

        // The raw object is passed so a missing key, a wrong type or an unknown name are all
        // judged by RewardDeliveryPolicy.isRecognized.
        Object deliveryPolicy = config.get("settings.command-delivery.success-policy");
        if (!RewardDeliveryPolicy.isRecognized(deliveryPolicy)) {
            warn("settings.command-delivery.policy.invalid", "settings.command-delivery.success-policy must be ANY_SUCCESS, BASE_REQUIRED or ALL_DISPATCHED."
                    + " Runtime will use " + RewardDeliveryPolicy.DEFAULT.name() + ".");
        }

        // Checked only when the key is set in the file itself (ignoreDefault true), so a value
        // supplied by defaults alone is never reported.
        if (config.contains("item-delivery.full-inventory-policy", true)) {
            Object itemPolicy = config.get("item-delivery.full-inventory-policy");
            if (!ItemDeliveryPolicy.isRecognized(itemPolicy)) {
                warn("item-delivery.full-inventory-policy.invalid", "item-delivery.full-inventory-policy must be DROP, FAIL or DISCARD."
                        + " Runtime will use " + ItemDeliveryPolicy.DEFAULT.name() + ".");
            }
        }

        // The close button falls back to BARRIER; the filler material is checked later in
        // validateMaterials.
        validateGuiItemMaterial("settings.gui.close-button.material", "Close button", "BARRIER");
        validateOptionalCustomModelData("settings.gui.close-button.custom-model-data", "Close button");
        validateOptionalCustomModelData("settings.gui.filler.custom-model-data", "GUI filler");

        // The title and action bar flags and tick counts go through the generic helpers, which
        // skip keys not present in the file.
        validateBooleanSetting("settings.effects.title.enabled", "Claim title enabled");
        validateNonNegativeIntegerSetting("settings.effects.title.fade-in-ticks", "Claim title fade-in ticks");
        validateNonNegativeIntegerSetting("settings.effects.title.stay-ticks", "Claim title stay ticks");
        validateNonNegativeIntegerSetting("settings.effects.title.fade-out-ticks", "Claim title fade-out ticks");
        validateBooleanSetting("settings.effects.actionbar.enabled", "Claim action bar enabled");
    }

    /**
     * Skips absent keys. Otherwise it accepts only finite whole numbers from 1 up to
     * maxSafeMinutes. The text "10" is not a Number and warns as invalid, 2.5 warns as invalid, 0
     * warns as too low, and 60 or 60.0 pass.
     */
    private void validateClaimReminderInterval(FileConfiguration config) {
        String path = "settings.claim-reminder.repeat.interval-minutes";
        if (!config.contains(path, true)) return;

        Object rawValue = config.get(path);
        if (!(rawValue instanceof Number number)) {
            warn("settings.claim-reminder.repeat.interval.invalid",
                    path + " must be a whole number of at least 1 minute. Runtime will use 30.");
            return;
        }

        double numericValue = number.doubleValue();
        long maxSafeMinutes = 7686143364045646L;
        // Math.rint rounds to the nearest whole value, so equality holds only for whole numbers.
        // Non-finite values are rejected first, and both cases share the invalid code.
        if (!Double.isFinite(numericValue) || numericValue != Math.rint(numericValue)) {
            warn("settings.claim-reminder.repeat.interval.invalid",
                    path + " must be a whole number of at least 1 minute. Runtime will use 30.");
        } else if (numericValue < 1D) {
            warn("settings.claim-reminder.repeat.interval.too-low",
                    path + " is lower than 1. Runtime will use 30.");
        } else if (numericValue > maxSafeMinutes) {
            warn("settings.claim-reminder.repeat.interval.too-large",
                    path + " is too large for a safe Bukkit scheduler period. Runtime will use 30.");
        }
    }

    /**
     * Only values set in the file are checked. The text "true" loaded as a String is not a Boolean
     * and warns. All calls share one finding code, so the label is the only thing telling them
     * apart.
     */
    private void validateBooleanSetting(String path, String label) {
        if (!plugin.getRuntimeConfig().contains(path, true)) return;
        Object rawValue = plugin.getRuntimeConfig().get(path);
        if (!(rawValue instanceof Boolean)) {
            warn("settings.boolean.invalid", label + " must be true or false. Runtime will use its bundled fallback.");
        }
    }

    /**
     * Accepts whole numbers from 0 to Integer.MAX_VALUE given as any Number type; everything else
     * warns with one shared code.
     */
    private void validateNonNegativeIntegerSetting(String path, String label) {
        if (!plugin.getRuntimeConfig().contains(path, true)) return;

        Object rawValue = plugin.getRuntimeConfig().get(path);
        if (!(rawValue instanceof Number number)) {
            warn("settings.non-negative-integer.invalid", label
                    + " must be a non-negative integer. Runtime will use its bundled fallback.");
            return;
        }

        double decimalValue = number.doubleValue();
        long integerValue = number.longValue();
        // decimalValue != integerValue compares the double with the truncated long, which catches
        // fractions: 3.0 passes and 3.5 fails. A value such as 2147483648 fails the last test, and
        // -1 fails the sign test.
        if (!Double.isFinite(decimalValue)
                || decimalValue != integerValue
                || integerValue < 0
                || integerValue > Integer.MAX_VALUE) {
            warn("settings.non-negative-integer.invalid", label
                    + " must be a non-negative integer. Runtime will use its bundled fallback.");
        }
    }

    /**
     * An absent key yields the fallback, so the empty warning only fires for a blank value that is
     * present. The name is upper-cased before lookup, so "barrier" is accepted. AIR and materials
     * that are not items are rejected even though Material knows them.
     */
    private void validateGuiItemMaterial(String path, String label, String fallback) {
        String materialName = plugin.getRuntimeConfig().getString(path, fallback);
        if (materialName == null || materialName.isBlank()) {
            warn("settings.gui.item-material.empty", label + " material is empty. Runtime will fallback to " + fallback + ".");
            return;
        }

        Material material = Material.getMaterial(materialName.toUpperCase(Locale.ROOT));
        if (material == null || material == Material.AIR || !material.isItem()) {
            warn("settings.gui.item-material.invalid", label
                    + " material '" + materialName + "' is not a valid inventory item. Runtime will fallback to " + fallback + ".");
        }
    }

    /**
     * Uses contains(path) without ignoreDefault, so a value that comes only from defaults is also
     * checked. Accepts -1 and 0 to Integer.MAX_VALUE. Fractions are cut by longValue before the
     * range test, so 5.7 is judged as 5 and passes.
     */
    private void validateOptionalCustomModelData(String path, String label) {
        if (!plugin.getRuntimeConfig().contains(path)) return;

        Object rawValue = plugin.getRuntimeConfig().get(path);
        if (!(rawValue instanceof Number number)) {
            warn("settings.gui.custom-model-data.type-invalid", label
                    + " CustomModelData must be an integer or -1 to disable it. Value will be ignored.");
            return;
        }

        long value = number.longValue();
        if (value < -1 || value > Integer.MAX_VALUE) {
            warn("settings.gui.custom-model-data.range-invalid", label
                    + " CustomModelData must be -1 or a non-negative integer. Value will be ignored.");
        }
    }

    /**
     * Parses every items list the later checks read: fallback, each numeric day, each day's reward
     * groups, each pool entry and each streak bonus. Paths are built from the raw keys in the same
     * way validateRewardPools, validateRewardGroups, validateCommands and validateStreakBonuses
     * build them, so the path lookups agree. Unlike validateRewardGroups, the day range is not
     * limited here.
     */
    private void validateItemRewards() {
        FileConfiguration config = plugin.getRuntimeConfig();

        parseAndRecordItems(config, "fallback-reward.items");

        ConfigurationSection days = config.getConfigurationSection("days");
        if (days != null) {
            for (String dayKey : days.getKeys(false)) {
                if (!isNumeric(dayKey)) continue;
                parseAndRecordItems(config, "days." + dayKey + ".items");

                ConfigurationSection groups = config.getConfigurationSection("days." + dayKey + ".reward-groups");
                if (groups != null) {
                    for (String groupKey : groups.getKeys(false)) {
                        parseAndRecordItems(config, "days." + dayKey + ".reward-groups." + groupKey + ".items");
                    }
                }
            }
        }

        ConfigurationSection pools = config.getConfigurationSection("reward-pools");
        if (pools != null) {
            for (String poolKey : pools.getKeys(false)) {
                // The enabled flag shares the reward-pools section with pool names, so it is
                // skipped by name, ignoring case.
                if (poolKey.equalsIgnoreCase("enabled")) continue;
                ConfigurationSection pool = pools.getConfigurationSection(poolKey);
                if (pool == null) continue;
                // Every key under a pool is treated as an entry here, whether or not it is a
                // section; validateRewardPools is what reports entries that are not sections.
                for (String entryKey : pool.getKeys(false)) {
                    parseAndRecordItems(config, "reward-pools." + poolKey + "." + entryKey + ".items");
                }
            }
        }

        ConfigurationSection bonuses = config.getConfigurationSection("streak-bonuses.bonuses");
        if (bonuses != null) {
            for (String key : bonuses.getKeys(false)) {
                parseAndRecordItems(config, "streak-bonuses.bonuses." + key + ".items");
            }
        }
    }

    /**
     * Stores the list only when non-empty, so an items list whose entries all fail leaves no
     * record and callers treat the place as having no items. Each parser issue becomes a warning
     * carrying the parser's own code and text.
     */
    private void parseAndRecordItems(ConfigurationSection root, String path) {
        ItemRewardParser.ParsedItems parsed = ItemRewardParser.parseItems(root, path);
        if (!parsed.items().isEmpty()) {
            validatedItemRewards.put(path, parsed.items());
        }
        for (ItemRewardParser.ItemParseIssue issue : parsed.issues()) {
            warn(issue.code(), issue.detail());
        }
    }

    /**
     * Builds RandomRewardPool objects from reward-pools, keeping only entries with a valid weight
     * and a non-empty plan. Pool references inside entries are kept here and checked later by
     * validateRewardPoolGraph once every pool is known.
     */
    private void validateRewardPools() {
        FileConfiguration config = plugin.getRuntimeConfig();
        ConfigurationSection root = config.getConfigurationSection("reward-pools");
        // A missing section leaves pools enabled with no pools. A reward-pools key that exists but
        // is not a section also warns, and every later reference is then reported as unknown.
        if (root == null) {
            if (config.contains("reward-pools")) {
                warn("reward-pools.section.invalid", "reward-pools must be a configuration section."
                        + " Reward pool references will be unavailable.");
            }
            rewardPoolsEnabled = true;
            return;
        }

        // A non-boolean enabled value warns and keeps pools on. Only an explicit false turns them
        // off; getBoolean with default true covers the absent case.
        if (root.contains("enabled") && !(root.get("enabled") instanceof Boolean)) {
            warn("reward-pools.enabled.invalid", "reward-pools.enabled must be true or false. Runtime will use true.");
            rewardPoolsEnabled = true;
        } else {
            rewardPoolsEnabled = root.getBoolean("enabled", true);
        }

        for (String poolKey : root.getKeys(false)) {
            if (poolKey.equalsIgnoreCase("enabled")) continue;

            // Pools are keyed by normalized name, so references are matched after the same
            // normalization. When two keys normalize alike, the first one processed is kept and
            // later ones warn.
            String normalizedPoolName = RandomRewardResolver.normalizePoolName(poolKey);
            if (normalizedPoolName.isEmpty()) {
                warn("reward-pool.name.empty", "reward-pools contains an empty pool name. The pool will be ignored.");
                continue;
            }
            if (validatedRewardPools.containsKey(normalizedPoolName)) {
                warn("reward-pool.name.duplicate", "Reward pool '" + poolKey + "' duplicates another pool name when compared case-insensitively."
                        + " The duplicate will be ignored.");
                continue;
            }

            ConfigurationSection poolSection = root.getConfigurationSection(poolKey);
            if (poolSection == null) {
                warn("reward-pool.section.invalid", "Reward pool '" + poolKey + "' must be a configuration section. The pool will be ignored.");
                continue;
            }

            List<RandomRewardEntry> validEntries = new ArrayList<>();
            long totalWeight = 0;
            // An empty pool is reported as empty rather than as having no valid entries, and it is
            // skipped before any entry work.
            if (poolSection.getKeys(false).isEmpty()) {
                warn("reward-pool.empty", "Reward pool '" + poolKey + "' is empty and cannot be used.");
                continue;
            }

            // An entry that fails the section, weight or plan test is dropped on its own; the
            // remaining entries of the pool are still built.
            for (String entryKey : poolSection.getKeys(false)) {
                ConfigurationSection entrySection = poolSection.getConfigurationSection(entryKey);
                String entryLabel = "Reward pool '" + poolKey + "', entry '" + entryKey + "'";
                if (entrySection == null) {
                    warn("reward-pool.entry.section.invalid", entryLabel + " must be a configuration section and will be ignored.");
                    continue;
                }

                Integer weight = readOptionalRewardPoolWeight(entrySection, entryLabel);
                if (weight == null) continue;

                String itemsPath = "reward-pools." + poolKey + "." + entryKey + ".items";
                // Items come from validateItemRewards under the same path string. Knowing whether
                // items exist lets readRewardPoolCommands stay quiet about missing commands for an
                // entry that has only items.
                List<ItemReward> items = validatedItemRewards.getOrDefault(itemsPath, List.of());
                List<String> commands = readRewardPoolCommands(entrySection, entryLabel, !items.isEmpty());
                RewardPlan plan = new RewardPlan(commands, items);
                // An empty plan is dropped without a warning of its own here;
                // readRewardPoolCommands has already reported missing or invalid commands when no
                // items exist.
                if (plan.isEmpty()) continue;

                // Written as a subtraction so the test itself cannot overflow. Only the entry that
                // would push the total past Long.MAX_VALUE is dropped, and earlier entries keep
                // their weights.
                if (Long.MAX_VALUE - totalWeight < weight) {
                    warn("reward-pool.weight.total-overflow", "Reward pool '" + poolKey + "' has a total weight that is too large."
                            + " Entry '" + entryKey + "' will be ignored.");
                    continue;
                }
                totalWeight += weight;
                validEntries.add(new RandomRewardEntry(entryKey, weight, plan));
            }

            // A pool is published only with at least one entry. Entries weighted 1, 2 and 3 give a
            // stored total of 6, which RandomRewardPool receives as given.
            if (validEntries.isEmpty() || totalWeight < 1) {
                warn("reward-pool.no-valid-entries", "Reward pool '" + poolKey + "' has no valid entries and cannot be used.");
                continue;
            }

            // Keyed by the normalized name but built with the original key, which later appears
            // through name() in graph warnings.
            validatedRewardPools.put(normalizedPoolName, new RandomRewardPool(
                    poolKey,
                    validEntries,
                    totalWeight
            ));
        }
    }

    /**
     * An absent weight means 1. Only whole-number boxed types are accepted, so 2.0 (a Double) is
     * rejected even though it is whole. Accepted values lie in 1 to Integer.MAX_VALUE; 0, -3 and
     * 3000000000 all warn. Returning null tells the caller to drop the entry.
     */
    private Integer readOptionalRewardPoolWeight(ConfigurationSection entry, String label) {
        if (!entry.contains("weight")) return 1;

        Object raw = entry.get("weight");
        if (raw instanceof Byte || raw instanceof Short || raw instanceof Integer || raw instanceof Long) {
            long longValue = ((Number) raw).longValue();
            if (longValue >= 1L && longValue <= Integer.MAX_VALUE) {
                return (int) longValue;
            }
        }

        warn("reward-pool.entry.weight.invalid", label + " has an invalid weight '" + raw
                + "'. Expected an integer greater than 0; the entry will be ignored.");
        return null;
    }

    /**
     * Returns the commands to keep and warns about each dropped one. Pool references are kept
     * without the other checks, since pools defined later in the file are not yet in
     * validatedRewardPools. The missing and no-valid warnings are given only when the entry has no
     * items, because items alone make a usable entry.
     */
    private List<String> readRewardPoolCommands(ConfigurationSection entry, String label, boolean hasValidItems) {
        if (!entry.contains("commands")) {
            if (!hasValidItems) {
                warn("reward-pool.entry.commands.missing", label + " has no commands or valid items and will be ignored.");
            }
            return List.of();
        }
        if (!entry.isList("commands")) {
            warn("reward-pool.entry.commands.not-list", label + " commands must be a YAML list. Invalid commands will be ignored.");
            return List.of();
        }

        // The default is a fallback only; isList was already confirmed above.
        List<?> rawCommands = entry.getList("commands", List.of());
        List<String> validCommands = new ArrayList<>();
        for (Object raw : rawCommands) {
            if (!(raw instanceof String command)) {
                warn("reward-pool.entry.command.non-text", label
                        + " contains a non-text command and it will be ignored.");
                continue;
            }

            String trimmed = command.trim();
            if (trimmed.isEmpty()) {
                warn("reward-pool.entry.command.empty", label + " contains an empty command line and it will be ignored.");
                continue;
            }

            // Kept as written. Emptiness, unknown targets and cycles are checked in
            // validateRewardPoolGraph against the finished pool map.
            if (RandomRewardResolver.isPoolReference(trimmed)) {
                validCommands.add(trimmed);
                continue;
            }
            // The slash is only reported; the command is kept with it, and the checks below
            // receive it as well.
            if (trimmed.startsWith("/")) {
                warn("reward-pool.entry.command.leading-slash", label
                        + " contains a command starting with '/'. Leading slash will be trimmed at runtime.");
            }
            // These checks only warn; the command is kept whatever they report. Pool entries also
            // get the automatic-scaling check, unlike reward group commands.
            validateKnownExternalCommand(label, trimmed);
            validateSuspiciousCommandExpression(label, trimmed);
            validateAmountTokens(label, trimmed);
            validateAutomaticScalingSyntax(label, trimmed);
            validCommands.add(trimmed);
        }

        // Warned only when nothing at all is usable. The empty list is still returned, so the
        // caller's RewardPlan decides whether the entry survives.
        if (validCommands.isEmpty() && !hasValidItems) {
            warn("reward-pool.entry.commands.no-valid", label + " has no valid commands or items and will be ignored.");
        }
        return validCommands;
    }

    /**
     * Builds a graph of references between valid pools, reporting empty and unknown references as
     * it goes. It then walks the graph depth-first from every pool to report cycles and chains
     * deeper than 16. Unknown references are left out of the graph, so they never appear in a
     * reported cycle.
     */
    private void validateRewardPoolGraph() {
        if (validatedRewardPools.isEmpty()) return;

        Map<String, Set<String>> graph = new LinkedHashMap<>();
        for (Map.Entry<String, RandomRewardPool> poolEntry : validatedRewardPools.entrySet()) {
            String poolName = poolEntry.getKey();
            Set<String> dependencies = new LinkedHashSet<>();
            for (RandomRewardEntry entry : poolEntry.getValue().entries()) {
                for (String command : entry.plan().commands()) {
                    if (!RandomRewardResolver.isPoolReference(command)) continue;

                    String referencedName = RandomRewardResolver.extractPoolName(command);
                    String normalizedReference = RandomRewardResolver.normalizePoolName(referencedName);
                    // The label uses the pool's original name and entry id, not the normalized
                    // key, so the message matches the config.
                    String label = "Reward pool '" + poolEntry.getValue().name() + "', entry '" + entry.id() + "'";

                    if (normalizedReference.isEmpty()) {
                        warn("reward-pool.nested-reference.empty", label
                                + " contains an empty nested pool reference. It will fail safely at runtime.");
                        continue;
                    }
                    if (!validatedRewardPools.containsKey(normalizedReference)) {
                        warn("reward-pool.nested-reference.unknown", label
                                + " references unknown or invalid nested reward pool '" + referencedName
                                + "'. That reference will fail safely at runtime.");
                        continue;
                    }
                    dependencies.add(normalizedReference);
                }
            }
            graph.put(poolName, dependencies);
        }

        // The report sets are shared by every starting pool, so an identical path string is warned
        // once. Rotations of one cycle, such as a -> b -> a and b -> a -> b, are different strings
        // and are each reported. Each walk gets a fresh path and active set.
        Set<String> reportedCycles = new HashSet<>();
        Set<String> reportedDepthPaths = new HashSet<>();
        for (String poolName : graph.keySet()) {
            inspectRewardPoolPath(poolName, graph, new ArrayDeque<>(),
                    new HashSet<>(), reportedCycles, reportedDepthPaths);
        }
    }

    /**
     * Depth-first walk. path holds the chain from the start pool, and active holds the same names
     * as a set for quick cycle tests. Both are pushed on entry and popped on exit, so they only
     * ever describe the current branch. With a referencing b and b referencing a, starting at a
     * gives path [a, b], finds a active and reports "a -> b -> a".
     */
    private void inspectRewardPoolPath(String current, Map<String, Set<String>> graph,
                                       Deque<String> path, Set<String> active,
                                       Set<String> reportedCycles, Set<String> reportedDepthPaths) {
        // Tested before pushing, so the walk stops when 16 names are already on the path. A chain
        // p1 to p17 reports "p1 -> ... -> p16 -> p17" and goes no deeper.
        if (path.size() >= RandomRewardResolver.MAX_NESTED_POOL_DEPTH) {
            String depthPath = String.join(" -> ", path) + " -> " + current;
            if (reportedDepthPaths.add(depthPath)) {
                warn("reward-pool.nesting.too-deep", "Reward pool nesting exceeds the runtime limit of 16: "
                        + depthPath + ".");
            }
            return;
        }

        path.addLast(current);
        active.add(current);
        for (String dependency : graph.getOrDefault(current, Set.of())) {
            // A reference back into the current branch is a cycle. It is reported and not
            // followed, which also keeps the walk from recursing forever.
            if (active.contains(dependency)) {
                List<String> nodes = new ArrayList<>(path);
                int cycleStart = nodes.indexOf(dependency);
                // Trims the chain to start at the repeated pool. For path [x, a, b] and dependency
                // a, the message is "a -> b -> a", without x. If the index is not found, the whole
                // path is used.
                List<String> cycleNodes = cycleStart < 0 ? nodes : nodes.subList(cycleStart, nodes.size());
                String cycle = String.join(" -> ", cycleNodes) + " -> " + dependency;
                if (reportedCycles.add(cycle)) {
                    warn("reward-pool.cycle", "Reward pool cycle detected: " + cycle
                            + ". Runtime cycle protection will skip the recursive reference.");
                }
                continue;
            }
            inspectRewardPoolPath(dependency, graph, path, active, reportedCycles, reportedDepthPaths);
        }
        // Undoing both pushes lets a pool reached again through a different branch be walked again
        // rather than being mistaken for a cycle.
        active.remove(current);
        path.removeLast();
    }

    /**
     * Builds the group list for each numeric day from 1 to 14 and skips other keys silently; days
     * above 14 and keys too large for an int are reported by validateDaysSection. It must run
     * after validateRewardPools, since group commands check pool references immediately.
     */
    private void validateRewardGroups() {
        ConfigurationSection days = plugin.getRuntimeConfig().getConfigurationSection("days");
        if (days == null) return;

        for (String dayKey : days.getKeys(false)) {
            if (!isNumeric(dayKey)) continue;
            Integer day = parseNonNegativeInt(dayKey);
            if (day == null || day < 1 || day > RewardLimits.MAX_REWARD_CYCLE_DAYS) continue;

            // The path is relative to days. contains with ignoreDefault true skips days whose
            // groups exist only in defaults.
            String path = dayKey + ".reward-groups";
            if (!days.contains(path, true)) continue;

            ConfigurationSection groupsSection = days.getConfigurationSection(path);
            if (groupsSection == null) {
                warn("reward-group.section.invalid", "Day " + dayKey + " reward-groups must be a configuration section."
                        + " All reward groups for this day will be ignored.");
                continue;
            }
            if (groupsSection.getKeys(false).isEmpty()) {
                warn("reward-group.section.empty", "Day " + dayKey + " reward-groups section is empty.");
                continue;
            }

            List<RewardGroup> validGroups = new ArrayList<>();
            Map<String, String> normalizedNames = new LinkedHashMap<>();
            for (String groupKey : groupsSection.getKeys(false)) {
                // Names are compared trimmed and lower-cased with Locale.ROOT, so " VIP " and
                // "vip" collide.
                String normalizedName = groupKey == null ? "" : groupKey.trim().toLowerCase(Locale.ROOT);
                String label = "Day " + dayKey + " reward group '" + groupKey + "'";
                if (normalizedName.isEmpty()) {
                    warn("reward-group.name.empty", "Day " + dayKey
                            + " contains an empty reward group name. The group will be ignored.");
                    continue;
                }
                // putIfAbsent returns the earlier key when one normalizes alike, so "VIP" after
                // "vip" warns, names "vip", and only the first is kept. The name is claimed before
                // the group is checked, so the later key is dropped even if the first group turns
                // out invalid.
                String previousName = normalizedNames.putIfAbsent(normalizedName, groupKey);
                if (previousName != null) {
                    warn("reward-group.name.duplicate", label
                            + " duplicates reward group '" + previousName
                            + "' when compared case-insensitively. The duplicate will be ignored.");
                    continue;
                }

                ConfigurationSection group = groupsSection.getConfigurationSection(groupKey);
                if (group == null) {
                    warn("reward-group.definition.invalid", label
                            + " must be a configuration section and will be ignored.");
                    continue;
                }

                // A bad permission drops the whole group rather than treating it as public, so a
                // group meant to be restricted never becomes available to everyone.
                PermissionReadResult permissionResult = readOptionalRewardGroupPermission(group, label);
                if (!permissionResult.valid()) {
                    continue;
                }

                String displayName = readRewardGroupDisplayName(group, groupKey, label);
                String message = readRewardGroupMessage(group, label);
                // The random key is only reported; the group is still built from its commands and
                // items.
                if (group.contains("random")) {
                    warn("reward-group.random-key.unsupported", label
                            + " contains unsupported key 'random'. Reward Groups use pool:<name> for random rewards;"
                            + " the key will be ignored.");
                }

                // Built with the raw group key, matching the path validateItemRewards used, so the
                // item lookup finds the parsed list.
                String itemsPath = "days." + dayKey + ".reward-groups." + groupKey + ".items";
                List<ItemReward> items = validatedItemRewards.getOrDefault(itemsPath, List.of());
                List<String> commands = readRewardGroupCommands(group, label, !items.isEmpty());
                RewardPlan plan = new RewardPlan(commands, items);
                if (plan.isEmpty()) continue;

                // The permission is null for a public group; RewardGroup::isPublic is later used
                // by validateCommands.
                validGroups.add(new RewardGroup(groupKey, displayName, permissionResult.permission(), message, plan));
            }

            // Stored as an immutable copy; a day whose groups were all rejected gets no entry.
            if (!validGroups.isEmpty()) {
                validatedRewardGroups.put(day, List.copyOf(validGroups));
            }
        }
    }

    /**
     * Falls back to the internal key when the display name is absent, not text, or blank. Text is
     * returned trimmed, so "  Gold  " becomes "Gold".
     */
    private String readRewardGroupDisplayName(ConfigurationSection group, String groupKey, String label) {
        if (!group.contains("display-name")) return groupKey;

        Object raw = group.get("display-name");
        if (!(raw instanceof String displayName)) {
            warn("reward-group.display-name.not-text", label
                    + " display-name must be text. The internal group name will be used instead.");
            return groupKey;
        }

        String trimmed = displayName.trim();
        if (trimmed.isEmpty()) {
            warn("reward-group.display-name.empty", label
                    + " has an empty display-name. The internal group name will be used instead.");
            return groupKey;
        }
        return trimmed;
    }

    /**
     * Absent and non-text values both give null. Text is trimmed but not checked for emptiness, so
     * a blank message comes back as an empty string, not null.
     */
    private String readRewardGroupMessage(ConfigurationSection group, String label) {
        if (!group.contains("message")) return null;

        Object raw = group.get("message");
        if (raw instanceof String message) {
            return message.trim();
        }

        warn("reward-group.message.not-text", label
                + " message must be text. The localized default Reward Group message will be used.");
        return null;
    }

    /**
     * valid=false means drop the group. A valid result with a null permission marks a public
     * group, and a non-null one a restricted group.
     */
    private record PermissionReadResult(boolean valid, String permission) {
        private static PermissionReadResult publicGroup() {
            return new PermissionReadResult(true, null);
        }

        private static PermissionReadResult restricted(String permission) {
            return new PermissionReadResult(true, permission);
        }

        private static PermissionReadResult invalid() {
            return new PermissionReadResult(false, null);
        }
    }

    /**
     * An absent key gives a public group. A non-text or blank value gives invalid. Otherwise the
     * trimmed text is returned, so " vip.gold " becomes "vip.gold".
     */
    private PermissionReadResult readOptionalRewardGroupPermission(ConfigurationSection group, String label) {
        if (!group.contains("permission")) {
            return PermissionReadResult.publicGroup();
        }

        Object raw = group.get("permission");
        if (!(raw instanceof String permission)) {
            warn("reward-group.permission.not-text", label
                    + " permission must be text. The group will be ignored to avoid granting it globally by mistake.");
            return PermissionReadResult.invalid();
        }

        String trimmed = permission.trim();
        if (trimmed.isEmpty()) {
            warn("reward-group.permission.empty", label
                    + " has an explicitly empty permission. Remove the permission key for a public group, or configure a permission."
                    + " The group will be ignored.");
            return PermissionReadResult.invalid();
        }
        // Whitespace inside the node only warns; the group is kept with that permission as
        // written.
        if (trimmed.chars().anyMatch(Character::isWhitespace)) {
            warn("reward-group.permission.whitespace", label
                    + " permission '" + trimmed + "' contains whitespace and may never match.");
        }
        return PermissionReadResult.restricted(trimmed);
    }

    /**
     * Filters the same way as readRewardPoolCommands, but pool references are checked right away,
     * because all pools are known by now. Automatic-scaling syntax is not checked for groups. The
     * leading-slash warning is raised before the pool-reference test here, so it also covers
     * references that start with a slash.
     */
    private List<String> readRewardGroupCommands(ConfigurationSection group, String label, boolean hasValidItems) {
        if (!group.contains("commands")) {
            if (!hasValidItems) {
                warn("reward-group.commands.missing", label + " has no commands or valid items and will be ignored.");
            }
            return List.of();
        }
        if (!group.isList("commands")) {
            warn("reward-group.commands.not-list", label
                    + " commands must be a YAML list. Invalid commands will be ignored.");
            return List.of();
        }

        List<?> rawCommands = group.getList("commands", List.of());
        List<String> validCommands = new ArrayList<>();
        for (Object raw : rawCommands) {
            if (!(raw instanceof String command)) {
                warn("reward-group.command.non-text", label
                        + " contains a non-text command and it will be ignored.");
                continue;
            }
            String trimmed = command.trim();
            if (trimmed.isEmpty()) {
                warn("reward-group.command.empty", label
                        + " contains an empty command line and it will be ignored.");
                continue;
            }
            if (trimmed.startsWith("/")) {
                warn("reward-group.command.leading-slash", label
                        + " contains a command starting with '/'. Leading slash will be trimmed at runtime.");
            }
            if (RandomRewardResolver.isPoolReference(trimmed)) {
                validatePoolReference(label, trimmed);
            } else {
                validateKnownExternalCommand(label, trimmed);
                validateSuspiciousCommandExpression(label, trimmed);
                validateAmountTokens(label, trimmed);
            }
            // Every text, non-blank command is kept whatever the checks above reported; only
            // warnings result from them.
            validCommands.add(trimmed);
        }

        if (validCommands.isEmpty() && !hasValidItems) {
            warn("reward-group.commands.no-valid", label
                    + " has no valid commands or items and will be ignored.");
        }
        return validCommands;
    }

    /**
     * Reports problems with the days section itself at ERROR level. Each stage returns early, so a
     * missing or empty section produces one error and no per-day warnings.
     */
    private void validateDaysSection() {
        FileConfiguration config = plugin.getRuntimeConfig();
        ConfigurationSection days = config.getConfigurationSection("days");
        // The cycle length is read from the plugin, not from the raw setting, so the missing-day
        // check follows the length the runtime actually uses.
        int cycleLength = plugin.getCycleLength();

        if (days == null) {
            severe("days.missing-section", "Missing 'days:' section in config.yml! Rewards cannot be claimed safely.");
            return;
        }

        if (days.getKeys(false).isEmpty()) {
            severe("days.empty-section", "'days:' section is empty! Rewards cannot be claimed safely.");
            return;
        }

        // Keys such as "1" count; "day1", "-1" or " 1" do not, because isNumeric accepts only
        // digits.
        long numericDays = days.getKeys(false).stream().filter(this::isNumeric).count();
        if (numericDays == 0) {
            severe("days.no-numeric-days", "'days:' section has no numeric reward days. Use keys like 1, 2, 3...");
            return;
        }

        for (String key : days.getKeys(false)) {
            if (isNumeric(key)) {
                // isNumeric already passed, so null here can only mean the digits exceed the int
                // range, for example "99999999999".
                Integer configuredDay = parseNonNegativeInt(key);
                if (configuredDay == null) {
                    warn("days.key.too-large", "Day key '" + key + "' is too large to be used."
                            + " DailyRewards supports numeric days within Java integer range.");
                } else if (configuredDay > RewardLimits.MAX_REWARD_CYCLE_DAYS) {
                    warn("days.day.above-runtime-limit", "Day " + configuredDay
                            + " is configured but ignored at runtime. DailyRewards supports a maximum of 14 days.");
                }
            }
        }

        // contains with ignoreDefault true means days that exist only in defaults still count as
        // missing. With a 7-day cycle and days 1 to 6 configured, only day 7 is reported.
        for (int day = 1; day <= cycleLength; day++) {
            if (!days.contains(String.valueOf(day), true)) {
                warn("days.day.missing", "Day " + day + " is missing. The active " + cycleLength
                        + "-day cycle expects days 1-" + cycleLength + ".");
            }
        }

        // Non-numeric keys are reported last, after the range and missing-day findings.
        for (String key : days.getKeys(false)) {
            if (!isNumeric(key)) {
                warn("days.key.non-numeric", "Ignoring non-numeric key under 'days': '" + key
                        + "'. Reward day keys should be numbers.");
            }
        }
    }

    /**
     * A missing or blank material, an unknown name, and a known name that is AIR or not an item
     * each get their own code. The message always names BARRIER as the fallback.
     */
    private void validateMaterials() {
        ConfigurationSection days = plugin.getRuntimeConfig().getConfigurationSection("days");
        if (days == null) return;

        for (String dayKey : days.getKeys(false)) {
            if (!isNumeric(dayKey)) continue;
            String matName = days.getString(dayKey + ".material");
            if (matName == null || matName.isBlank()) {
                warn("days.material.missing", "Day " + dayKey + " has no material defined. GUI will fallback to BARRIER.");
                continue;
            }
            Material mat = Material.getMaterial(matName.toUpperCase(Locale.ROOT));
            if (mat == null) {
                warn("days.material.unknown", "Invalid material '" + matName + "' on Day " + dayKey + ". GUI will fallback to BARRIER.");
            } else if (mat == Material.AIR || !mat.isItem()) {
                warn("days.material.not-item", "Day " + dayKey + " uses material '" + matName
                        + "', which is not a valid inventory item. GUI will fallback to BARRIER.");
            }
        }

        // An absent or blank filler material is accepted silently; only a given name is checked.
        String fillerMaterial = plugin.getRuntimeConfig().getString("settings.gui.filler.material");
        if (fillerMaterial != null && !fillerMaterial.isBlank()) {
            Material filler = Material.getMaterial(fillerMaterial.toUpperCase(Locale.ROOT));
            if (filler == null) {
                warn("settings.gui.filler.material.unknown", "Invalid filler material '" + fillerMaterial + "'. GUI filler will fallback to BLACK_STAINED_GLASS_PANE.");
            } else if (filler == Material.AIR || !filler.isItem()) {
                warn("settings.gui.filler.material.not-item", "Filler material '" + fillerMaterial
                        + "' is not a valid inventory item. GUI filler will fallback to BLACK_STAINED_GLASS_PANE.");
            }
        }
    }

    /**
     * For each numeric day, sorts the base commands into missing, not a list, empty, or usable.
     * When the list is missing, malformed or empty, base items make the day fine. Otherwise valid
     * reward groups make it group-only, and otherwise the fallback is consulted. Example: day 3
     * with no commands, no items and only restricted groups gets the group-only warning and then
     * the no-public-group warning.
     */
    private void validateCommands() {
        ConfigurationSection days = plugin.getRuntimeConfig().getConfigurationSection("days");
        if (days == null) return;

        // The fallback counts as usable when it has at least one non-blank text command or any
        // parsed items.
        boolean fallbackAvailable = hasUsableCommandList(plugin.getRuntimeConfig(), "fallback-reward.commands")
                || !validatedItemRewards.getOrDefault("fallback-reward.items", List.of()).isEmpty();

        for (String dayKey : days.getKeys(false)) {
            if (!isNumeric(dayKey)) continue;
            Integer day = parseNonNegativeInt(dayKey);
            // Keys too large for an int are skipped here; validateDaysSection reports them. Days
            // above 14 are still checked.
            if (day == null) continue;

            String path = dayKey + ".commands";
            boolean baseItemsAvailable = !validatedItemRewards.getOrDefault("days." + dayKey + ".items", List.of()).isEmpty();

            List<RewardGroup> groups = validatedRewardGroups.getOrDefault(day, List.of());
            boolean groupsAvailable = !groups.isEmpty();
            boolean publicGroupAvailable = groups.stream().anyMatch(RewardGroup::isPublic);
            // Uses contains without ignoreDefault, so a commands list supplied only by defaults
            // counts as present.
            if (!days.contains(path)) {
                if (baseItemsAvailable) continue;
                if (groupsAvailable) {
                    warn("days.commands.group-only.missing-base", "Day " + dayKey
                            + " has Reward Groups but no base commands list. Runtime treats this as a group-only day"
                            + " and will not use fallback-reward.");
                    warnIfGroupOnlyDayCanBlockProgress(dayKey, publicGroupAvailable);
                    continue;
                }
                if (!fallbackAvailable) {
                    warn("days.commands.no-delivery-path", "Day " + dayKey
                            + " has no commands, no valid reward groups and no usable fallback reward. The claim may do nothing.");
                }
                continue;
            }
            // A malformed list always warns, even when items or groups will carry the day; the
            // follow-up warnings depend on what else is available.
            if (!days.isList(path)) {
                warn("days.commands.not-list", "Day " + dayKey + " commands must be a YAML list.");
                if (baseItemsAvailable) continue;
                if (groupsAvailable) {
                    warn("days.commands.group-only.malformed-base", "Day " + dayKey
                            + " has Reward Groups, so malformed base commands will not trigger fallback-reward.");
                    warnIfGroupOnlyDayCanBlockProgress(dayKey, publicGroupAvailable);
                    continue;
                }
                if (!fallbackAvailable) {
                    warn("days.commands.malformed-no-delivery-path", "Day " + dayKey
                            + " also has no valid reward groups or usable fallback reward. The claim may do nothing.");
                }
                continue;
            }

            List<?> rawCommands = days.getList(path, List.of());
            if (rawCommands.isEmpty()) {
                if (baseItemsAvailable) continue;
                if (groupsAvailable) {
                    warn("days.commands.group-only.empty-base", "Day " + dayKey
                            + " has an empty base commands list. Runtime treats this as a group-only day"
                            + " and will not use fallback-reward.");
                    warnIfGroupOnlyDayCanBlockProgress(dayKey, publicGroupAvailable);
                    continue;
                }
                if (!fallbackAvailable) {
                    warn("days.commands.empty-no-delivery-path", "Day " + dayKey
                            + " has an empty commands list, no valid reward groups and no usable fallback reward."
                            + " The claim may do nothing.");
                }
                continue;
            }

            // A non-empty list gets the full per-command checks, with automatic-scaling syntax
            // enabled.
            validateCommandList("Day " + dayKey, days, path, true);
        }
    }

    /**
     * Only warns when no group without a permission exists, because such a group is what every
     * player can claim.
     */
    private void warnIfGroupOnlyDayCanBlockProgress(String dayKey, boolean publicGroupAvailable) {
        if (!publicGroupAvailable) {
            warn("days.group-only.no-public-group", "Day " + dayKey + " is group-only and has no public Reward Group."
                    + " Players without a matching permission will receive no executable reward and cannot advance past this day.");
        }
    }

    /**
     * Skipped only when fallback items exist and no commands key is present. With no items and no
     * commands it reports a missing commands list; with items plus a malformed list it reports the
     * malformed list.
     */
    private void validateFallbackReward() {
        if (validatedItemRewards.getOrDefault("fallback-reward.items", List.of()).isEmpty()
                || plugin.getRuntimeConfig().contains("fallback-reward.commands")) {
            validateCommandList("fallback-reward", plugin.getRuntimeConfig(), "fallback-reward.commands", true);
        }
    }

    /**
     * Runs the staged checks: missing, not a list, empty, no text entries, then counts of
     * non-text, blank and slash-prefixed lines, and finally the per-command checks. The first
     * three stages and the no-text stage return early. automaticScalingContext is false only for
     * streak bonuses.
     */
    private void validateCommandList(String label, ConfigurationSection root, String path, boolean automaticScalingContext) {
        if (!root.contains(path)) {
            warn("reward.commands.missing", label + " has no commands defined. Reward may do nothing.");
            return;
        }

        if (!root.isList(path)) {
            warn("reward.commands.not-list", label + " commands must be a YAML list. Reward may do nothing.");
            return;
        }

        List<?> rawCommands = root.getList(path, List.of());
        if (rawCommands.isEmpty()) {
            warn("reward.commands.empty", label + " has an empty commands list. Reward may do nothing.");
            return;
        }

        // Non-text entries are counted into one warning, not one per entry.
        long nonTextCount = rawCommands.stream().filter(raw -> !(raw instanceof String)).count();
        if (nonTextCount > 0) {
            warn("reward.commands.non-text", label + " contains " + nonTextCount
                    + " non-text command entries. They will be ignored.");
        }

        List<String> commands = rawCommands.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .toList();
        if (commands.isEmpty()) {
            warn("reward.commands.no-text", label + " has no text commands. Reward may do nothing.");
            return;
        }

        // Blank and slash lines are counted, not removed; they still reach the per-command checks
        // below, where the helpers skip blank commands.
        long emptyCount = commands.stream().filter(c -> c == null || c.trim().isEmpty()).count();
        if (emptyCount > 0) {
            warn("reward.commands.empty-lines", label + " contains " + emptyCount + " empty command lines.");
        }

        long slashCount = commands.stream().filter(c -> c != null && c.trim().startsWith("/")).count();
        if (slashCount > 0) {
            warn("reward.commands.leading-slash", label + " contains " + slashCount
                    + " commands starting with '/'. Leading slash will be trimmed at runtime.");
        }

        // Each command is passed as written, untrimmed. References go to validatePoolReference,
        // and all other commands go to the external, expression, amount and optional scaling
        // checks.
        for (String raw : commands) {
            if (RandomRewardResolver.isPoolReference(raw)) {
                validatePoolReference(label, raw);
            } else {
                validateKnownExternalCommand(label, raw);
                validateSuspiciousCommandExpression(label, raw);
                validateAmountTokens(label, raw);
                if (automaticScalingContext) {
                    validateAutomaticScalingSyntax(label, raw);
                }
            }
        }
    }

    /**
     * True when the path holds a list with at least one non-blank string. A missing key, a
     * non-list value, or a list of only blanks and non-strings gives false.
     */
    private boolean hasUsableCommandList(ConfigurationSection root, String path) {
        if (root == null || !root.isList(path)) return false;
        List<?> commands = root.getList(path, List.of());
        return commands.stream().anyMatch(raw -> raw instanceof String command && !command.trim().isEmpty());
    }

    /**
     * The checks run in order: empty name, pools disabled, unknown pool. The first failing one is
     * the only one reported, so with pools disabled an unknown name gets only the disabled
     * warning.
     */
    private void validatePoolReference(String label, String raw) {
        String poolName = RandomRewardResolver.extractPoolName(raw);
        String normalizedPoolName = RandomRewardResolver.normalizePoolName(poolName);
        if (normalizedPoolName.isEmpty()) {
            warn("reward-pool.reference.empty", label + " contains an empty reward pool reference '" + raw
                    + "'. Use pool:<name>.");
            return;
        }
        if (!rewardPoolsEnabled) {
            warn("reward-pool.reference.disabled", label + " references reward pool '" + poolName
                    + "', but reward-pools.enabled is false.");
            return;
        }
        if (!validatedRewardPools.containsKey(normalizedPoolName)) {
            warn("reward-pool.reference.unknown", label + " references unknown or invalid reward pool '" + poolName + "'.");
        }
    }

    /**
     * Takes the first word after an optional leading slash, lower-cased. "/Eco give %player% 100"
     * therefore yields "eco". It warns when Bukkit has no plugin command registered under that
     * name.
     */
    private void validateKnownExternalCommand(String label, String raw) {
        if (raw == null || raw.isBlank()) return;

        String command = raw.trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.isBlank()) return;

        String root = command.split("\\s+")[0].toLowerCase(Locale.ROOT);

        if (root.equals("eco") && Bukkit.getPluginCommand("eco") == null) {
            warn("command.external.eco-missing", label + " uses 'eco'. This usually requires EssentialsX"
                    + " or another economy plugin. If no plugin provides that command, the reward will not give money.");
        }

        // The looked-up name is the root as typed, so "points" and "playerpoints" are each checked
        // under their own name.
        if ((root.equals("points") || root.equals("playerpoints")) && Bukkit.getPluginCommand(root) == null) {
            warn("command.external.points-missing", label + " uses '" + root
                    + "'. Make sure the required points plugin is installed.");
        }
    }

    /**
     * Flags %multiplier% used together with a visible multiplication, in any letter case. "give
     * %player% diamond 2 * %multiplier%" warns, while "give %player% diamond %multiplier%" does
     * not.
     */
    private void validateSuspiciousCommandExpression(String label, String raw) {
        if (raw == null || raw.isBlank()) return;

        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.contains("%multiplier%")
                && (lower.contains(" * ") || lower.contains("*%multiplier%") || lower.contains("%multiplier%*"))) {
            warn("command.multiplier-expression.unsupported", label
                    + " appears to use a mathematical expression with %multiplier%: '" + raw
                    + "'. Minecraft commands do not evaluate arithmetic expressions. "
                    + "Prefer supported simple commands or fixed amounts.");
        }
    }

    /**
     * validateDeclarations returns a reason only when an amount declaration is wrong. The reason
     * is inserted into the message along with the configured maximum.
     */
    private void validateAmountTokens(String label, String raw) {
        AmountTokenResolver.validateDeclarations(raw).ifPresent(reason -> warn(
                "command.amount-token.invalid",
                label + " command '" + raw + "' " + reason
                        + ". Use {amount:N} with a positive integer or decimal not greater than "
                        + AmountTokenResolver.MAX_CONFIGURED_AMOUNT.toPlainString() + "."
        ));
    }

    /**
     * Commands with an explicit amount declaration are skipped, since their amount is not left to
     * automatic scaling. The warning fires only for commands whose root looks scalable but whose
     * exact form RewardCommandScaler rejects.
     */
    private void validateAutomaticScalingSyntax(String label, String raw) {
        if (AmountTokenResolver.containsAmountDeclaration(raw)) return;

        if (RewardCommandScaler.looksLikeSupportedRoot(raw) && !RewardCommandScaler.isStrictlyScalable(raw)) {
            warn("command.automatic-scaling.syntax", label + " contains command '" + raw
                    + "', which resembles a multiplier-scalable command but does not match a supported exact syntax."
                    + " Automatic scaling will leave it unchanged."
                    + " Supported forms are: give <player> <item> <positive amount>"
                    + " and experience|xp add <player> <positive amount> points|levels.");
        }
    }

    /**
     * An absent or blank sound means no sound and is not reported; only a name CompatUtils cannot
     * resolve warns.
     */
    private void validateSounds() {
        String soundName = plugin.getRuntimeConfig().getString("settings.effects.sound");
        if (soundName == null || soundName.isBlank()) return;

        if (CompatUtils.getSound(soundName) == null) {
            warn("settings.effects.sound.invalid", "Invalid sound '" + soundName
                    + "' in settings.effects.sound. Sound will be ignored."
                    + " Both ENTITY_PLAYER_LEVELUP and entity.player.levelup styles are accepted.");
        }
    }

    /**
     * First resolves the name, then rejects particles that need extra data, since they are only
     * supported without it.
     */
    private void validateParticles() {
        String particleName = plugin.getRuntimeConfig().getString("settings.effects.particle");
        if (particleName == null || particleName.isBlank()) return;

        Particle particle = CompatUtils.getParticle(particleName);
        if (particle == null) {
            warn("settings.effects.particle.invalid", "Invalid particle '" + particleName
                    + "' in settings.effects.particle. Particles will be ignored.");
            return;
        }

        // getDataType returns Void.class for particles that take no data. Any runtime or linkage
        // failure while inspecting is caught and reported, so an odd particle cannot abort the
        // rest of validateAll.
        try {
            Class<?> dataType = particle.getDataType();
            if (dataType != Void.class) {
                warn("settings.effects.particle.data-required", "Particle '" + particleName
                        + "' requires " + dataType.getSimpleName()
                        + " data. DailyRewards only supports particles without extra data, so it will be ignored.");
            }
        } catch (RuntimeException | LinkageError exception) {
            warn("settings.effects.particle.inspect-failed", "Particle '" + particleName
                    + "' could not be inspected safely and will be ignored.");
        }
    }

    /**
     * Checks each numeric day's custom-model-data. -1 means disabled and is skipped. Negative
     * values other than -1 and values above Integer.MAX_VALUE warn as out of range. Values over
     * 9,999,999 are kept but warned as very large, so 12000000 warns and 500 does not.
     */
    private void validateCustomModelData() {
        ConfigurationSection days = plugin.getRuntimeConfig().getConfigurationSection("days");
        if (days == null) return;

        for (String dayKey : days.getKeys(false)) {
            if (!isNumeric(dayKey)) continue;

            String path = dayKey + ".custom-model-data";
            if (!days.contains(path)) continue;

            Object rawValue = days.get(path);
            if (!(rawValue instanceof Number number)) {
                warn("days.custom-model-data.type-invalid", "Invalid CustomModelData on Day " + dayKey
                        + ". Expected an integer or -1 to disable it. Value will be ignored.");
                continue;
            }

            long customModelData = number.longValue();
            if (customModelData == -1) continue;

            if (customModelData < 0 || customModelData > Integer.MAX_VALUE) {
                warn("days.custom-model-data.range-invalid", "Invalid CustomModelData on Day " + dayKey
                        + ". Expected -1 or a non-negative integer. Value will be ignored.");
            } else if (customModelData > 9_999_999) {
                warn("days.custom-model-data.very-large", "CustomModelData on Day " + dayKey + " is very large ("
                        + customModelData + "). This may be unintended.");
            }
        }
    }

    /**
     * Validates the optional rounding mode, then treats every other key under multipliers as a
     * multiplier definition with a permission and a factor.
     */
    private void validateMultipliers() {
        ConfigurationSection multipliers = plugin.getRuntimeConfig().getConfigurationSection("multipliers");
        if (multipliers == null) return;

        // Only a rounding value set in the file is checked. It must be a String matching one of
        // the three names in any letter case, so "floor" passes and a number warns.
        if (multipliers.contains("amount-rounding", true)) {
            Object rawRounding = multipliers.get("amount-rounding");
            if (!(rawRounding instanceof String rounding)
                    || (!rounding.equalsIgnoreCase("CEILING")
                    && !rounding.equalsIgnoreCase("FLOOR")
                    && !rounding.equalsIgnoreCase("HALF_UP"))) {
                warn("multipliers.amount-rounding.invalid", "multipliers.amount-rounding must be CEILING, FLOOR or HALF_UP."
                        + " Runtime will use CEILING.");
            }
        }

        // A key whose value is not a section reads null for both sub-values and so gets the
        // missing-permission and non-numeric-factor warnings.
        for (String key : multipliers.getKeys(false)) {
            if (key.equalsIgnoreCase("amount-rounding")) continue;

            String perm = multipliers.getString(key + ".permission");
            Object rawFactor = multipliers.get(key + ".factor");

            // A permission outside both prefixes only warns; it is not rejected.
            if (perm == null || perm.isBlank()) {
                warn("multiplier.permission.missing", "Multiplier '" + key + "' has no permission defined.");
            } else if (!perm.startsWith("dailyrewards.") && !perm.startsWith("rewardslite.")) {
                warn("multiplier.permission.nonstandard-prefix", "Multiplier '" + key + "' uses permission '" + perm
                        + "'. Recommended prefix is dailyrewards.*. Legacy rewardslite.* is also supported.");
            }

            if (!(rawFactor instanceof Number number)) {
                warn("multiplier.factor.non-numeric", "Multiplier '" + key + "' has non-numeric factor '"
                        + rawFactor + "'. Runtime will ignore it and use 1.0.");
                continue;
            }

            // Only finite factors from 1.0 upward are used. For example, 1.5 passes, 0.5 warns as
            // below one, 150 warns as very high, and exactly 1.0 or 100.0 pass without a warning.
            double factor = number.doubleValue();
            if (!Double.isFinite(factor)) {
                warn("multiplier.factor.non-finite", "Multiplier '" + key + "' has a non-finite factor ("
                        + factor + "). Runtime will ignore it and use 1.0.");
            } else if (factor < 1.0D) {
                warn("multiplier.factor.below-one", "Multiplier '" + key + "' has factor < 1.0."
                        + " DailyRewards multipliers are bonuses; runtime will ignore this factor.");
            } else if (factor > 100.0D) {
                warn("multiplier.factor.very-high", "Multiplier '" + key + "' has a very high factor ("
                        + factor + "). This may be unintended.");
            }
        }
    }

    /**
     * Does nothing when streak bonuses are explicitly disabled. An absent enabled flag counts as
     * true, so a missing bonuses section is then reported.
     */
    private void validateStreakBonuses() {
        FileConfiguration config = plugin.getRuntimeConfig();
        if (!config.getBoolean("streak-bonuses.enabled", true)) return;

        ConfigurationSection bonuses = config.getConfigurationSection("streak-bonuses.bonuses");
        if (bonuses == null) {
            warn("streak-bonuses.section.missing", "streak-bonuses.enabled is true, but no streak-bonuses.bonuses section exists.");
            return;
        }

        for (String key : bonuses.getKeys(false)) {
            // Non-digit keys such as "-1" or "seven", and digits too large for an int, give null
            // and warn as invalid. "0" parses to 0 and gets the range warning instead.
            Integer streakDay = parseNonNegativeInt(key);
            if (streakDay == null) {
                warn("streak-bonuses.key.invalid", "Invalid streak bonus key '" + key + "'. Use numeric streak days only.");
                continue;
            }

            // An out-of-range day only warns; its commands are still validated below.
            if (streakDay < 1 || streakDay > RewardLimits.MAX_STREAK_DAY) {
                warn("streak-bonuses.day.out-of-range", "Streak bonus '" + key + "' is outside the supported 1-30 range.");
            }

            String itemsPath = "streak-bonuses.bonuses." + key + ".items";
            boolean itemsAvailable = !validatedItemRewards.getOrDefault(itemsPath, List.of()).isEmpty();
            // Commands are checked unless the bonus has items and no commands key, so an item-only
            // bonus gets no missing-commands warning. Automatic-scaling syntax is not checked for
            // bonuses.
            if (bonuses.contains(key + ".commands") || !itemsAvailable) {
                validateCommandList("Streak bonus " + key, bonuses, key + ".commands", false);
            }
        }
    }

    /**
     * Only ASCII digits match in full, so "07" passes while "", " 1", "+1" and "-1" fail.
     */
    private boolean isNumeric(String value) {
        return value != null && value.matches("\\d+");
    }

    /**
     * Returns null for non-digit input and for digits beyond the int range, where parseInt throws.
     * "0" returns 0, so callers apply their own lower bound.
     */
    private Integer parseNonNegativeInt(String value) {
        if (!isNumeric(value)) return null;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Records the finding with its stable code, then logs only the detail text at WARNING level.
     */
    private void warn(String code, String detail) {
        findings.add(new ValidationFinding(ValidationSeverity.WARNING, code, detail));
        log.warning(detail);
    }

    /**
     * Same as warn but recorded as ERROR and logged at SEVERE; used for problems that leave
     * rewards unclaimable or a mode misconfigured.
     */
    private void severe(String code, String detail) {
        findings.add(new ValidationFinding(ValidationSeverity.ERROR, code, detail));
        log.severe(detail);
    }
}
