// Stand-in for the Bukkit API (not served here): a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(Plugin plugin, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
