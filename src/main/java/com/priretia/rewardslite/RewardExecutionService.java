/*
 * Turns a day's configured rewards into console commands and item deliveries for one player.
 * resolveDayReward reads the live config to build the base plan and asks the group resolver for
 * the matching groups. executeDayReward then runs the base plan with automatic multiplier scaling
 * and each group with fixed amounts, and merges the per-operation results. Every plan delivers its
 * items first and then walks its commands. Pool references are expanded recursively, with a shared
 * path deque that guards against cycles and deep nesting. Three concurrent sets suppress repeated
 * warnings until resetTransientWarnings clears them.
 */
package com.priretia.rewardslite;

import com.priretia.rewardslite.rewardgroup.RewardGroup;
import com.priretia.rewardslite.rewardgroup.RewardGroupResolver;
import com.priretia.rewardslite.rewardpool.RandomRewardResolver;

import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class RewardExecutionService {

    private final RewardsLite plugin;
    private final ItemRewardDeliveryService itemDeliveryService;
    /**
     * Keys are the day plus the lower-cased group name, so one failing group warns once per day
     * number until the sets are reset.
     */
    private final Set<String> warnedFailedRewardGroups = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys are prefixed by the kind of failure, such as "depth:" or "cycle:", so each distinct
     * pool problem is logged once.
     */
    private final Set<String> warnedPoolResolutionFailures = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Holds the UUIDs already warned about for unsafe names; add returning false is what
     * suppresses a repeat warning.
     */
    private final Set<UUID> warnedUnsafePlayerNames = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public RewardExecutionService(RewardsLite plugin) {
        this.plugin = plugin;
        this.itemDeliveryService = new ItemRewardDeliveryService(plugin);
    }

    /**
     * Clears all three suppression sets, so the next occurrence of each problem is logged again.
     */
    public void resetTransientWarnings() {
        warnedFailedRewardGroups.clear();
        warnedPoolResolutionFailures.clear();
        warnedUnsafePlayerNames.clear();
    }

    /**
     * Only resolves and runs nothing; the plan and the group list are read again from the live
     * config on every call.
     */
    public ResolvedDayReward resolveDayReward(Player player, int day) {
        Objects.requireNonNull(player, "player");

        RewardGroupResolver groupResolver = plugin.getRewardGroupResolver();
        // A missing resolver counts as no groups, which lets the fallback reward apply.
        boolean hasConfiguredGroups = groupResolver != null && groupResolver.hasGroupsForDay(day);
        // Group presence must be known before the base plan is built, because a day with groups
        // but no base rewards gets an empty plan instead of the fallback.
        RewardPlan basePlan = resolveBaseRewardCommands(plugin.getRuntimeConfig(), day, hasConfiguredGroups);
        List<RewardGroup> applicableGroups = groupResolver == null
                ? List.of()
                : groupResolver.resolve(player, day);

        return new ResolvedDayReward(day, basePlan, applicableGroups, hasConfiguredGroups);
    }

    /**
     * Runs a reward that was resolved earlier; the result keeps base and group outcomes separate
     * and lists only the groups where at least one operation succeeded.
     */
    public DayRewardExecutionResult executeDayReward(RewardExecutionContext context, ResolvedDayReward reward) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(reward, "reward");

        // Computed once for the whole reward, so an unsafe name is checked, and at most warned
        // about, a single time here.
        String safeName = getSafePlayerName(context.player());
        CommandExecutionResult baseResult = CommandExecutionResult.empty();
        CommandExecutionResult groupResult = CommandExecutionResult.empty();
        List<RewardGroup> executedGroups = new ArrayList<>();

        // An empty base plan is skipped, which leaves baseResult as the empty result.
        if (!reward.basePlan().isEmpty()) {
            // The base plan uses AUTOMATIC scaling, so commands without an amount declaration are
            // scaled by the multiplier.
            baseResult = executeRewardPlan(
                    context,
                    reward.basePlan(),
                    safeName,
                    RewardScalingPolicy.AUTOMATIC,
                    "base reward"
            );
        }

        for (RewardGroup group : reward.applicableGroups()) {
            // Groups run with FIXED scaling, so only explicitly declared amounts respond to the
            // multiplier.
            CommandExecutionResult currentGroupResult = executeRewardPlan(
                    context,
                    group.plan(),
                    safeName,
                    RewardScalingPolicy.FIXED,
                    "reward group '" + group.name() + "'"
            );
            // A group that partly failed still counts as executed when anything in it succeeded.
            if (currentGroupResult.anySucceeded()) {
                executedGroups.add(group);
            }
            // Checked independently of the success test above, so a partly successful group is
            // both recorded and warned about.
            if (!currentGroupResult.allDispatched()) {
                warnRewardGroupFailureOnce(group, context.day(), context.player());
            }
            groupResult = groupResult.merge(currentGroupResult);
        }

        return new DayRewardExecutionResult(baseResult, groupResult, executedGroups);
    }

    /**
     * Streak bonuses always run with FIXED scaling and label their log lines with the streak
     * value.
     */
    public CommandExecutionResult executeStreakBonus(RewardExecutionContext context, RewardPlan plan) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(plan, "plan");
        String safeName = getSafePlayerName(context.player());
        return executeRewardPlan(
                context,
                plan,
                safeName,
                RewardScalingPolicy.FIXED,
                "streak bonus " + context.streak()
        );
    }

    /**
     * Wraps plain commands in a plan with no items.
     */
    public CommandExecutionResult executeStreakBonus(RewardExecutionContext context, List<String> commands) {
        return executeStreakBonus(context, RewardPlan.commandsOnly(commands));
    }

    /** Returns a console-safe player name. Unsafe console names fall back to the UUID. */
    String getSafePlayerName(Player player) {
        String name = player.getName();
        if (CommandPlayerNamePolicy.isSafeToken(name)) {
            return name;
        }
        // The warning is logged only the first time a given UUID is seen, until
        // resetTransientWarnings runs; the returned value is the UUID string and never an altered
        // name.
        if (warnedUnsafePlayerNames.add(player.getUniqueId())) {
            plugin.getLogger().warning(
                    "Player name '" + name + "' contains characters that are unsafe in console commands. "
                            + "DailyRewards will use the UUID fallback instead of altering the name."
            );
        }
        return player.getUniqueId().toString();
    }

    /** Builds the configured day plan, or the fallback when the day has neither base rewards nor groups. */
    private RewardPlan resolveBaseRewardCommands(
            FileConfiguration config,
            int day,
            boolean hasConfiguredGroups
    ) {
        // A value at this path that is not a list, such as a single string, yields no commands.
        String commandPath = "days." + day + ".commands";
        RewardPlan configured = new RewardPlan(
                config.isList(commandPath) ? config.getStringList(commandPath) : List.of(),
                parseItemsAtRuntime(config, "days." + day + ".items")
        );
        // The fallback is parsed on every call even when it is not selected, so any item issues in
        // it are logged each time.
        RewardPlan fallback = new RewardPlan(
                config.getStringList("fallback-reward.commands"),
                parseItemsAtRuntime(config, "fallback-reward.items")
        );
        return selectBaseRewardCommands(configured, hasConfiguredGroups, fallback);
    }

    /**
     * Parses the items at the given path, logs every parse issue as a warning and returns the
     * parsed item list.
     */
    private List<ItemReward> parseItemsAtRuntime(ConfigurationSection config, String path) {
        ItemRewardParser.ParsedItems parsed = ItemRewardParser.parseItems(config, path);
        for (ItemRewardParser.ItemParseIssue issue : parsed.issues()) {
            plugin.getLogger().warning(issue.detail());
        }
        return parsed.items();
    }

    /** Pure base-reward selection. */
    static RewardPlan selectBaseRewardCommands(
            RewardPlan configured,
            boolean hasConfiguredGroups,
            RewardPlan fallback
    ) {
        // Precedence example: a day with rewards uses them; a day with none but with groups gets
        // an empty plan; a day with neither gets the fallback, or an empty plan when the fallback
        // is null.
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        if (hasConfiguredGroups) {
            return RewardPlan.empty();
        }
        return fallback == null ? RewardPlan.empty() : fallback;
    }

    /** Command-list convenience for callers that do not use typed items. */
    static List<String> selectBaseRewardCommands(
            List<String> configured,
            boolean hasConfiguredGroups,
            List<String> fallback
    ) {
        // Both lists pass through commandsOnly, so null lists become empty ones before selection.
        return selectBaseRewardCommands(
                RewardPlan.commandsOnly(configured), hasConfiguredGroups, RewardPlan.commandsOnly(fallback)
        ).commands();
    }

    /**
     * Entry point for a top-level plan: it reads the rounding mode and item policy once, so nested
     * pools share the same settings, and starts with an empty pool path at depth 0.
     */
    private CommandExecutionResult executeRewardPlan(
            RewardExecutionContext context,
            RewardPlan plan,
            String safeName,
            RewardScalingPolicy scalingPolicy,
            String executionContext
    ) {
        RoundingMode amountRoundingMode = getAmountRoundingMode();
        ItemDeliveryPolicy itemDeliveryPolicy = getItemDeliveryPolicy();
        return executeRewardPlan(
                context,
                plan,
                safeName,
                scalingPolicy,
                executionContext,
                amountRoundingMode,
                itemDeliveryPolicy,
                new ArrayDeque<>(),
                0
        );
    }

    private CommandExecutionResult executeRewardPlan(
            RewardExecutionContext context,
            RewardPlan plan,
            String safeName,
            RewardScalingPolicy scalingPolicy,
            String executionContext,
            RoundingMode amountRoundingMode,
            ItemDeliveryPolicy itemDeliveryPolicy,
            Deque<String> poolPath,
            int poolDepth
    ) {
        // A null plan is treated as empty.
        RewardPlan safePlan = plan == null ? RewardPlan.empty() : plan;
        // Items are delivered before any command runs, and the two results are merged into one.
        CommandExecutionResult itemResult = itemDeliveryService.deliverItems(
                context, safePlan.items(), scalingPolicy, amountRoundingMode,
                itemDeliveryPolicy, executionContext
        );
        CommandExecutionResult commandResult = executeRewardCommands(
                context,
                safePlan.commands(),
                safeName,
                scalingPolicy,
                executionContext,
                amountRoundingMode,
                itemDeliveryPolicy,
                poolPath,
                poolDepth
        );
        return itemResult.merge(commandResult);
    }

    private CommandExecutionResult executeRewardCommands(
            RewardExecutionContext context,
            List<String> commands,
            String safeName,
            RewardScalingPolicy scalingPolicy,
            String executionContext,
            RoundingMode amountRoundingMode,
            ItemDeliveryPolicy itemDeliveryPolicy,
            Deque<String> poolPath,
            int poolDepth
    ) {
        Objects.requireNonNull(scalingPolicy, "scalingPolicy");
        CommandExecutionResult result = CommandExecutionResult.empty();
        // A null command list runs nothing and returns the empty result.
        for (String raw : commands == null ? List.<String>of() : commands) {
            // Null and blank entries are skipped without counting as failures.
            if (raw == null || raw.isBlank()) continue;
            String command = raw.trim();

            // Commands are dispatched without a leading slash; strip an optional one.
            if (command.startsWith("/")) command = command.substring(1).trim();

            // Pool references are never dispatched as commands; each one either records a failure
            // or is replaced by its resolved plan, which runs recursively.
            if (RandomRewardResolver.isPoolReference(command)) {
                String poolName = RandomRewardResolver.extractPoolName(command);
                String normalizedPoolName = RandomRewardResolver.normalizePoolName(poolName);
                // Each guard below records one failure and moves on to the next command instead of
                // aborting the list.
                if (normalizedPoolName.isEmpty()) {
                    warnPoolResolutionFailureOnce(
                            "empty",
                            "Empty reward pool reference in " + executionContext + " was skipped."
                    );
                    result = result.merge(CommandExecutionResult.failure());
                    continue;
                }
                // Depth is checked before cycles, so a chain that reaches 16 nested pools fails
                // here even when no name repeats.
                if (poolDepth >= RandomRewardResolver.MAX_NESTED_POOL_DEPTH) {
                    warnPoolResolutionFailureOnce(
                            "depth:" + normalizedPoolName,
                            "Reward pool nesting exceeded the safe depth of 16"
                                    + " while resolving '" + poolName + "' in " + executionContext + "."
                    );
                    result = result.merge(CommandExecutionResult.failure());
                    continue;
                }
                // poolPath holds the normalized names currently being expanded; if pool a
                // references b and b references a, the path is [a, b] and the cycle reads "a -> b
                // -> a".
                if (poolPath.contains(normalizedPoolName)) {
                    String cycle = String.join(" -> ", poolPath) + " -> " + normalizedPoolName;
                    warnPoolResolutionFailureOnce(
                            "cycle:" + cycle,
                            "Reward pool cycle detected at runtime in " + executionContext + ": " + cycle + "."
                    );
                    result = result.merge(CommandExecutionResult.failure());
                    continue;
                }
                RandomRewardResolver resolver = plugin.getRandomRewardResolver();
                if (resolver == null) {
                    warnPoolResolutionFailureOnce(
                            "resolver-unavailable",
                            "Reward pool resolver is unavailable; reference '" + poolName + "' in "
                                    + executionContext + " was skipped."
                    );
                    result = result.merge(CommandExecutionResult.failure());
                    continue;
                }
                // An empty Optional counts as a failure, with no warning logged here.
                Optional<RewardPlan> resolved = resolver.resolve(command);
                if (resolved.isEmpty()) {
                    result = result.merge(CommandExecutionResult.failure());
                    continue;
                }
                // The name stays on the path only while its plan runs, and finally removes it even
                // on an exception, so a later sibling reference to the same pool is not mistaken
                // for a cycle.
                poolPath.addLast(normalizedPoolName);
                try {
                    // The nested plan keeps the caller's scaling policy and context label, and its
                    // item and command results are merged into this result.
                    result = result.merge(executeRewardPlan(
                            context,
                            resolved.get(),
                            safeName,
                            scalingPolicy,
                            executionContext,
                            amountRoundingMode,
                            itemDeliveryPolicy,
                            poolPath,
                            poolDepth + 1
                    ));
                } finally {
                    poolPath.removeLast();
                }
                continue;
            }

            // Amount resolution runs before the placeholders are applied and decides whether
            // automatic scaling is skipped for this command.
            boolean hasAmountDeclaration = AmountTokenResolver.containsAmountDeclaration(command);
            if (hasAmountDeclaration) {
                command = AmountTokenResolver.resolve(
                        command,
                        scalingPolicy,
                        context.multiplier(),
                        amountRoundingMode
                );
            }

            // Support %player%, %uuid%, %multiplier%, %day% and %streak% placeholders in command arguments.
            command = applyCommandPlaceholders(command, context, safeName);

            // Apply automatic multiplier scaling to every command that did
            // not declare an explicit amount.
            if (!hasAmountDeclaration && scalingPolicy == RewardScalingPolicy.AUTOMATIC) {
                // Only reached for AUTOMATIC plans without a declared amount, so declared amounts
                // are not scaled a second time here.
                command = RewardCommandScaler.scale(command, context.multiplier());
            }

            try {
                // Commands run as the console sender; a false return or any exception records one
                // failure, is logged with the real player name, and the loop continues with the
                // next command.
                boolean dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                if (dispatched) {
                    result = result.merge(CommandExecutionResult.success());
                } else {
                    result = result.merge(CommandExecutionResult.failure());
                    plugin.getLogger().warning(
                            "Command returned false for player " + context.player().getName()
                                    + " in " + executionContext + ": " + command
                    );
                }
            } catch (Exception e) {
                result = result.merge(CommandExecutionResult.failure());
                plugin.getLogger().log(
                        Level.WARNING,
                        "Failed to execute command for player " + context.player().getName()
                                + " in " + executionContext + ": " + command,
                        e
                );
            }
        }
        // Returns the merged result of every command and nested pool, or the empty result when
        // nothing ran.
        return result;
    }

    /** Reads the full-inventory item policy from the live config. */
    private ItemDeliveryPolicy getItemDeliveryPolicy() {
        // Without a loaded config the default policy is used; otherwise the raw value is passed to
        // parse.
        FileConfiguration config = plugin.getRuntimeConfig();
        if (config == null) {
            return ItemDeliveryPolicy.DEFAULT;
        }
        return ItemDeliveryPolicy.parse(config.get("item-delivery.full-inventory-policy"));
    }

    /** Reads the rounding mode used by %multiplier% scaling. */
    private RoundingMode getAmountRoundingMode() {
        FileConfiguration config = plugin.getRuntimeConfig();
        if (config == null) return RoundingMode.CEILING;
        // Matching is case-insensitive after trimming: "half_up" gives HALF_UP, while an unknown
        // value such as "DOWN" falls back to CEILING, as do missing or blank settings.
        String configured = config.getString("multipliers.amount-rounding", "CEILING");
        if (configured == null || configured.isBlank()) return RoundingMode.CEILING;
        try {
            return switch (configured.trim().toUpperCase(Locale.ROOT)) {
                case "FLOOR" -> RoundingMode.FLOOR;
                case "HALF_UP" -> RoundingMode.HALF_UP;
                case "CEILING" -> RoundingMode.CEILING;
                default -> RoundingMode.CEILING;
            };
        } catch (RuntimeException ignored) {
            return RoundingMode.CEILING;
        }
    }

    /** Warns once when one or more operations in a matched reward group fail. */
    private void warnRewardGroupFailureOnce(RewardGroup group, int day, Player player) {
        // The day is part of the key, so the same group failing on two different days warns once
        // for each day.
        String warningKey = day + ":" + group.name().toLowerCase(Locale.ROOT);
        if (!warnedFailedRewardGroups.add(warningKey)) {
            return;
        }
        plugin.getLogger().warning(
                "Reward group '" + group.name() + "' on Day " + day + " matched player "
                        + player.getName() + ", but one or more reward operations failed. "
                        + "Further warnings for this group are suppressed until the next reload."
        );
    }

    private void warnPoolResolutionFailureOnce(String key, String message) {
        // add returns false for a key that was already warned about, which suppresses the log.
        if (warnedPoolResolutionFailures.add(key)) {
            plugin.getLogger().warning(message
                    + " Further identical warnings are suppressed until reload.");
        }
    }

    /**
     * Replacement is literal and replaces every occurrence of a token; %player% gets the safe
     * name, which may be the UUID, while %uuid% always gets the UUID.
     */
    private static String applyCommandPlaceholders(
            String command,
            RewardExecutionContext context,
            String safeName
    ) {
        // Plain string replacement; commands may contain literal '%' characters.
        return command
                .replace("%player%", safeName)
                .replace("%uuid%", context.player().getUniqueId().toString())
                .replace("%multiplier%", String.valueOf(context.multiplier()))
                .replace("%day%", String.valueOf(context.day()))
                .replace("%streak%", String.valueOf(context.streak()));
    }
}
