/* Stand-in for the Paper server API (org.bukkit): only the members the Chrono plug-in calls. Not the real API. */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    /** The loaded world of that name, or null. */
    World getWorld(String name);
    /** A command declared in a plugin's plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CommandSender getConsoleSender();
}
