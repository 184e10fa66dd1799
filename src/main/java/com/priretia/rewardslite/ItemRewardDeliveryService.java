/*
 * Delivers configured item rewards into a player's inventory, so that items which do not fit are
 * either dropped at the player's feet or reported rather than lost without notice. deliverItems
 * loops over the rewards and calls deliverOne for each. For each reward, deliverOne scales and
 * caps the amount with effectiveAmount, builds a one-item template with createPrototype, and cuts
 * the amount into stacks with splitIntoStacks. It then hands those stacks to Bukkit's addItem.
 * Under the FAIL policy, hasCapacityFor is checked before anything is added. Each reward yields a
 * CommandExecutionResult, and the results are merged into one outcome.
 */
package com.priretia.rewardslite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Delivers item rewards without silently deleting unstorable items.
 */
public final class ItemRewardDeliveryService {

    /**
     * Caps how many stacks one reward may produce. effectiveAmount multiplies it by the material's
     * max stack size, so a 64-stack material is limited to 6400 items.
     */
    static final int MAX_ITEM_STACKS_PER_REWARD = 100;

    private final RewardsLite plugin;

    public ItemRewardDeliveryService(RewardsLite plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Rewards are handled independently and their results merged. A null list counts as empty and
     * null entries are skipped. An exception from one reward becomes a failure result for that
     * reward only, and the rest are still delivered.
     */
    CommandExecutionResult deliverItems(
            RewardExecutionContext context,
            List<ItemReward> items,
            RewardScalingPolicy scalingPolicy,
            RoundingMode roundingMode,
            ItemDeliveryPolicy deliveryPolicy,
            String executionContext
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(scalingPolicy, "scalingPolicy");
        Objects.requireNonNull(roundingMode, "roundingMode");
        Objects.requireNonNull(deliveryPolicy, "deliveryPolicy");

        CommandExecutionResult result = CommandExecutionResult.empty();
        for (ItemReward reward : items == null ? List.<ItemReward>of() : items) {
            if (reward == null) {
                continue;
            }
            try {
                result = result.merge(deliverOne(
                        context,
                        reward,
                        scalingPolicy,
                        roundingMode,
                        deliveryPolicy,
                        executionContext
                ));
            } catch (RuntimeException exception) {
                // The exception is turned into a failure result here and logged, so it never
                // leaves this method and never aborts the remaining rewards.
                result = result.merge(CommandExecutionResult.failure());
                plugin.getLogger().log(
                        Level.WARNING,
                        "Failed to deliver item reward for player "
                                + context.player().getName()
                                + " in "
                                + executionContext
                                + ": "
                                + reward.material().name(),
                        exception
                );
            }
        }
        return result;
    }

    private CommandExecutionResult deliverOne(
            RewardExecutionContext context,
            ItemReward reward,
            RewardScalingPolicy scalingPolicy,
            RoundingMode roundingMode,
            ItemDeliveryPolicy deliveryPolicy,
            String executionContext
    ) {
        // If the amount ends up zero or less, splitIntoStacks throws IllegalArgumentException, and
        // deliverItems records that as a failure.
        int effectiveAmount = effectiveAmount(
                reward,
                context.multiplier(),
                scalingPolicy,
                roundingMode,
                executionContext
        );
        ItemStack prototype = createPrototype(reward, context);
        List<ItemStack> stacks = splitIntoStacks(prototype, effectiveAmount);
        Player player = context.player();
        PlayerInventory inventory = player.getInventory();

        // Only FAIL checks space up front. Under FAIL, nothing is added unless the whole amount
        // fits, so the inventory is left untouched on failure.
        if (deliveryPolicy == ItemDeliveryPolicy.FAIL
                && !hasCapacityFor(inventory, prototype, effectiveAmount)) {
            return CommandExecutionResult.failure();
        }

        // addItem returns the portions it could not place. An empty or null map therefore means
        // every item was stored.
        Map<Integer, ItemStack> leftovers = inventory.addItem(stacks.toArray(ItemStack[]::new));
        if (leftovers == null || leftovers.isEmpty()) {
            return CommandExecutionResult.success();
        }

        int leftoverAmount = totalAmount(leftovers.values());
        // True when at least some items landed in the inventory. For example, if 150 are requested
        // and 22 are left over, this is true. If all 150 are left over, it is false.
        boolean inventorySideEffect = leftoverAmount < effectiveAmount;
        if (deliveryPolicy == ItemDeliveryPolicy.DROP) {
            // Records whether anything reached the player, either stored or already dropped. If a
            // later drop throws, the result can still be partial rather than failure.
            boolean sideEffect = inventorySideEffect;
            try {
                World world = player.getWorld();
                Location location = player.getLocation();
                for (ItemStack leftover : leftovers.values()) {
                    if (leftover != null && leftover.getAmount() > 0) {
                        world.dropItem(location, leftover);
                        sideEffect = true;
                    }
                }
                // Once every leftover is dropped, the reward counts as fully delivered.
                return CommandExecutionResult.success();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(
                        Level.WARNING,
                        "Failed to drop one or more leftover item stacks for player "
                                + player.getName()
                                + " in "
                                + executionContext
                                + ".",
                        exception
                );
                return sideEffect
                        ? CommandExecutionResult.partial()
                        : CommandExecutionResult.failure();
            }
        }

        // Under FAIL this point is reached only when the capacity check said the items fit but
        // addItem still returned leftovers.
        if (deliveryPolicy == ItemDeliveryPolicy.FAIL) {
            plugin.getLogger().warning(
                    "Item delivery capacity preflight unexpectedly disagreed with Bukkit.addItem for player "
                            + player.getName()
                            + " in "
                            + executionContext
                            + ". The reward operation is marked failed."
            );
        }
        // For policies other than DROP, the leftovers are not delivered. The result is partial if
        // some items were stored and failure if none were.
        return inventorySideEffect
                ? CommandExecutionResult.partial()
                : CommandExecutionResult.failure();
    }

    /**
     * Sums positive stack amounts in a long and saturates at Integer.MAX_VALUE, so a huge total
     * cannot wrap negative. Null and non-positive stacks are skipped.
     */
    private static int totalAmount(Iterable<ItemStack> stacks) {
        long total = 0L;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getAmount() <= 0) {
                continue;
            }
            total += stack.getAmount();
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }

    /**
     * Only the AUTOMATIC scaling policy applies the context multiplier. The scaled amount is then
     * capped at MAX_ITEM_STACKS_PER_REWARD full stacks, and a warning is logged when the cap
     * applies.
     */
    int effectiveAmount(
            ItemReward reward,
            double multiplier,
            RewardScalingPolicy scalingPolicy,
            RoundingMode roundingMode,
            String executionContext
    ) {
        double appliedMultiplier = scalingPolicy == RewardScalingPolicy.AUTOMATIC
                ? multiplier
                : 1.0;
        BigDecimal scaled = RewardAmountScaler.scale(
                BigDecimal.valueOf(reward.amount()),
                appliedMultiplier,
                roundingMode
        );
        // Math.max(1, …) keeps the cap and the stack math positive even if a material reports a
        // max stack size of 0.
        int maxStackSize = Math.max(1, reward.material().getMaxStackSize());
        int maxPhysicalAmount = Math.multiplyExact(maxStackSize, MAX_ITEM_STACKS_PER_REWARD);
        // For example, a 64-stack material scaled to 7000 is cut to 6400.
        if (scaled.compareTo(BigDecimal.valueOf(maxPhysicalAmount)) > 0) {
            plugin.getLogger().warning(
                    "Item reward amount for "
                            + reward.material().name()
                            + " in "
                            + executionContext
                            + " was limited to "
                            + MAX_ITEM_STACKS_PER_REWARD
                            + " stacks ("
                            + maxPhysicalAmount
                            + " items) to protect server performance."
            );
            return maxPhysicalAmount;
        }

        // intValueExact throws ArithmeticException if the scaled value has a nonzero fraction.
        // deliverItems catches that as a failure for this reward.
        return scaled.intValueExact();
    }

    /**
     * Clones the template into full stacks plus one remainder stack. For example, 150 items of a
     * 64-stack material give an initial capacity of (150+63)/64 = 3 and stacks of 64, 64 and 22.
     * The returned list is unmodifiable.
     */
    List<ItemStack> splitIntoStacks(ItemStack prototype, int amount) {
        Objects.requireNonNull(prototype, "prototype");
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }

        int maxStackSize = Math.max(1, prototype.getType().getMaxStackSize());
        List<ItemStack> stacks = new ArrayList<>((amount + maxStackSize - 1) / maxStackSize);
        int remaining = amount;
        while (remaining > 0) {
            int stackAmount = Math.min(maxStackSize, remaining);
            ItemStack stack = prototype.clone();
            stack.setAmount(stackAmount);
            stacks.add(stack);
            remaining -= stackAmount;
        }
        return List.copyOf(stacks);
    }

    /**
     * Estimates free room for the template across the storage slots. An empty or air slot counts
     * as a full stack. A slot holding a similar item counts its remaining room. For example, with
     * a 64 limit, one similar stack of 40 and one empty slot give 24 + 64 = 88. The method returns
     * as soon as the running total reaches the requested amount.
     */
    boolean hasCapacityFor(PlayerInventory inventory, ItemStack prototype, int amount) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(prototype, "prototype");
        if (amount <= 0) {
            return true;
        }

        int maxStackSize = Math.max(1, prototype.getType().getMaxStackSize());
        long capacity = 0L;
        ItemStack[] contents = inventory.getStorageContents();
        if (contents == null) {
            return false;
        }
        for (ItemStack existing : contents) {
            if (existing == null || existing.getType().isAir()) {
                capacity += maxStackSize;
            } else if (existing.isSimilar(prototype)) {
                // The smaller of the template's and the existing item's stack limits is used, and
                // Math.max(0, …) keeps overfilled stacks from subtracting capacity.
                int perStackMax = Math.min(maxStackSize, Math.max(1, existing.getType().getMaxStackSize()));
                capacity += Math.max(0, perStackMax - existing.getAmount());
            }
            if (capacity >= amount) {
                return true;
            }
        }
        return capacity >= amount;
    }

    /**
     * Builds an amount-1 template that splitIntoStacks clones and resizes. Item meta is fetched
     * only when some cosmetic field is set. If the material has no meta, a plain stack is
     * returned.
     */
    private ItemStack createPrototype(ItemReward reward, RewardExecutionContext context) {
        ItemStack stack = new ItemStack(reward.material(), 1);
        boolean hasMeta = reward.displayName() != null
                || !reward.lore().isEmpty()
                || !reward.enchantments().isEmpty()
                || reward.unbreakable()
                || reward.customModelData() >= 0;
        if (!hasMeta) {
            return stack;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        if (reward.displayName() != null) {
            meta.setDisplayName(ColorUtils.color(applyItemPlaceholders(reward.displayName(), context)));
        }

        if (!reward.lore().isEmpty()) {
            List<String> lore = reward.lore().stream()
                    .map(line -> ColorUtils.color(applyItemPlaceholders(line, context)))
                    .toList();
            meta.setLore(lore);
        }

        for (Map.Entry<Enchantment, Integer> enchantment : reward.enchantments().entrySet()) {
            // Passing false means Bukkit's normal level restrictions stay in force;
            // ItemRewardParser already limits levels to each enchantment's maximum.
            meta.addEnchant(enchantment.getKey(), enchantment.getValue(), false);
        }

        if (reward.unbreakable()) {
            meta.setUnbreakable(true);
        }

        if (reward.customModelData() >= 0) {
            meta.setCustomModelData(reward.customModelData());
        }

        // The edited meta must be written back, because getItemMeta hands out a copy.
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Null or empty text becomes "" before the placeholder replacements run. Each placeholder is
     * replaced literally, and the multiplier uses String.valueOf(double), for example "2.0".
     */
    private static String applyItemPlaceholders(String text, RewardExecutionContext context) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return text
                .replace("%player%", context.player().getName())
                .replace("%uuid%", context.player().getUniqueId().toString())
                .replace("%multiplier%", String.valueOf(context.multiplier()))
                .replace("%day%", String.valueOf(context.day()))
                .replace("%streak%", String.valueOf(context.streak()));
    }
}
