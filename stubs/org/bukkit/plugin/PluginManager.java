// Stand-in for the Bukkit API (not served here): the server's plugins and event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** The enabled plugin of that name, or null when none is present. */
    Plugin getPlugin(String name);
}
