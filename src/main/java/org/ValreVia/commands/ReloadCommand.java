package org.ValreVia.commands;

import org.ValreVia.Main;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Executor of /valrevia. Only the "reload" argument is known; anything else returns false so the
 * usage from plugin.yml is shown.
 */
public class ReloadCommand implements CommandExecutor {

    private final Main plugin;

    public ReloadCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
        plugin.reloadScripts();
        sender.sendMessage("LuaMine scripts reloaded.");
        return true;
    }
}
