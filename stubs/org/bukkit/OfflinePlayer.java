// Stand-in for the Bukkit API (not served here): a player the server has seen, online or not.
package org.bukkit;

public interface OfflinePlayer {
    /** The name last seen, or null for a player never seen. */
    String getName();
}
