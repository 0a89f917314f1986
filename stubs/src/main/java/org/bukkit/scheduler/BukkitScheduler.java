/* Stand-in for the Paper server API (org.bukkit): only the members the Chrono plug-in calls. Not the real API. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Delays and periods are in server ticks, 20 to a second. */
public interface BukkitScheduler {
    /** Runs the task once on the main thread after the delay. */
    BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay);
    /** Runs the task off the main thread after the delay, then every period. */
    BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);
}
