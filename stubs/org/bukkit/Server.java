// Stand-in for the Bukkit API (not served here): what a server offers its plugins.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only the calls the plugin makes; Bukkit's real Server interface declares many more.
 */
public interface Server {
    PluginManager getPluginManager();

    Messenger getMessenger();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();
}
