// Stand-in for the Bukkit API (not served here): the plugin-message channels of the server.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
