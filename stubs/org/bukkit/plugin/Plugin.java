// Stand-in for the Bukkit API (not served here): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
}
