// Stand-in for a Paper 1.21.1 server, not the real one: a mob, and the base of the stand-in player.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInEntity implements LivingEntity {

    final StandInServer server;
    private final String name;
    Location location;
    private double health = 20;
    private double maxHealth = 20;

    StandInEntity(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    /** Shows a change the server made to this entity. */
    void change(String what) {
        server.print("* " + name + ": " + what);
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) {}
    /**
     * Always false here, whereas Paper grants a registered permission whose default is true.
     */
    @Override public boolean hasPermission(String name) { return false; }
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location location) {
        this.location = location;
        change("teleported to " + location);
        return true;
    }

    @Override public void damage(double amount) { setHealth(Math.max(0, health - amount)); }
    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double health) {
        this.health = health;
        change("health " + health);
    }

    @Override public double getMaxHealth() { return maxHealth; }

    @Override
    public void setMaxHealth(double health) {
        this.maxHealth = health;
        change("max health " + health);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        change("effect " + effect.getType().getName() + " added for " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        change("effect " + type.getName() + " removed");
    }

    @Override
    public String toString() { return name; }
}
