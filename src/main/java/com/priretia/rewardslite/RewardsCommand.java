/*
 * Handles the plugin's player and admin command and its tab completion. onCommand lowercases the
 * first argument and routes it to one branch. Each branch checks permission first, then usually
 * whether the sender is a player, then the fail-safe flag and whether the needed manager exists,
 * then the argument count. Only after that does it resolve players and call RewardManager,
 * RewardExecutionService or the inventory handler. Every reply comes from ColorUtils.getMsg, with
 * %placeholders% filled by string replacement and "/rewards" rewritten to the label typed.
 * onTabComplete reuses the same permission helpers, so senders are only offered subcommands they
 * can run.
 */
package com.priretia.rewardslite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class RewardsCommand implements CommandExecutor, TabCompleter {
    /**
     * Caps how many validation findings verify prints in chat; the rest are summarised as a count.
     * With 8 findings, 5 lines are printed and the truncated message reports 3.
     */
    private static final int VERIFY_CHAT_FINDING_LIMIT = 5;

    /**
     * Managers are fetched from the plugin on every call rather than kept in fields, so each
     * branch checks whatever the plugin currently holds, including null.
     */
    private final RewardsLite plugin;

    /**
     * Outcome of parsing reset arguments. Two arguments only ask for confirmation, a third
     * "--confirm" argument performs the reset, and anything else is a usage error.
     */
    enum ResetAction {
        SHOW_CONFIRMATION,
        EXECUTE,
        INVALID
    }

    public RewardsCommand(RewardsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to the plugin.yml usage text; errors go
     * through configured messages instead. With no arguments the sender opens the reward GUI.
     * Subcommand matching lowercases with Locale.ROOT, so "CLAIM" routes like "claim" whatever the
     * server's default locale.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            // The bare command needs the use permission, which admins also pass, and a player
            // sender, because the GUI is opened for a Player.
            if (!hasUsePermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "only-players"));
                return true;
            }
            Player player = (Player) sender;
            // Both the fail-safe flag and a null handler block the call, so openGUI is never
            // reached without a handler.
            if (plugin.isFailSafe() || plugin.getInventoryHandler() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            plugin.getInventoryHandler().openGUI(player);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // help has no permission check of its own; sendHelp filters each line by the sender's
        // permissions.
        if (sub.equals("help")) {
            sendHelp(sender, label);
            return true;
        }

        // claim lets a player claim their own next reward through claimNextReward. All feedback
        // after that point comes from RewardManager.
        if (sub.equals("claim")) {
            if (!hasClaimPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "only-players"));
                return true;
            }
            Player player = (Player) sender;
            if (plugin.isFailSafe() || plugin.getRewardManager() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            plugin.getRewardManager().claimNextReward(player);
            return true;
        }

        // claimfor forces a claim for another player and accepts console senders. It needs exactly
        // one target argument, and the target must be online because resolveOnlinePlayerStrict
        // only returns online players.
        if (sub.equals("claimfor")) {
            if (!hasClaimForPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (plugin.isFailSafe() || plugin.getRewardManager() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            if (args.length != 2) {
                sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "usage-claimfor"), label));
                return true;
            }

            Player target = resolveOnlinePlayerStrict(args[1]);
            if (target == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "claimfor-player-offline").replace("%player%", args[1]));
                return true;
            }

            RewardManager rewards = plugin.getRewardManager();
            // The day is read before forceClaim runs, so the success message names the day number
            // as it stood before the claim. If forceClaim returns false, the not-completed message
            // is sent instead.
            int day = rewards.getNextDay(target.getUniqueId());
            if (rewards.forceClaim(target)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "claimfor-success")
                        .replace("%player%", target.getName())
                        .replace("%day%", String.valueOf(day)));
            } else {
                sender.sendMessage(ColorUtils.getMsg(plugin, "claimfor-not-completed")
                        .replace("%player%", target.getName()));
            }
            return true;
        }

        // give runs a chosen day's reward for an online player through RewardExecutionService
        // rather than the claim path. It needs both the reward manager and the execution service,
        // and exactly a player and a day argument.
        if (sub.equals("give")) {
            if (!hasGivePermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            RewardManager rewards = plugin.getRewardManager();
            RewardExecutionService executionService = plugin.getRewardExecutionService();
            if (plugin.isFailSafe() || rewards == null || executionService == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            if (args.length != 3) {
                sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "usage-give"), label));
                return true;
            }

            Player target = resolveOnlinePlayerStrict(args[1]);
            if (target == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "give-player-offline").replace("%player%", args[1]));
                return true;
            }

            // Parsing accepts any integer text, so "007" becomes day 7 and is looked up as section
            // "7". Non-numeric text and unconfigured days share the same invalid-day message,
            // which echoes the raw argument.
            int day;
            try {
                day = Integer.parseInt(args[2]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "give-invalid-day").replace("%day%", args[2]));
                return true;
            }

            if (!isConfiguredRewardDay(day)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "give-invalid-day").replace("%day%", args[2]));
                return true;
            }

            // The reward is resolved before anything executes, so an empty day delivers nothing.
            // When isGroupOnlyWithNothingToDeliver is true the sender gets
            // no-applicable-reward-group; any other empty result gets reward-error.
            ResolvedDayReward reward = executionService.resolveDayReward(target, day);
            if (!reward.hasPotentialReward()) {
                String messageKey = reward.isGroupOnlyWithNothingToDeliver()
                        ? "no-applicable-reward-group"
                        : "reward-error";
                sender.sendMessage(ColorUtils.getMsg(plugin, messageKey).replace("%day%", String.valueOf(day)));
                return true;
            }

            // The context bundles the target, the chosen day, and the target's streak and
            // multiplier as RewardManager currently reports them.
            RewardExecutionContext context = new RewardExecutionContext(
                    target,
                    day,
                    rewards.getStreak(target.getUniqueId()),
                    rewards.getMultiplier(target)
            );
            DayRewardExecutionResult result = executionService.executeDayReward(context, reward);
            // RewardManager judges success from both the base and group results. Unless it reports
            // the delivery satisfied, the sender gets give-partial-or-failed instead of
            // give-success.
            boolean satisfied = rewards.isDeliverySatisfied(result.baseResult(), result.groupResult());
            sender.sendMessage(ColorUtils.getMsg(plugin, satisfied ? "give-success" : "give-partial-or-failed")
                    .replace("%player%", target.getName())
                    .replace("%day%", String.valueOf(day)));
            return true;
        }

        // info prints the sender's own stats, so it is players only; every line is filled from
        // that player's data.
        if (sub.equals("info")) {
            if (!hasUsePermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "only-players"));
                return true;
            }
            Player player = (Player) sender;
            if (plugin.isFailSafe() || plugin.getRewardManager() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            sendInfo(player);
            return true;
        }

        // preview opens the preview inventory, so it needs an admin who is also a player.
        if (sub.equals("preview")) {
            if (!hasAdminPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "only-players"));
                return true;
            }
            Player player = (Player) sender;
            if (plugin.isFailSafe() || plugin.getInventoryHandler() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            plugin.getInventoryHandler().openPreview(player);
            return true;
        }

        // check also works on offline players, because resolveKnownPlayer falls back to the name
        // cache. Arguments beyond the name are ignored, since only fewer than two arguments are
        // rejected.
        if (sub.equals("check")) {
            if (!hasAdminPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (plugin.isFailSafe() || plugin.getRewardManager() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "usage-check"), label));
                return true;
            }

            OfflinePlayer target = resolveKnownPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "player-not-found").replace("%player%", args[1]));
                return true;
            }

            sendCheck(sender, target, args[1]);
            return true;
        }

        // setstreak needs exactly three arguments. The range 0 to 30 inclusive is enforced here,
        // so 31 or -1 get the invalid message, which shows a maximum of 30.
        if (sub.equals("setstreak")) {
            if (!hasAdminPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (plugin.isFailSafe() || plugin.getRewardManager() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            if (!hasExactSetStreakArguments(args)) {
                sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "usage-setstreak"), label));
                return true;
            }

            OfflinePlayer target = resolveKnownPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "player-not-found").replace("%player%", args[1]));
                return true;
            }

            int streak;
            try {
                streak = Integer.parseInt(args[2]);
            } catch (NumberFormatException ex) {
                sender.sendMessage(getSetStreakInvalidMessage());
                return true;
            }

            if (streak < 0 || streak > RewardLimits.MAX_STREAK_DAY) {
                sender.sendMessage(getSetStreakInvalidMessage());
                return true;
            }

            // A false return from setStreak is reported as a save error, and no success message is
            // sent.
            if (!plugin.getRewardManager().setStreak(target.getUniqueId(), streak)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "admin-data-save-error"));
                return true;
            }
            sender.sendMessage(ColorUtils.getMsg(plugin, "setstreak-success")
                    .replace("%player%", getDisplayName(target, args[1]))
                    .replace("%streak%", String.valueOf(streak)));
            return true;
        }

        // reload has no fail-safe check, so it can run while the plugin is in fail-safe. A failed
        // refresh puts its summary into %reason%.
        if (sub.equals("reload")) {
            if (!hasAdminPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            RuntimeReloadResult reloadResult = plugin.refreshRuntime();
            if (!reloadResult.successful()) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "reload-failed").replace("%reason%", reloadResult.summary()));
                return true;
            }
            sender.sendMessage(ColorUtils.getMsg(plugin, "reload-success"));
            return true;
        }

        // reset works in two steps. Without "--confirm", the sender only receives the exact
        // command to repeat.
        if (sub.equals("reset")) {
            if (!hasAdminPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            if (plugin.isFailSafe() || plugin.getRewardManager() == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return true;
            }
            ResetAction resetAction = resolveResetAction(args);
            if (resetAction == ResetAction.INVALID) {
                sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "usage-reset"), label));
                return true;
            }

            // The confirmation step passes false, so resolving the target does not call
            // rememberPlayer; only the executing step does.
            OfflinePlayer target = resolveKnownPlayer(args[1], resetAction == ResetAction.EXECUTE);
            if (target == null) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "player-not-found").replace("%player%", args[1]));
                return true;
            }
            String displayName = getDisplayName(target, args[1]);

            if (resetAction == ResetAction.SHOW_CONFIRMATION) {
                // The command echoes the player argument as typed. For example, label "rewards"
                // and "Steve" give "/rewards reset Steve --confirm".
                String confirmationCommand = buildResetConfirmationCommand(label, args[1]);
                sender.sendMessage(ColorUtils.getMsg(plugin, "reset-confirm-required")
                        .replace("%player%", displayName)
                        .replace("%command%", confirmationCommand));
                return true;
            }

            if (!plugin.getRewardManager().resetPlayer(target.getUniqueId())) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "admin-data-save-error"));
                return true;
            }
            sender.sendMessage(ColorUtils.getMsg(plugin, "reset-success").replace("%player%", displayName));
            return true;
        }

        // verify builds a fresh MessageValidatorPro on every run and reports its findings in chat.
        // It has no fail-safe check.
        if (sub.equals("verify")) {
            if (!hasAdminPermission(sender)) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
                return true;
            }
            sender.sendMessage(ColorUtils.getMsg(plugin, "verify-start"));
            MessageValidatorPro validator = new MessageValidatorPro(plugin);
            validator.validateAll();
            List<ValidationFinding> findings = validator.getFindings();
            if (findings.isEmpty()) {
                sender.sendMessage(ColorUtils.getMsg(plugin, "verify-all-clear"));
            } else {
                // Every finding that is not ERROR counts as a warning. For example, 8 findings
                // with 2 errors report 2 errors and 6 warnings.
                long errorCount = findings.stream()
                        .filter(finding -> finding.severity() == ValidationSeverity.ERROR)
                        .count();
                long warningCount = findings.size() - errorCount;
                sender.sendMessage(ColorUtils.getMsg(plugin, "verify-summary")
                        .replace("%errors%", String.valueOf(errorCount))
                        .replace("%warnings%", String.valueOf(warningCount)));
                // Findings appear in the order the validator returns them, at most
                // VERIFY_CHAT_FINDING_LIMIT of them.
                int visibleFindings = Math.min(findings.size(), VERIFY_CHAT_FINDING_LIMIT);
                for (int i = 0; i < visibleFindings; i++) {
                    ValidationFinding finding = findings.get(i);
                    String severity = finding.severity() == ValidationSeverity.ERROR
                            ? ColorUtils.getLocalized(plugin, "verify-severity-error", "&cERROR")
                            : ColorUtils.getLocalized(plugin, "verify-severity-warning", "&eWARNING");
                    sender.sendMessage(ColorUtils.getMsg(plugin, "verify-finding")
                            .replace("%severity%", severity)
                            .replace("%detail%", finding.detail()));
                }
                int hiddenFindings = findings.size() - visibleFindings;
                if (hiddenFindings > 0) {
                    sender.sendMessage(ColorUtils.getMsg(plugin, "verify-truncated")
                            .replace("%count%", String.valueOf(hiddenFindings)));
                }
            }
            sender.sendMessage(ColorUtils.getMsg(plugin, "verify-complete"));
            return true;
        }

        // An unknown subcommand gets an error followed by the full permission-filtered help.
        sender.sendMessage(ColorUtils.getMsg(plugin, "unknown-subcommand"));
        sendHelp(sender, label);
        return true;
    }

    /**
     * Rewrites every "/rewards" occurrence in a message to the alias used; for example, label "dr"
     * turns "/rewards claim" into "/dr claim". A null message, a null label or a blank label
     * returns the message unchanged.
     */
    static String adaptCommandRoot(String message, String label) {
        if (message == null || label == null || label.isBlank()) {
            return message;
        }
        return message.replace("/rewards", "/" + label);
    }

    /**
     * Null, one argument, or more than three arguments are invalid. The confirm token must match
     * "--confirm" exactly, case included, since equals is used.
     */
    static ResetAction resolveResetAction(String[] args) {
        if (args == null || args.length < 2 || args.length > 3) {
            return ResetAction.INVALID;
        }
        if (args.length == 2) {
            return ResetAction.SHOW_CONFIRMATION;
        }
        return "--confirm".equals(args[2]) ? ResetAction.EXECUTE : ResetAction.INVALID;
    }

    /**
     * Returns an empty string for a null or blank label or player identifier; the reset-confirm
     * message then shows that empty text as %command%.
     */
    static String buildResetConfirmationCommand(String label, String playerIdentifier) {
        if (label == null || label.isBlank() || playerIdentifier == null || playerIdentifier.isBlank()) {
            return "";
        }
        return "/" + label + " reset " + playerIdentifier + " --confirm";
    }

    /**
     * Also checks the subcommand name, ignoring case, so it only passes for a setstreak call with
     * exactly a player and a value.
     */
    static boolean hasExactSetStreakArguments(String[] args) {
        return args != null && args.length == 3 && "setstreak".equalsIgnoreCase(args[0]);
    }

    /**
     * Each permission helper accepts either the dailyrewards or the rewardslite node. Admin
     * implies use, claim, claimfor and give.
     */
    private boolean hasUsePermission(CommandSender sender) {
        return sender.hasPermission("dailyrewards.use")
                || sender.hasPermission("rewardslite.use")
                || hasAdminPermission(sender);
    }

    private boolean hasClaimPermission(CommandSender sender) {
        return sender.hasPermission("dailyrewards.claim")
                || sender.hasPermission("rewardslite.claim")
                || hasAdminPermission(sender);
    }

    private boolean hasClaimForPermission(CommandSender sender) {
        return sender.hasPermission("dailyrewards.admin.claimfor")
                || sender.hasPermission("rewardslite.admin.claimfor")
                || hasAdminPermission(sender);
    }

    private boolean hasGivePermission(CommandSender sender) {
        return sender.hasPermission("dailyrewards.admin.give")
                || sender.hasPermission("rewardslite.admin.give")
                || hasAdminPermission(sender);
    }

    /**
     * Admin is the top node: every other helper accepts it, and it alone gates preview, check,
     * setstreak, reload, reset and verify.
     */
    private boolean hasAdminPermission(CommandSender sender) {
        return sender.hasPermission("dailyrewards.admin") || sender.hasPermission("rewardslite.admin");
    }

    /**
     * help-open and help-help are always shown; every other line appears only when the sender
     * holds that subcommand's permission, matching what onTabComplete offers. The header shows the
     * version from the plugin description.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(ColorUtils.getMsg(plugin, "help-header").replace("%version%", plugin.getDescription().getVersion()));
        sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-open"), label));
        if (hasClaimPermission(sender)) {
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-claim"), label));
        }
        sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-help"), label));
        if (hasUsePermission(sender)) {
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-info"), label));
        }
        if (hasClaimForPermission(sender)) {
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-claimfor"), label));
        }
        if (hasGivePermission(sender)) {
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-give"), label));
        }
        if (hasAdminPermission(sender)) {
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-preview"), label));
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-check"), label));
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-setstreak"), label));
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-reload"), label));
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-reset"), label));
            sender.sendMessage(adaptCommandRoot(ColorUtils.getMsg(plugin, "help-verify"), label));
        }
    }

    /**
     * Each line is looked up and passed through the placeholder handler in a fixed order. The
     * cycle-progress, streak-protections, total-claims and reward-groups lines are optional: they
     * are skipped when the looked-up text contains "Message missing:". info-ready is added last,
     * only while the player can claim, and is sent without placeholder processing.
     */
    private void sendInfo(Player player) {
        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
        player.sendMessage(applyPlaceholders(player, placeholderHandler, ColorUtils.getMsg(plugin, "info-header")));
        player.sendMessage(applyPlaceholders(player, placeholderHandler, ColorUtils.getMsg(plugin, "info-next-day")));
        String cycleProgressLine = ColorUtils.getMsg(plugin, "info-cycle-progress");
        if (!cycleProgressLine.contains("Message missing:")) {
            player.sendMessage(applyPlaceholders(player, placeholderHandler, cycleProgressLine));
        }
        player.sendMessage(applyPlaceholders(player, placeholderHandler, ColorUtils.getMsg(plugin, "info-can-claim")));
        player.sendMessage(applyPlaceholders(player, placeholderHandler, ColorUtils.getMsg(plugin, "info-time-left")));
        player.sendMessage(applyPlaceholders(player, placeholderHandler, ColorUtils.getMsg(plugin, "info-best-streak")));
        String protectionLine = ColorUtils.getMsg(plugin, "info-streak-protections");
        if (!protectionLine.contains("Message missing:")) {
            player.sendMessage(applyPlaceholders(player, placeholderHandler, protectionLine));
        }
        String totalClaimsLine = ColorUtils.getMsg(plugin, "info-total-claims");
        if (!totalClaimsLine.contains("Message missing:")) {
            player.sendMessage(applyPlaceholders(player, placeholderHandler, totalClaimsLine));
        }
        String rewardGroupsLine = ColorUtils.getMsg(plugin, "info-reward-groups");
        if (!rewardGroupsLine.contains("Message missing:")) {
            player.sendMessage(applyPlaceholders(player, placeholderHandler, rewardGroupsLine));
        }
        if (plugin.getRewardManager() != null && plugin.getRewardManager().canClaim(player.getUniqueId())) {
            player.sendMessage(ColorUtils.getMsg(plugin, "info-ready"));
        }
    }

    /**
     * With no placeholder handler, the text is returned with its placeholders unreplaced.
     */
    private String applyPlaceholders(Player player, PlaceholderHandler placeholderHandler, String message) {
        if (placeholderHandler == null) return message;
        return placeholderHandler.apply(player, message);
    }

    /**
     * Builds the admin status report for any known player. canClaim and the yes/no words are
     * computed once and handed to every line. Offline targets get a multiplier of 1.0, because
     * getMultiplier takes an online Player.
     */
    private void sendCheck(CommandSender sender, OfflinePlayer target, String fallbackName) {
        RewardManager rewardManager = plugin.getRewardManager();
        if (rewardManager == null) {
            sender.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return;
        }

        UUID uuid = target.getUniqueId();
        Player onlineTarget = target.getPlayer();
        String name = getDisplayName(target, fallbackName);
        String yes = ColorUtils.getLocalized(plugin, "yes", "&aYES");
        String no = ColorUtils.getLocalized(plugin, "no", "&cNO");
        boolean canClaim = rewardManager.canClaim(uuid);
        double multiplier = onlineTarget != null ? rewardManager.getMultiplier(onlineTarget) : 1.0D;

        sendCheckLine(sender, "check-header", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-current-streak", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-effective-streak", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-next-day", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-cycle-progress", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-can-claim", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-time-left", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-best-streak", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-streak-protections", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-total-claims", name, uuid, canClaim, yes, no, multiplier);
        sendCheckLine(sender, "check-multiplier", name, uuid, canClaim, yes, no, multiplier);
        // Reward groups are resolved for the target's next day.
        sendCheckRewardGroups(sender, onlineTarget, rewardManager.getNextDay(uuid));
    }

    /**
     * Offline targets get the optional offline line instead, since group lookup needs an online
     * Player. An empty group list is replaced by the reward-groups-none text before substitution.
     */
    private void sendCheckRewardGroups(CommandSender sender, Player onlineTarget, int day) {
        if (onlineTarget == null) {
            String offline = ColorUtils.getMsg(plugin, "check-reward-groups-offline");
            if (!offline.contains("Message missing:")) {
                sender.sendMessage(offline);
            }
            return;
        }

        String groups = plugin.getRewardManager().getApplicableRewardGroupNames(onlineTarget, day);
        if (groups.isEmpty()) {
            groups = ColorUtils.getMsg(plugin, "reward-groups-none");
        }
        String message = ColorUtils.getMsg(plugin, "check-reward-groups");
        if (!message.contains("Message missing:")) {
            sender.sendMessage(message.replace("%reward_groups%", groups));
        }
    }

    /**
     * Keys whose text contains "Message missing:" are skipped silently, so any check line can be
     * removed from the messages. Every placeholder exists in both dailyrewards_ and rewardslite_
     * spellings, and every line gets the full set, so any check key may use any of them.
     * RewardManager is queried anew for each replacement.
     */
    private void sendCheckLine(CommandSender sender, String key, String playerName, UUID uuid, boolean canClaim, String yes, String no, double multiplier) {
        RewardManager rewardManager = plugin.getRewardManager();
        if (rewardManager == null) return;
        
        String message = ColorUtils.getMsg(plugin, key);
        if (message.contains("Message missing:")) return;

        // The multiplier uses Locale.US with one decimal, so 1.5 prints as "1.5" even where the
        // default locale would write "1,5". Time left is divided by 1000 before TimeUtils.format.
        message = message
                .replace("%player%", playerName)
                .replace("%dailyrewards_current_streak%", String.valueOf(rewardManager.getStreak(uuid)))
                .replace("%rewardslite_current_streak%", String.valueOf(rewardManager.getStreak(uuid)))
                .replace("%dailyrewards_streak%", String.valueOf(rewardManager.getEffectiveStreak(uuid)))
                .replace("%rewardslite_streak%", String.valueOf(rewardManager.getEffectiveStreak(uuid)))
                .replace("%dailyrewards_best_streak%", String.valueOf(rewardManager.getBestStreak(uuid)))
                .replace("%rewardslite_best_streak%", String.valueOf(rewardManager.getBestStreak(uuid)))
                .replace("%dailyrewards_streak_protections%", String.valueOf(rewardManager.getStreakProtections(uuid)))
                .replace("%rewardslite_streak_protections%", String.valueOf(rewardManager.getStreakProtections(uuid)))
                .replace("%dailyrewards_streak_protection_max%", String.valueOf(rewardManager.getStreakProtectionMaximumStored()))
                .replace("%rewardslite_streak_protection_max%", String.valueOf(rewardManager.getStreakProtectionMaximumStored()))
                .replace("%dailyrewards_next_day%", String.valueOf(rewardManager.getNextDay(uuid)))
                .replace("%rewardslite_next_day%", String.valueOf(rewardManager.getNextDay(uuid)))
                .replace("%dailyrewards_cycle_length%", String.valueOf(rewardManager.getCycleLength()))
                .replace("%rewardslite_cycle_length%", String.valueOf(rewardManager.getCycleLength()))
                .replace("%dailyrewards_cycle_progress%", rewardManager.getCycleProgress(uuid))
                .replace("%rewardslite_cycle_progress%", rewardManager.getCycleProgress(uuid))
                .replace("%dailyrewards_week%", String.valueOf(rewardManager.getCycleWeek(uuid)))
                .replace("%rewardslite_week%", String.valueOf(rewardManager.getCycleWeek(uuid)))
                .replace("%dailyrewards_week_day%", String.valueOf(rewardManager.getCycleWeekDay(uuid)))
                .replace("%rewardslite_week_day%", String.valueOf(rewardManager.getCycleWeekDay(uuid)))
                .replace("%dailyrewards_can_claim%", canClaim ? yes : no)
                .replace("%rewardslite_can_claim%", canClaim ? yes : no)
                .replace("%dailyrewards_time_left%", TimeUtils.format(rewardManager.getTimeLeft(uuid) / 1000))
                .replace("%rewardslite_time_left%", TimeUtils.format(rewardManager.getTimeLeft(uuid) / 1000))
                .replace("%dailyrewards_total_claims%", String.valueOf(rewardManager.getTotalClaims(uuid)))
                .replace("%rewardslite_total_claims%", String.valueOf(rewardManager.getTotalClaims(uuid)))
                .replace("%dailyrewards_multiplier%", String.format(Locale.US, "%.1f", multiplier))
                .replace("%rewardslite_multiplier%", String.format(Locale.US, "%.1f", multiplier));

        sender.sendMessage(message);
    }

    /**
     * Online-only lookup: Bukkit.getPlayerExact on the name first, then the argument parsed as a
     * UUID. Malformed UUID text makes UUID.fromString throw IllegalArgumentException, which maps
     * to null.
     */
    private Player resolveOnlinePlayerStrict(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return null;
        }

        Player exact = Bukkit.getPlayerExact(nameOrUuid);
        if (exact != null) {
            return exact;
        }

        try {
            return Bukkit.getPlayer(UUID.fromString(nameOrUuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A day is valid only if it is at least 1 and the runtime config's "days" section has a
     * subsection named by its decimal form; a plain value under that key does not count. With no
     * runtime config, every day is rejected.
     */
    private boolean isConfiguredRewardDay(int day) {
        if (day < 1 || plugin.getRuntimeConfig() == null) {
            return false;
        }
        ConfigurationSection days = plugin.getRuntimeConfig().getConfigurationSection("days");
        return days != null && days.isConfigurationSection(String.valueOf(day));
    }

    /**
     * Defaults to calling rememberPlayer for an online match.
     */
    private OfflinePlayer resolveKnownPlayer(String nameOrUuid) {
        return resolveKnownPlayer(nameOrUuid, true);
    }

    /**
     * Looks the player up in order: getPlayerExact, then a case-insensitive scan of online names,
     * then the plugin's name-to-UUID cache. Only an online match can reach rememberPlayer. A name
     * that is neither online nor cached returns null, and the argument is not parsed as a UUID
     * here.
     */
    private OfflinePlayer resolveKnownPlayer(String nameOrUuid, boolean rememberOnlinePlayer) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return null;
        }

        Player online = Bukkit.getPlayerExact(nameOrUuid);
        if (online == null) {
            for (Player candidate : Bukkit.getOnlinePlayers()) {
                if (candidate.getName().equalsIgnoreCase(nameOrUuid)) {
                    online = candidate;
                    break;
                }
            }
        }
        if (online != null) {
            if (rememberOnlinePlayer) plugin.rememberPlayer(online);
            return online;
        }

        UUID cachedUuid = plugin.getCachedPlayerUuid(nameOrUuid);
        if (cachedUuid == null) {
            return null;
        }

        // The returned OfflinePlayer may report a null name, which is why getDisplayName has
        // fallbacks.
        return Bukkit.getOfflinePlayer(cachedUuid);
    }

    /**
     * Prefers the name Bukkit knows, then the plugin's cached name for the UUID, then the text the
     * sender typed.
     */
    private String getDisplayName(OfflinePlayer target, String fallbackName) {
        String name = target.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }

        String cachedName = plugin.getCachedPlayerName(target.getUniqueId());
        return cachedName != null && !cachedName.isBlank() ? cachedName : fallbackName;
    }

    /**
     * The maximum shown is the same 30 that setstreak enforces.
     */
    private String getSetStreakInvalidMessage() {
        return ColorUtils.getMsg(plugin, "setstreak-invalid")
                .replace("%max%", String.valueOf(RewardLimits.MAX_STREAK_DAY));
    }

    /**
     * Completes by argument position, matching on a lowercased prefix. Returns an empty list when
     * nothing applies.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        List<String> list = new ArrayList<>();
        // help is always offered, and the other subcommands follow the same permission checks as
        // onCommand. The typed prefix is lowercased, so "Cl" matches both "claim" and "claimfor".
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>();
            options.add("help");
            if (hasClaimPermission(sender)) {
                options.add("claim");
            }
            if (hasUsePermission(sender)) {
                options.add("info");
            }
            if (hasClaimForPermission(sender)) {
                options.add("claimfor");
            }
            if (hasGivePermission(sender)) {
                options.add("give");
            }
            if (hasAdminPermission(sender)) {
                options.add("preview");
                options.add("check");
                options.add("setstreak");
                options.add("reload");
                options.add("reset");
                options.add("verify");
            }
            for (String option : options) {
                if (option.startsWith(prefix)) {
                    list.add(option);
                }
            }
            return list;
        }

        // claimfor and give only accept online targets, so only online names are suggested.
        if (args.length == 2
                && ((args[0].equalsIgnoreCase("claimfor") && hasClaimForPermission(sender))
                || (args[0].equalsIgnoreCase("give") && hasGivePermission(sender)))) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            for (Player player : Bukkit.getOnlinePlayers()) {
                String name = player.getName();
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    list.add(name);
                }
            }
            return list;
        }

        // reset, check and setstreak accept cached offline players, so matching cached names are
        // appended after online ones, with 20 passed to the cache lookup. A cached name already
        // added from the online list is skipped.
        if (args.length == 2
                && hasAdminPermission(sender)
                && (args[0].equalsIgnoreCase("reset")
                || args[0].equalsIgnoreCase("check")
                || args[0].equalsIgnoreCase("setstreak"))) {
            String prefix = args[1].toLowerCase(Locale.ROOT);

            for (Player player : Bukkit.getOnlinePlayers()) {
                String name = player.getName();
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    list.add(name);
                }
            }

            for (String cachedName : plugin.getCachedPlayerNames(prefix, 20)) {
                if (!list.contains(cachedName)) {
                    list.add(cachedName);
                }
            }
            return list;
        }

        // Suggests only day keys that are sections, the same test isConfiguredRewardDay applies;
        // with no runtime config or no "days" section, nothing is offered.
        if (args.length == 3 && args[0].equalsIgnoreCase("give") && hasGivePermission(sender)) {
            ConfigurationSection days = plugin.getRuntimeConfig() == null
                    ? null
                    : plugin.getRuntimeConfig().getConfigurationSection("days");
            if (days == null) {
                return list;
            }
            String prefix = args[2].toLowerCase(Locale.ROOT);
            for (String day : days.getKeys(false)) {
                if (days.isConfigurationSection(day) && day.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    list.add(day);
                }
            }
            return list;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("reset") && hasAdminPermission(sender)) {
            // An empty or partial third argument such as "--c" offers the full token.
            if ("--confirm".startsWith(args[2].toLowerCase(Locale.ROOT))) {
                list.add("--confirm");
            }
            return list;
        }

        if (args.length == 3
                && args[0].equalsIgnoreCase("setstreak")
                && hasAdminPermission(sender)) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            // Fixed sample values between 0 and 30; for example, prefix "1" yields "1" and "10".
            for (String option : List.of("0", "1", "5", "10", "20", String.valueOf(RewardLimits.MAX_STREAK_DAY))) {
                if (option.startsWith(prefix)) {
                    list.add(option);
                }
            }
            return list;
        }

        // Any other position or subcommand yields no suggestions.
        return list;
    }
}
