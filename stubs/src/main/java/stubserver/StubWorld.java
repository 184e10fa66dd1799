/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubWorld: the world as seen around one player (each player gets their own view, so printed
 * particle and drop lines can name the player).
 */
package stubserver;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class StubWorld implements World {
    private final StubServer server;
    private final String playerName;

    StubWorld(StubServer server, String playerName) {
        this.server = server;
        this.playerName = playerName;
    }

    /** Prints the particle; one that needs data is refused as on a real server. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        if (particle.getDataType() != Void.class) {
            throw new IllegalArgumentException("Particle " + particle + " requires data of type "
                    + particle.getDataType().getSimpleName());
        }
        server.print("PARTICLE " + playerName, particle + " x" + count);
    }

    @Override
    public void dropItem(Location location, ItemStack item) {
        server.print("DROP " + playerName, item.getType() + " x" + item.getAmount());
    }
}
