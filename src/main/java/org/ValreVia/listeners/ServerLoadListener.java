package org.ValreVia.listeners;

import org.ValreVia.Main;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;

public class ServerLoadListener implements Listener {

    private final Main plugin;
    private boolean loaded = false;

    /**
     * Listens for {@link ServerLoadEvent} to know when the server has
     * finished loading, and reloads the Lua scripts at that point.
     */
    public ServerLoadListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * ServerLoadEvent fires after startup and after a server reload, so scripts are reloaded each
     * time.
     */
    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // Set before reloading so that isLoaded already reports true while the scripts load.
        loaded = true;
        plugin.reloadScripts();
    }

    public boolean isLoaded() {
        return loaded;
    }
}
