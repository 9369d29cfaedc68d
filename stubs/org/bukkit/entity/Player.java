// Stand-in for the Bukkit API (not served here): an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender, OfflinePlayer {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
