/* Stand-in for the Paper server API (org.bukkit): only the members the Chrono plug-in calls. Not the real API. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
