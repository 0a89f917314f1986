/*
 * Builds a chest inventory that lists every task as a dye item, green when enabled and gray when
 * disabled, with lore lines for status, type, chain, command, schedule, delay and next run. The
 * GUI object is its own inventory holder. The nested listener tells a task list apart from other
 * inventories by that holder and cancels clicks in it. Each call to open rebuilds the inventory
 * from the manager's current tasks, so the view is a snapshot taken when it was opened.
 */
package dev.chrono.gui;

import dev.chrono.ChronoPlugin;
import dev.chrono.command.ChronoCommand;
import dev.chrono.manager.TaskManager;
import dev.chrono.model.ChronoTask;
import dev.chrono.util.Lang;
import dev.chrono.util.ScheduleParser;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Read-only chest view of the tasks, one item per task with the facts a /chrono list entry shows.
 */
public class TaskListGui implements InventoryHolder {

    private final ChronoPlugin plugin;
    private final TaskManager taskManager;
    /**
     * Replaced on each open; getInventory returns null until the first open.
     */
    private Inventory inventory;

    public TaskListGui(ChronoPlugin plugin, TaskManager taskManager) {
        this.plugin = plugin;
        this.taskManager = taskManager;
    }

    public void open(Player player) {
        // The tasks are copied into a list so they can be reached by slot index.
        List<ChronoTask> tasks = new ArrayList<>(taskManager.getAllTasks());
        // Whole rows of nine, at least one and at most six; tasks past the 54th slot are not shown.
        int size = Math.min(54, Math.max(9, (tasks.size() + 8) / 9 * 9));
        // Passing this as the holder is what lets ClickListener recognise the window.
        inventory = Bukkit.createInventory(this, size,
                Lang.parse("<gold><bold>Chrono Tasks</bold></gold> <dark_gray>(" + tasks.size() + ")"));

        // ZoneId.of throws on an unknown id, so a bad timezone in the config stops the window from
        // opening.
        ZoneId zone = ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));
        // The bound takes the smaller of the two values, so slots beyond the task count stay empty
        // and tasks beyond the capacity are dropped.
        for (int slot = 0; slot < Math.min(size, tasks.size()); slot++) {
            inventory.setItem(slot, item(tasks.get(slot), zone));
        }
        player.openInventory(inventory);
    }

    private ItemStack item(ChronoTask task, ZoneId zone) {
        ItemStack item = new ItemStack(task.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Lang.parse("<white><bold>" + task.getName()));

        String type;
        // Chain-only is checked before the schedule type, so a chain-only task never shows
        // interval or cron.
        if (task.isChainOnly())
            type = "<gray>chain-only";
        else
            type = task.getScheduleType() == ChronoTask.ScheduleType.INTERVAL ? "<aqua>interval" : "<light_purple>cron";

        List<Component> lore = new ArrayList<>();
        lore.add(Lang.parse("<dark_gray>Status:   " + (task.isEnabled() ? "<green>Enabled" : "<red>Disabled")));
        lore.add(Lang.parse("<dark_gray>Type:     " + type));
        if (task.hasChain())
            lore.add(Lang.parse("<dark_gray>Chain:    <gray>→ " + task.getChainedTask()));
        lore.add(Lang.parse("<dark_gray>Command:  <gray>" + task.getCommand()));
        // Chain-only tasks have no schedule of their own to describe.
        if (!task.isChainOnly())
            lore.add(Lang.parse("<dark_gray>Schedule: <gray>" + task.getHumanReadable()));
        // A delay of zero gets no line at all; describeDelay returns null for 0.
        if (task.getDelaySeconds() > 0)
            lore.add(Lang.parse("<dark_gray>Delay:    <gray>" + ScheduleParser.describeDelay(task.getDelaySeconds())));
        // Uses the same text as the command output, for example "triggered by chain" for
        // chain-only tasks.
        lore.add(Lang.parse("<dark_gray>Next run: <gray>" + ChronoCommand.nextRunText(task, zone)));
        meta.lore(lore);
        // The name and lore reach the item only once the meta is set back on it.
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Cancels every click in a task list, so nothing can be taken out of it.
     */
    public static class ClickListener implements Listener {
        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Clicks in any inventory whose holder is not a task list pass through untouched.
            if (event.getInventory().getHolder() instanceof TaskListGui) event.setCancelled(true);
        }
    }
}
