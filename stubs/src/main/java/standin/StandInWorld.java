// Stand-in for a Paper 1.21.1 server, not the real one: a world of blocks (AIR until set) and spawned entities.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x + " " + y + " " + z);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // No spawn event is fired here, while a real world fires EntitySpawnEvent
        // (CreatureSpawnEvent for mobs) with reason CUSTOM, which can cancel the spawn.
        server.print("* " + name + ": spawned " + type + " at " + location);
        return new StandInEntity(server, type.name(), location);
    }

    public class StandInBlock implements Block {
        private final String position;

        StandInBlock(String position) {
            this.position = position;
        }

        @Override
        public Material getType() { return blocks.getOrDefault(position, Material.AIR); }

        @Override
        public void setType(Material type) {
            place(type);
            server.print("* " + name + ": block " + position + " set to " + type);
        }

        /** Sets the block without showing it, as a player placing it does. */
        void place(Material type) {
            blocks.put(position, type);
        }

        @Override
        public String toString() { return getType() + " at " + name + " " + position; }
    }
}
