/*
 * Forwards Bukkit events to Lua hook functions with fixed names such as "onPlayerJoin". Most
 * handlers pass the event's player, block, entity or item data to plugin.callLuaFunction, some
 * after filtering out events they do not cover. The inventory-click and chat handlers fetch the
 * global Lua function themselves so they can read its return value, and a returned string "cancel"
 * cancels the event. Chat runs its Lua call on the main server thread and waits up to five seconds
 * for the answer.
 */
package org.ValreVia.listeners;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ValreVia.Main;
import org.ValreVia.modules.PlayerModule;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class GameListeners implements Listener {

    private final Main plugin;

    public GameListeners(Main plugin) { this.plugin = plugin; }

    @EventHandler public void onJoin(PlayerJoinEvent e)               { plugin.callLuaFunction("onPlayerJoin", e.getPlayer()); }
    @EventHandler public void onBreak(BlockBreakEvent e)              { plugin.callLuaFunction("onBlockBreak", e.getPlayer(), e.getBlock()); }
    @EventHandler public void onBlockPlace(BlockPlaceEvent e)         { plugin.callLuaFunction("onBlockPlace", e.getPlayer(), e.getBlockPlaced()); }
    @EventHandler public void onEntityDeath(EntityDeathEvent e)       { plugin.callLuaFunction("onEntityDeath", e.getEntity()); }
    @EventHandler public void onDeath(PlayerDeathEvent e)             { plugin.callLuaFunction("onPlayerDeath", e.getEntity()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent e)         { plugin.callLuaFunction("onPlayerRespawn", e.getPlayer()); }
    @EventHandler public void onQuit(PlayerQuitEvent e)               { plugin.callLuaFunction("onPlayerQuit", e.getPlayer()); }
    /**
     * The world goes to Lua by name, and the boolean is the weather being switched to: true for
     * rain.
     */
    @EventHandler public void onWeatherChange(WeatherChangeEvent e)   { plugin.callLuaFunction("onWeatherChange", e.getWorld().getName(), e.toWeatherState()); }
    /**
     * getFrom is the world the player just left.
     */
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent e){ plugin.callLuaFunction("onWorldChange", e.getPlayer(), e.getFrom().getName()); }
    @EventHandler public void onSneakToggle(PlayerToggleSneakEvent e) { plugin.callLuaFunction("onSneakToggle", e.getPlayer(), e.isSneaking()); }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Only right clicks into the air reach Lua, so left clicks, clicks on blocks and physical
        // actions are dropped.
        if (e.getAction() != Action.RIGHT_CLICK_AIR) return;
        plugin.callLuaFunction("onPlayerInteract", e.getPlayer());
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent e) {
        // Only player-versus-player hits are forwarded; hits by arrows and other projectiles have
        // a non-player damager and are ignored.
        if (e.getDamager() instanceof Player && e.getEntity() instanceof Player) {
            plugin.callLuaFunction("onPlayerHit", e.getDamager(), e.getEntity());
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Clicks by non-player entities are skipped, which the cast to Player below relies on.
        if (!(e.getWhoClicked() instanceof Player)) return;
        try {
            // Without a globals table or a global onInventoryClick, the click is left untouched.
            if (plugin.getGlobals() == null) return;
            LuaValue func = plugin.getGlobals().get("onInventoryClick");
            if (func.isnil()) return;
            if (plugin.getSafeExec() != null) plugin.getSafeExec().resetBudget();
            Player player = (Player) e.getWhoClicked();
            ItemStack item = e.getCurrentItem();
            // An empty slot, null or AIR, reaches Lua as nil; otherwise it is the material enum
            // name, for example "DIAMOND_SWORD".
            LuaValue itemArg = (item != null && item.getType() != Material.AIR)
                    ? LuaValue.valueOf(item.getType().name())
                    : LuaValue.NIL;
            // Lua receives a PlayerModule wrapper table with colon methods, the clicked slot
            // number and the item name.
            LuaValue result = func.call(PlayerModule.wrapPlayer(player), LuaValue.valueOf(e.getSlot()), itemArg);
            // Only the exact string "cancel" cancels the click; nil, booleans and other strings
            // leave it alone.
            if (result.isstring() && "cancel".equals(result.tojstring())) e.setCancelled(true);
        } catch (Exception ex) {
            // Lua errors and Java exceptions are both logged as a warning, and the click goes
            // ahead.
            plugin.getLogger().warning("Error calling Lua function onInventoryClick: " + ex.getMessage());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        try {
            // Chat mostly arrives off the main thread: then the Lua call is scheduled onto the main
            // thread, and this thread waits for its result. Chat fired on the main thread (a plugin
            // making a player chat) runs it at once, since waiting there would block the server.
            Callable<String> handler = new Callable<String>() {
                @Override
                public String call() {
                    // The lookup runs inside the callable, so on the scheduled path it also
                    // happens on the main thread; a missing globals table or onChat gives a null
                    // result.
                    LuaValue func = plugin.getGlobals() == null ? null : plugin.getGlobals().get("onChat");
                    if (func != null && !func.isnil()) {
                        if (plugin.getSafeExec() != null) plugin.getSafeExec().resetBudget();
                        // Unlike the inventory handler, the player goes to Lua as coerced
                        // userdata, not as a wrapper table.
                        LuaValue result = func.call(CoerceJavaToLua.coerce(e.getPlayer()), LuaValue.valueOf(e.getMessage()));
                        // Any non-string return, including nil or true, becomes null and so never
                        // cancels.
                        return result.isstring() ? result.tojstring() : null;
                    }
                    return null;
                }
            };
            // On the synchronous branch the handler has already run on this thread, so the wait
            // below returns at once.
            Future<String> future = e.isAsynchronous() ? Bukkit.getScheduler().callSyncMethod(plugin, handler)
                    : CompletableFuture.completedFuture(handler.call());
            // Bounded wait so a handler that never returns cannot block the chat thread forever.
            String result = future.get(5, TimeUnit.SECONDS);
            if ("cancel".equals(result)) e.setCancelled(true);
        } catch (TimeoutException te) {
            // The message is sent uncancelled, and the scheduled Lua call is not cancelled, so it
            // may still run later with its result unused.
            plugin.getLogger().warning("onChat() took too long to run - skipping cancellation for this message");
        } catch (Exception ex) {
            // Other failures, such as a Lua error wrapped in an ExecutionException on the
            // scheduled path, only print a stack trace, and the message is not cancelled.
            ex.printStackTrace();
        }
    }

    @EventHandler
    public void onItemMend(PlayerItemMendEvent e) {
        ItemStack item = e.getItem();
        // A missing or AIR item calls the hook with the player as its only argument.
        if (item == null || item.getType() == Material.AIR) {
            plugin.callLuaFunction("onItemMend", e.getPlayer());
            return;
        }
        plugin.callLuaFunction("onItemMend", e.getPlayer(), item.getType().name());
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        ItemStack stack = e.getItem().getItemStack();
        // Lua gets the material name and the stack size, for example "ARROW" and 16.
        plugin.callLuaFunction("onPickup", e.getEntity(),
                stack.getType().name(), stack.getAmount());
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        ItemStack stack = e.getItemDrop().getItemStack();
        plugin.callLuaFunction("onDrop", e.getPlayer(),
                stack.getType().name(), stack.getAmount());
    }
}
