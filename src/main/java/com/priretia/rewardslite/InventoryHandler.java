/*
 * Builds a per-player chest GUI that shows one item per day of the reward cycle, and turns clicks
 * in it into reward claims. openGUI creates a RewardsGuiHolder that records the player's UUID, the
 * cycle length and the preview flag. It then places the info item, the close button, the day items
 * and, last, the optional filler. The click and drag handlers recognise the GUI by that holder and
 * the matching UUID, and cancel every item movement. A click on the player's next day passes the
 * permission and canClaim checks before RewardManager.giveReward runs. The layout depends only on
 * the cycle length: 7 gives three rows, any other value four.
 */
package com.priretia.rewardslite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class InventoryHandler implements Listener {

    /**
     * Chest sizes are whole rows of 9: 27 is three rows, 36 is four.
     */
    private static final int GUI_SIZE_SEVEN_DAYS = 27;
    private static final int GUI_SIZE_FOURTEEN_DAYS = 36;

    /**
     * Slot 4 is the middle of the top row in both layouts.
     */
    private static final int INFO_SLOT = 4;

    /**
     * Each close slot is the middle of the bottom row: 22 sits in 18–26 and 31 sits in 27–35.
     * Neither collides with a day slot of its own layout.
     */
    private static final int CLOSE_SLOT_SEVEN_DAYS = 22;
    private static final int CLOSE_SLOT_FOURTEEN_DAYS = 31;

    /**
     * Index day-1 gives the slot for that day. The second row skips its border columns 9 and 17.
     */
    private static final int[] SEVEN_DAY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16
    };

    /**
     * Two rows of seven, leaving the border columns empty. Slot 22 is a day here, which is why the
     * close button moves to 31 for this layout.
     */
    private static final int[] FOURTEEN_DAY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25
    };

    private final RewardsLite plugin;
    /**
     * Kept unprocessed; placeholders and colours are applied per player each time the GUI opens.
     */
    private String rawTitle;

    public InventoryHandler(RewardsLite plugin) {
        this.plugin = plugin;
        // Loaded here so rawTitle is never null before the first open.
        updateTitle();
    }

    /**
     * Call after a config reload; otherwise new GUIs keep showing the title read earlier.
     */
    public void updateTitle() {
        rawTitle = plugin.getRuntimeConfig().getString("settings.gui-title", "Daily Rewards");
    }

    /**
     * Placeholders are replaced before colour codes are translated.
     */
    private String getProcessedTitle(Player player) {
        return ColorUtils.translate(applyKnownPlaceholders(player, rawTitle), "");
    }

    public void openGUI(Player player) {
        openGUI(player, false);
    }

    public void openPreview(Player player) {
        openGUI(player, true);
    }

    /**
     * Both the fail-safe flag and a missing RewardManager send the same message and open nothing.
     */
    private void openGUI(Player player, boolean preview) {
        if (plugin.isFailSafe()) {
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return;
        }

        RewardManager rm = plugin.getRewardManager();
        if (rm == null) {
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return;
        }

        int cycleLength = rm.getCycleLength();
        // A cycle longer than the slot list makes getSlotForDay throw while the items are being
        // built, before the inventory opens.
        int guiSize = getGuiSize(cycleLength);

        // Custom holder so we can verify it's our GUI in click/drag events.
        RewardsGuiHolder holder = new RewardsGuiHolder(player.getUniqueId(), cycleLength, preview);
        Inventory inv = Bukkit.createInventory(holder, guiSize, getProcessedTitle(player));
        // The holder must exist before createInventory, so it receives the inventory afterwards.
        holder.setInventory(inv);

        int nextDay;
        boolean canClaim;
        int displayStreak;

        // A preview acts as if nothing was claimed and nothing is claimable, so no day gets ready,
        // claimed or bonus lore.
        if (preview) {
            nextDay = 1;
            canClaim = false;
            displayStreak = 0;
        } else {
            UUID uuid = player.getUniqueId();

            nextDay = rm.getNextDay(uuid);
            canClaim = rm.canClaim(uuid);

            int effectiveStreak = rm.getEffectiveStreak(uuid);
            // When a claim is available, a streak of 0 is raised to 1 for the bonus lookup.
            // Otherwise the effective streak passes through unchanged.
            displayStreak = canClaim ? Math.max(1, effectiveStreak) : effectiveStreak;
        }

        String lang = plugin.getDefaultLanguage();

        inv.setItem(INFO_SLOT, preview ? createPreviewInfoItem() : createInfoItem(player));

        // The close button is placed before fillGui, which only fills empty slots, so the filler
        // never covers it.
        setCloseButton(inv, cycleLength);

        // May be null; createDayItem then never shows a bonus line.
        ConfigurationSection bonusSection =
                plugin.getRuntimeConfig().getConfigurationSection("streak-bonuses.bonuses");

        for (int day = 1; day <= cycleLength; day++) {
            inv.setItem(
                    getSlotForDay(day, cycleLength),
                    createDayItem(
                            player,
                            day,
                            nextDay,
                            canClaim,
                            displayStreak,
                            lang,
                            bonusSection,
                            rm,
                            preview
                    )
            );
        }

        // Runs after every real item is placed so that only leftover slots get filler.
        fillGui(inv);

        player.openInventory(inv);
    }

    /**
     * When disabled, the slot stays empty (or filled by the filler), and onInventoryClick reads
     * the same flag to ignore it.
     */
    private void setCloseButton(Inventory inventory, int cycleLength) {
        if (!plugin.getRuntimeConfig().getBoolean("settings.gui.close-button.enabled", true)) {
            return;
        }

        Material material = getConfiguredItemMaterial("settings.gui.close-button.material", Material.BARRIER);

        ItemStack closeButton = new ItemStack(material);
        ItemMeta meta = closeButton.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ColorUtils.getMsg(plugin, "gui-close"));

            List<String> lore = ColorUtils.getMsgList(plugin, "gui-close-lore");

            // An empty message list leaves the item's default lore untouched.
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }

            // -1 means absent or invalid, so no custom model data is set.
            int customModelData = readCustomModelData("settings.gui.close-button.custom-model-data");

            if (customModelData >= 0) {
                meta.setCustomModelData(customModelData);
            }

            closeButton.setItemMeta(meta);
        }

        inventory.setItem(getCloseSlot(cycleLength), closeButton);
    }

    /**
     * Each line runs through placeholders except the separator.
     */
    private ItemStack createInfoItem(Player player) {
        ItemStack it = new ItemStack(Material.CLOCK);

        ItemMeta m = it.getItemMeta();

        if (m == null) {
            return it;
        }

        m.setDisplayName(ColorUtils.getMsg(plugin, "info-title"));

        List<String> lore = new ArrayList<>();

        lore.add(applyKnownPlaceholders(player, ColorUtils.getMsg(plugin, "info-cooldown")));
        lore.add(applyKnownPlaceholders(player, ColorUtils.getMsg(plugin, "info-cycle")));
        lore.add(applyKnownPlaceholders(player, ColorUtils.getMsg(plugin, "info-streak")));
        lore.add(applyKnownPlaceholders(player, ColorUtils.getMsg(plugin, "info-best")));
        lore.add(ColorUtils.getMsg(plugin, "info-separator"));
        lore.add(applyKnownPlaceholders(player, ColorUtils.getMsg(plugin, "info-multiplier")));

        String totalClaimsLine = ColorUtils.getMsg(plugin, "info-total-claims");

        // The total-claims line is optional: it is dropped when getMsg returns its "Message
        // missing:" text rather than a configured message.
        if (!totalClaimsLine.contains("Message missing:")) {
            lore.add(applyKnownPlaceholders(player, totalClaimsLine));
        }

        m.setLore(lore);
        it.setItemMeta(m);

        return it;
    }

    /**
     * Takes no player and applies no placeholders, because a preview shows no personal data.
     */
    private ItemStack createPreviewInfoItem() {
        ItemStack it = new ItemStack(Material.CLOCK);
        ItemMeta m = it.getItemMeta();

        if (m == null) {
            return it;
        }

        m.setDisplayName(ColorUtils.getMsg(plugin, "preview-info-title"));

        List<String> lore = ColorUtils.getMsgList(plugin, "preview-info-lore");

        if (!lore.isEmpty()) {
            m.setLore(lore);
        }

        it.setItemMeta(m);

        return it;
    }

    /**
     * Chooses the lore by comparing day with nextDay. For example, with nextDay 3, days 1–2 show
     * claimed, day 3 shows ready with a glow or a wait line, and days 4 and up show locked.
     */
    private ItemStack createDayItem(
            Player player,
            int day,
            int nextDay,
            boolean canClaim,
            int displayStreak,
            String lang,
            ConfigurationSection bonusSection,
            RewardManager rm,
            boolean preview
    ) {
        ItemStack it = new ItemStack(getConfiguredMaterial(day));
        ItemMeta m = it.getItemMeta();

        if (m == null) {
            return it;
        }

        m.setDisplayName(
                ColorUtils.getMsg(plugin, "day-name")
                        .replace("%d%", String.valueOf(day))
        );

        int customModelData = readCustomModelData("days." + day + ".custom-model-data");

        if (customModelData >= 0) {
            m.setCustomModelData(customModelData);
        }

        List<String> lore = new ArrayList<>();

        if (preview) {
            lore.add(ColorUtils.getMsg(plugin, "gui-preview"));
        } else {
            if (day < nextDay) {
                lore.add(ColorUtils.getMsg(plugin, "gui-claimed"));
            } else if (day == nextDay) {
                if (canClaim) {
                    lore.add(ColorUtils.getMsg(plugin, "gui-ready"));
                    applyReadyGlow(m);
                } else {
                    // Only the wait line gets placeholders, which lets it carry per-player values
                    // such as a remaining time.
                    lore.add(applyKnownPlaceholders(player, ColorUtils.getMsg(plugin, "gui-wait")));
                }
            } else {
                lore.add(ColorUtils.getMsg(plugin, "gui-locked"));
            }
        }

        // All conditions must hold. For example, a displayStreak of 7 shows the bonus only if the
        // section has a key "7" and RewardManager still allows that bonus for this player.
        if (!preview
                && bonusSection != null
                && canClaim
                && day == nextDay
                && bonusSection.contains(String.valueOf(displayStreak))
                && rm.canReceiveStreakBonus(player.getUniqueId(), displayStreak)) {
            lore.add("");

            String bonus = ColorUtils.getMsg(plugin, "gui-bonus-streak");

            // Falls back to a built-in line when the message key is not configured.
            if (bonus.contains("Message missing:")) {
                bonus = ColorUtils.color("&#ffaa00&l\u2605 BONUS STREAK \u2605");
            }

            lore.add(ColorUtils.color(bonus));
        }

        String groups;

        // The preview lists every group configured for the day; a normal view lists only the
        // groups that apply to this player.
        if (preview) {
            groups = rm.getConfiguredRewardGroupNames(day);
        } else {
            groups = rm.getApplicableRewardGroupNames(player, day);
        }

        if (!groups.isEmpty()) {
            String label = ColorUtils.getMsg(plugin, "gui-reward-groups")
                    .replace("%reward_groups%", groups);

            if (!label.contains("Message missing:")) {
                lore.add("");
                lore.add(label);
            }
        }

        // Looks up the description in the default language first, then falls back to "en". When
        // both are empty, no separator is added.
        List<String> description =
                plugin.getRuntimeConfig().getStringList("days." + day + ".description." + lang);

        if (description.isEmpty()) {
            description =
                    plugin.getRuntimeConfig().getStringList("days." + day + ".description.en");
        }

        if (!description.isEmpty()) {
            lore.add(ColorUtils.getMsg(plugin, "info-separator"));

            for (String line : description) {
                // Colour codes are translated first, then placeholders are filled in.
                lore.add(applyKnownPlaceholders(player, ColorUtils.translate(line, "")));
            }
        }

        m.setLore(lore);
        it.setItemMeta(m);

        return it;
    }

    /**
     * Off by default. Each empty slot gets its own clone, so the slots never share one ItemStack.
     */
    private void fillGui(Inventory inventory) {
        if (!plugin.getRuntimeConfig().getBoolean("settings.gui.filler.enabled", false)) {
            return;
        }

        Material material = getConfiguredItemMaterial(
                "settings.gui.filler.material",
                Material.BLACK_STAINED_GLASS_PANE
        );

        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();

        if (meta != null) {
            // Defaults to a single space so the filler shows no visible name.
            String name = plugin.getRuntimeConfig().getString("settings.gui.filler.name", " ");

            meta.setDisplayName(ColorUtils.color(name));

            int customModelData = readCustomModelData("settings.gui.filler.custom-model-data");

            if (customModelData >= 0) {
                meta.setCustomModelData(customModelData);
            }

            filler.setItemMeta(meta);
        }

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, filler.clone());
            }
        }
    }

    /**
     * If no glow enchantment is available, the ready item simply has no glow; its lore still marks
     * it as ready.
     */
    private void applyReadyGlow(ItemMeta meta) {
        Enchantment glow = CompatUtils.getGlowEnchantment();

        if (glow == null) {
            return;
        }

        // Passing true ignores the level restriction. HIDE_ENCHANTS keeps the enchantment from
        // showing in the tooltip.
        meta.addEnchant(glow, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }

    /**
     * Accepts only whole, non-negative numbers that fit in an int, and returns -1 otherwise. For
     * example, 5 or 5.0 give 5, while 5.5, -2, 3e9 and the string "5" all give -1.
     */
    private int readCustomModelData(String path) {
        Object raw = plugin.getRuntimeConfig().get(path);

        if (!(raw instanceof Number number)) {
            return -1;
        }

        double decimalValue = number.doubleValue();
        long integerValue = number.longValue();

        if (!Double.isFinite(decimalValue)
                || decimalValue != integerValue
                || integerValue < 0
                || integerValue > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) integerValue;
    }

    private Material getConfiguredMaterial(int day) {
        return getConfiguredItemMaterial("days." + day + ".material", Material.BARRIER);
    }

    /**
     * Upper-cases the name with Locale.ROOT so "barrier" matches BARRIER. Unknown names, AIR and
     * non-item materials fall back, so every ItemStack built from the result is a real item.
     */
    private Material getConfiguredItemMaterial(String path, Material fallback) {
        String materialName = plugin.getRuntimeConfig().getString(path);

        if (materialName == null || materialName.isBlank()) {
            return fallback;
        }

        Material material = Material.getMaterial(materialName.toUpperCase(Locale.ROOT));

        if (material == null
                || material == Material.AIR
                || !material.isItem()) {
            return fallback;
        }

        return material;
    }

    /**
     * Without a placeholder handler, the text is returned unchanged, and null becomes "".
     */
    private String applyKnownPlaceholders(Player player, String text) {
        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();

        if (placeholderHandler == null) {
            return text == null ? "" : text;
        }

        return placeholderHandler.apply(player, text);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();

        if (!isOurGui(top, player.getUniqueId())) {
            return;
        }

        // We only use items in the reward GUI, so never allow taking them out or
        // changing item positions.
        event.setCancelled(true);

        // Cancellation above already happened, so even on the fail-safe path no item moves.
        if (plugin.isFailSafe()) {
            player.closeInventory();
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return;
        }

        RewardManager rm = plugin.getRewardManager();

        if (rm == null) {
            player.closeInventory();
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return;
        }

        // The cast holds because isOurGui has already confirmed the holder type.
        RewardsGuiHolder holder = (RewardsGuiHolder) top.getHolder();

        // When the close button is disabled, the click falls through; getDayForSlot finds no day
        // for that slot and returns -1.
        if (plugin.getRuntimeConfig().getBoolean("settings.gui.close-button.enabled", true)
                && event.getRawSlot() == getCloseSlot(holder.cycleLength)) {
            player.closeInventory();
            return;
        }

        // A preview allows only the close button; day slots do nothing.
        if (holder.preview) {
            return;
        }

        // Raw slots in the player's own inventory are at or above the top size and never match a
        // day slot.
        int day = getDayForSlot(event.getRawSlot(), holder.cycleLength);

        if (day < 1) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // nextDay is read again at click time instead of trusting the state shown when the GUI
        // opened.
        int nextDay = rm.getNextDay(uuid);

        // Clicking any day other than the next one only sends the optional locked message.
        if (nextDay != day) {
            String locked = ColorUtils.getMsg(plugin, "day-locked");

            if (!locked.contains("Message missing:")) {
                player.sendMessage(locked);
            }

            return;
        }

        // Checked only after the day matches, so clicks on other days never report a missing
        // permission.
        if (!hasClaimPermission(player)) {
            player.sendMessage(ColorUtils.getMsg(plugin, "no-permission"));
            return;
        }

        if (!rm.canClaim(uuid)) {
            String notReady = ColorUtils.getMsg(plugin, "claim-not-ready");
            PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();

            if (placeholderHandler != null) {
                notReady = placeholderHandler.apply(player, notReady);
            }

            player.sendMessage(notReady);
            return;
        }

        // The GUI closes before the reward is given.
        player.closeInventory();

        rm.giveReward(player, day);
    }

    private int getGuiSize(int cycleLength) {
        return cycleLength == 7
                ? GUI_SIZE_SEVEN_DAYS
                : GUI_SIZE_FOURTEEN_DAYS;
    }

    private int[] getDaySlots(int cycleLength) {
        return cycleLength == 7
                ? SEVEN_DAY_SLOTS
                : FOURTEEN_DAY_SLOTS;
    }

    private int getCloseSlot(int cycleLength) {
        return cycleLength == 7
                ? CLOSE_SLOT_SEVEN_DAYS
                : CLOSE_SLOT_FOURTEEN_DAYS;
    }

    /**
     * For example, day 8 in a 14-day cycle maps to slots[7], which is slot 19. Days outside
     * 1..slots.length throw.
     */
    private int getSlotForDay(int day, int cycleLength) {
        int[] slots = getDaySlots(cycleLength);

        if (day < 1 || day > slots.length) {
            throw new IllegalArgumentException("Reward day outside GUI range: " + day);
        }

        return slots[day - 1];
    }

    /**
     * A linear scan that reverses getSlotForDay. For example, slot 22 gives day 11 in the 14-day
     * layout, and slot 13 gives day 4 in the 7-day layout.
     */
    private int getDayForSlot(int slot, int cycleLength) {
        int[] slots = getDaySlots(cycleLength);

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Any one of the four nodes grants claiming.
     */
    private boolean hasClaimPermission(Player player) {
        return player.hasPermission("dailyrewards.claim")
                || player.hasPermission("rewardslite.claim")
                || player.hasPermission("dailyrewards.admin")
                || player.hasPermission("rewardslite.admin");
    }

    /**
     * A drag is cancelled only if it touches at least one top-inventory slot. Drags that stay
     * inside the player's own inventory are allowed.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();

        if (!isOurGui(top, player.getUniqueId())) {
            return;
        }

        int topSize = top.getSize();

        boolean affectsTopInventory = event.getRawSlots()
                .stream()
                .anyMatch(slot -> slot < topSize);

        if (affectsTopInventory) {
            event.setCancelled(true);
        }
    }

    /**
     * Requires both the holder type and the same UUID. A mismatch makes both handlers return
     * without cancelling anything.
     */
    private boolean isOurGui(Inventory top, UUID playerId) {
        if (top == null) {
            return false;
        }

        if (!(top.getHolder() instanceof RewardsGuiHolder guiHolder)) {
            return false;
        }

        return guiHolder.playerId.equals(playerId);
    }

    /**
     * Carries the owner, the layout and the preview flag from openGUI to the click handler.
     * getInventory returns null until setInventory has run.
     */
    private static class RewardsGuiHolder implements InventoryHolder {

        private final UUID playerId;
        private final int cycleLength;
        private final boolean preview;
        private Inventory inventory;

        private RewardsGuiHolder(UUID playerId, int cycleLength, boolean preview) {
            this.playerId = playerId;
            this.cycleLength = cycleLength;
            this.preview = preview;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
