/* Stand-in for the Paper server API (org.bukkit): only the members the Chrono plug-in calls. Not the real API. */
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
