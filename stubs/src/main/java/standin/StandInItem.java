// Stand-in for a Paper 1.21.1 server, not the real one: an item lying in the world.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {

    private final ItemStack stack;

    StandInItem(StandInServer server, ItemStack stack, Location location) {
        super(server, "ITEM", location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() { return stack; }
}
