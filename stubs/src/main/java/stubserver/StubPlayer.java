/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubPlayer: an online player. Messages, titles, action bars, sounds and window changes
 * become tagged output lines; permissions come from op, granted nodes and plugin.yml defaults.
 */
package stubserver;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StubPlayer implements Player {
    private final StubServer server;
    private final StubServer.PlayerProfile profile;
    private final boolean op;
    private final StubWorld world;
    private volatile boolean online = true;
    private InventoryView openView;

    StubPlayer(StubServer server, StubServer.PlayerProfile profile, boolean op) {
        this.server = server;
        this.profile = profile;
        this.op = op;
        this.world = new StubWorld(server, profile.name());
    }

    void goOffline() {
        online = false;
        openView = null;
    }

    /** The window the player has open, or null. */
    public InventoryView getOpenView() {
        return openView;
    }

    @Override
    public String getName() {
        return profile.name();
    }

    @Override
    public UUID getUniqueId() {
        return profile.uuid();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        server.print("MSG " + getName(), message);
    }

    /**
     * True for ops, granted nodes (and their plugin.yml children), and nodes plugin.yml gives to
     * everyone ("default: true"); false for a node revoked by granting "-node", even for ops.
     */
    @Override
    public boolean hasPermission(String permission) {
        // A null node gives false here, whereas Bukkit's permission check throws
        // IllegalArgumentException.
        if (permission == null) {
            return false;
        }
        String node = permission.toLowerCase(Locale.ROOT);
        if (profile.permissions().contains("-" + node)) {
            return false;
        }
        // Ops pass every node that is not revoked; in Bukkit an op is still refused an unset node
        // whose plugin.yml default is false or not op.
        if (op) {
            return true;
        }
        if (server.grantImplies(Set.copyOf(profile.permissions()), node)) {
            return true;
        }
        String fallback = server.permissionDefault(node);
        return "true".equals(fallback) || "not op".equals(fallback) || "notop".equals(fallback);
    }

    @Override
    public Location getLocation() {
        return new Location(world, 0.5, 64.0, 0.5);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public PlayerInventory getInventory() {
        return profile.inventory();
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof StubInventory stub ? stub.getTitle() : "Inventory";
        // No InventoryOpenEvent is fired, so nothing can cancel the opening, and closeInventory
        // fires no InventoryCloseEvent, unlike CraftBukkit.
        openView = new InventoryView(inventory, profile.inventory(), this, title);
        server.print("GUI " + getName(), "opened " + title);
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            openView = null;
            server.print("GUI " + getName(), "closed");
        }
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound is printed; location, volume and pitch are ignored, as are the fade
        // timings in sendTitle.
        server.print("SOUND " + getName(), String.valueOf(sound));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("TITLE " + getName(), (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                String tag = position == ChatMessageType.ACTION_BAR ? "ACTIONBAR " : "MSG ";
                server.print(tag + getName(), text);
            }
        };
    }
}
