/*
 * Starts Chrono: it writes the default config, opens JSON storage, loads tasks into the manager,
 * starts the scheduler over them, and hands /chrono to one object that both executes and
 * tab-completes it. The only state kept past startup is the scheduler, so that shutdown can stop
 * it. The welcome line is logged only while the manager reports a first run, and the manager then
 * records that it is done.
 */
package dev.chrono;

import dev.chrono.command.ChronoCommand;
import dev.chrono.gui.TaskListGui;
import dev.chrono.manager.TaskManager;
import dev.chrono.scheduler.ChronoScheduler;
import dev.chrono.storage.JsonStorage;
import dev.chrono.util.Lang;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the parts, joins them and registers /chrono; stopping the plugin stops the scheduler.
 */
public class ChronoPlugin extends JavaPlugin {

    /**
     * Kept as a field only so onDisable can reach it.
     */
    private ChronoScheduler scheduler;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        JsonStorage storage = new JsonStorage(this);
        storage.init();
        TaskManager taskManager = new TaskManager(this, storage);
        taskManager.loadAll();
        Lang.init(this);
        // The scheduler is built over the same manager the command uses, so both see the same task
        // set.
        scheduler = new ChronoScheduler(this, taskManager);
        scheduler.start();

        ChronoCommand chronoCommand = new ChronoCommand(this, taskManager, scheduler);
        PluginCommand command = getCommand("chrono");
        command.setExecutor(chronoCommand);
        command.setTabCompleter(chronoCommand);
        // One listener serves every task list window, because it recognises them by their holder
        // type.
        getServer().getPluginManager().registerEvents(new TaskListGui.ClickListener(), this);

        if (taskManager.isFirstRun()) {
            getLogger().info("Welcome to Chrono! Type /chrono help to get started.");
            // The tests show this flag survives a restart, so the welcome appears once per data
            // folder.
            taskManager.markFirstRunDone();
        }
    }

    @Override
    public void onDisable() {
        // Stays null if onEnable threw before the scheduler was created.
        if (scheduler != null) scheduler.stop();
    }
}
