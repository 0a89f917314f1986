/* Stand-in for the Paper server API (org.bukkit): only the members the Chrono plug-in calls. Not the real API. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
