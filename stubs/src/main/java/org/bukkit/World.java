/* Stand-in for the Paper server API (org.bukkit): only the members the Chrono plug-in calls. Not the real API. */
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
}
