/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubOfflinePlayer: a player who is not online; the name is known only if they ever joined.
 */
package stubserver;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StubOfflinePlayer implements OfflinePlayer {
    private final StubServer server;
    private final UUID id;
    private final String name;

    StubOfflinePlayer(StubServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }
}
