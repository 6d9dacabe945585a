// Stand-in for a Paper 1.21.1 server, not the real one: a player, whose view is printed with its name.
package standin;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public class StandInPlayer extends StandInEntity implements Player {

    final StandInInventory inventory = new StandInInventory(this);

    StandInPlayer(StandInServer server, String name, Location location) {
        super(server, name, location);
    }

    private void see(String text) {
        server.print("[" + getName() + "] " + text);
    }

    @Override public void sendMessage(String message) { see(message); }

    /** A registered permission follows its default; any other node is for operators only. */
    @Override
    public boolean hasPermission(String name) {
        Permission permission = server.getPluginManager().getPermission(name);
        return (permission == null ? PermissionDefault.OP : permission.getDefault()).getValue(server.isOp(getName()));
    }

    @Override public StandInInventory getInventory() { return inventory; }

    @Override
    public void kickPlayer(String message) {
        see("kicked: " + message);
        server.removePlayer(this);
    }

    /** Chat that a plugin makes from its own (main) thread: the chat event is fired there, not asynchronously. */
    @Override public void chat(String msg) { server.fireChat(this, msg, false); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        see("title: " + title + " / " + subtitle);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        see("sound: " + sound);
    }
}
