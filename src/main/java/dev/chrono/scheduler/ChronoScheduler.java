package dev.chrono.scheduler;

import dev.chrono.ChronoPlugin;
import dev.chrono.manager.TaskManager;
import dev.chrono.model.ChronoTask;
import dev.chrono.util.ScheduleParser;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.bukkit.scheduler.BukkitTask;

public class ChronoScheduler {

    private final ChronoPlugin plugin;
    private final TaskManager taskManager;
    private BukkitTask tickTask;

    public ChronoScheduler(ChronoPlugin plugin, TaskManager taskManager) {
        this.plugin = plugin;
        this.taskManager = taskManager;
    }

    public void start() {
        // Checks for due tasks once per second, off the main thread.
        tickTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (tickTask != null) { tickTask.cancel(); tickTask = null; }
    }

    private void tick() {
        // The zone is reread every tick, so a config change applies within a second; an unknown id
        // makes ZoneId.of throw and no task is checked that tick.
        ZoneId zone = ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));
        ZonedDateTime now = ZonedDateTime.now(zone);

        for (ChronoTask task : taskManager.getAllTasks()) {
            if (!task.isEnabled() || task.isChainOnly()) continue;
            if (task.getNextRun() == null) continue;
            // Due means now is at or after nextRun; enabled tasks with no nextRun are never fired
            // here.
            if (now.isBefore(task.getNextRun())) continue;
            // Moved on before the run, so a task waiting for its delay, or skipped, is not fired
            // again next tick; executeTask sets it again after the real run.
            ScheduleParser.nextExecution(task.getSchedule(), task.getScheduleType(), now).ifPresent(task::setNextRun);
            taskManager.executeTask(task);
        }
    }

    public void restart() {
        stop();
        start();
    }
}
