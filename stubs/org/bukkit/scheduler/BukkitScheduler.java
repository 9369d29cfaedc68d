// Stand-in for the Bukkit API (not served here): runs tasks on the server's ticks (20 a second).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTaskLater(Plugin plugin, Runnable task, long delay);

    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
