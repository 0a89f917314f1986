/*
 * Keeps an in-memory registry of tasks that run console commands, mirrors changes into
 * JsonStorage, and fires tasks through the Bukkit scheduler. loadAll fills the map from storage;
 * until then, lookups find nothing. Each mutating method looks a task up by lowercased name,
 * updates it, recomputes its next run through ScheduleParser in the configured time zone where the
 * schedule changes, and then writes it back. executeTask waits the task's delay, dispatches the
 * command, advances or disables the schedule, saves, logs, and then hands off to any chained task.
 * chainTask refuses links that would form a loop.
 */
package dev.chrono.manager;

import dev.chrono.ChronoPlugin;
import dev.chrono.model.ChronoTask;
import dev.chrono.model.TaskLog;
import dev.chrono.storage.JsonStorage;
import dev.chrono.util.ScheduleParser;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class TaskManager {

    private final ChronoPlugin plugin;
    private final JsonStorage storage;
    /**
     * Keys are lowercased task names, so every lookup is case-insensitive while each task keeps
     * its name in the original case.
     */
    private final Map<String, ChronoTask> tasks = new ConcurrentHashMap<>();

    public TaskManager(ChronoPlugin plugin, JsonStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // -------------------------------------------------------------------------
    // Load / init
    // -------------------------------------------------------------------------

    public void loadAll() {
        // Clearing first means a reload drops tasks that are no longer in storage.
        tasks.clear();
        for (ChronoTask task : storage.loadAll()) {
            String taskName = task.getName();
            // A task with a null or blank name has no usable key, so it is skipped.
            if (taskName != null && !taskName.isBlank()) {
                // If two stored names differ only in case, the one loaded later replaces the
                // earlier one.
                tasks.put(taskName.toLowerCase(), task);
            }
        }
    }

    public boolean exists(String name) {
        // A null name throws NullPointerException here, as in the other lookups.
        return tasks.containsKey(name.toLowerCase());
    }

    // -------------------------------------------------------------------------
    // CRUD
    // -------------------------------------------------------------------------

    public ChronoTask addTask(String name, String schedule, String humanReadable,
                               ChronoTask.ScheduleType type, String command,
                               String world, long delaySeconds) {
        ChronoTask task = ChronoTask.create(name, schedule, humanReadable, type,
                command, world, delaySeconds);

        // Calculate first run unless it's a chain-only task
        if (!task.isChainOnly()) {
            // If the schedule yields no next time, nextRun stays as create left it.
            ScheduleParser.nextExecution(schedule, type, ZonedDateTime.now(zone()))
                    .ifPresent(task::setNextRun);
        }

        // No duplicate check: an existing task under the same lowercased name is replaced.
        tasks.put(name.toLowerCase(), task);
        storage.saveTask(task);
        return task;
    }

    public ChronoTask addChainOnlyTask(String name, String command, String world, long delaySeconds) {
        // No schedule, humanReadable or type is given, and no next run is computed.
        ChronoTask task = ChronoTask.create(name, null, null, null, command, world, delaySeconds);
        tasks.put(name.toLowerCase(), task);
        storage.saveTask(task);
        return task;
    }

    public boolean removeTask(String name) {
        // Returns false without touching storage when no task has that name in any case.
        if (!tasks.containsKey(name.toLowerCase())) return false;
        tasks.remove(name.toLowerCase());
        storage.deleteTask(name);
        return true;
    }

    public boolean setEnabled(String name, boolean enabled) {
        ChronoTask task = tasks.get(name.toLowerCase());
        if (task == null) return false;

        task.setEnabled(enabled);

        // Re-enabling computes the next run from now, so runs missed while disabled are not made
        // up.
        if (enabled && !task.isChainOnly()) {
            ScheduleParser.nextExecution(task.getSchedule(), task.getScheduleType(), ZonedDateTime.now(zone()))
                    .ifPresent(task::setNextRun);
        } else if (!enabled) {
            // Disabling clears nextRun. Enabling a chain-only task matches neither branch and
            // keeps its current nextRun.
            task.setNextRun(null);
        }

        storage.saveTask(task);
        return true;
    }

    public boolean editTask(String name, String field, String value) {
        ChronoTask task = tasks.get(name.toLowerCase());
        if (task == null) return false;

        // Field names are matched case-insensitively.
        switch (field.toLowerCase()) {
            // A leading slash is stripped, so "/say hi" is stored as "say hi".
            case "command" -> task.setCommand(value.startsWith("/") ? value.substring(1) : value);
            // "*" stores a null world, which makes executeTask skip its world check.
            case "world"   -> task.setWorld(value.equalsIgnoreCase("*") ? null : value);
            case "delay"   -> {
                long secs = ScheduleParser.parseDelaySeconds(value);
                // A negative result marks an unparsable delay; the task is left unchanged and
                // unsaved.
                if (secs < 0) return false;
                task.setDelaySeconds(secs);
            }
            case "interval" -> {
                var parsed = ScheduleParser.parseInterval(value);
                // Invalid input returns before any setter runs, so a failed edit leaves the task
                // as it was.
                if (!parsed.isValid()) return false;
                task.setSchedule(parsed.normalizedSchedule());
                task.setHumanReadable(parsed.humanReadable());
                task.setScheduleType(ChronoTask.ScheduleType.INTERVAL);
                // Next run is recomputed from now under the new schedule; if there is none, the
                // old nextRun stays.
                ScheduleParser.nextExecution(task.getSchedule(), task.getScheduleType(), ZonedDateTime.now(zone()))
                        .ifPresent(task::setNextRun);
            }
            case "cron" -> {
                var parsed = ScheduleParser.parseCron(value);
                if (!parsed.isValid()) return false;
                task.setSchedule(parsed.normalizedSchedule());
                task.setHumanReadable(parsed.humanReadable());
                task.setScheduleType(ChronoTask.ScheduleType.CRON);
                ScheduleParser.nextExecution(task.getSchedule(), task.getScheduleType(), ZonedDateTime.now(zone()))
                        .ifPresent(task::setNextRun);
            }
            // An unknown field returns false without saving.
            default -> { return false; }
        }

        storage.saveTask(task);
        return true;
    }

    // -------------------------------------------------------------------------
    // Execution
    // -------------------------------------------------------------------------

    /**
     * Executes a task, handling world checks, delays and chaining.
     */
    public void executeTask(ChronoTask task) {
        // Disabled tasks are ignored here and checked again once the delay has passed.
        if (!task.isEnabled()) return;

        // World check
        if (task.getWorld() != null) {
            // The world must be loaded when this method is called, not when the command later
            // fires.
            World world = Bukkit.getWorld(task.getWorld());
            if (world == null) {
                log(task, false, "World '" + task.getWorld() + "' not found — skipping.");
                return;
            }
        }

        // Seconds become server ticks at 20 per second; for example, a 3-second delay gives 60
        // ticks.
        long delayTicks = task.getDelaySeconds() * 20L;

        // The command runs later through the Bukkit scheduler, so this method returns before it
        // executes; Math.max clamps a negative delay to zero ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                // A task removed, replaced or disabled while its delay was pending does not run.
                if (!task.isEnabled() || tasks.get(task.getName().toLowerCase()) != task) return;
                String cmd = task.getCommand();
                if (cmd == null || cmd.isBlank()) {
                    // A missing command is logged as a failure, and the schedule is not advanced.
                    log(task, false, "No command set.");
                    return;
                }

                // Dispatched as the server console, not as any player.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                // One timestamp serves lastRun, the base for the next run, and the schedule
                // calculation.
                ZonedDateTime now = ZonedDateTime.now(zone());
                task.setLastRun(now);
                task.incrementRunCount();

                // Schedule next run
                if (!task.isChainOnly()) {
                    // The next run counts from the actual execution time, so a delay shifts the
                    // base for later runs.
                    ScheduleParser.nextExecution(task.getSchedule(), task.getScheduleType(), now)
                            .ifPresentOrElse(
                                    task::setNextRun,
                                    () -> {
                                        // No further execution: disable the task
                                        task.setEnabled(false);
                                        task.setNextRun(null);
                                    }
                            );
                }

                // Saved before logging and chaining, so the updated run data persists even if a
                // later step throws.
                storage.saveTask(task);
                log(task, true, "Executed: " + cmd);

                // Run the chained task
                if (task.hasChain()) {
                    // A chain that names a removed task finds null here and stops.
                    ChronoTask chained = tasks.get(task.getChainedTask().toLowerCase());
                    // Disabled chain targets are skipped.
                    if (chained != null && chained.isEnabled()) {
                        // The target passes through executeTask, so its own world check and delay
                        // apply; because that call only schedules the run, chained runs do not
                        // nest on the stack.
                        executeTask(chained);
                    }
                }

            } catch (Exception e) {
                // Any exception from dispatch, scheduling or storage is written to the server log
                // and recorded as a failed run instead of escaping the scheduled callback.
                plugin.getLogger().log(Level.WARNING,
                        "Task '" + task.getName() + "' threw an exception", e);
                // Falls back to the exception's class name when it has no message.
                log(task, false, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }, Math.max(0L, delayTicks));
    }

    // -------------------------------------------------------------------------
    // Chaining
    // -------------------------------------------------------------------------

    public boolean chainTask(String fromName, String toName) {
        ChronoTask from = tasks.get(fromName.toLowerCase());
        ChronoTask to = tasks.get(toName.toLowerCase());
        // Both tasks must exist.
        if (from == null || to == null) return false;
        // A task cannot chain to itself.
        if (fromName.equalsIgnoreCase(toName)) return false;

        // Cycle detection: walk the chain starting at toName
        if (wouldCycle(fromName, toName)) return false;

        // Stores the target's name in its original case; lookups lowercase it later.
        from.setChainedTask(to.getName());
        storage.saveTask(from);
        return true;
    }

    public boolean unchainTask(String name) {
        ChronoTask task = tasks.get(name.toLowerCase());
        // Returns false when the task is missing or has nothing to unchain.
        if (task == null || !task.hasChain()) return false;
        task.setChainedTask(null);
        storage.saveTask(task);
        return true;
    }

    /**
     * Returns true if linking fromName → toName would create a cycle.
     */
    private boolean wouldCycle(String fromName, String toName) {
        // Visited names stop the walk if it enters an existing loop.
        Set<String> visited = new HashSet<>();
        String current = toName.toLowerCase();
        while (current != null) {
            // Reaching fromName means the new link closes a loop: with B→C and C→A, linking A→B
            // walks b, c, a and returns true.
            if (current.equals(fromName.toLowerCase())) return true;
            if (!visited.add(current)) return true; // already in a loop not involving 'from'
            ChronoTask t = tasks.get(current);
            // A missing task or a task with no chain ends the walk with false. fromName's current
            // chain is not followed, because the new link replaces it.
            current = (t != null && t.hasChain()) ? t.getChainedTask().toLowerCase() : null;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Logging
    // -------------------------------------------------------------------------

    private void log(ChronoTask task, boolean success, String message) {
        // Logging is on when the config key is absent; when it is off, neither successes nor
        // failures are stored.
        if (!plugin.getConfig().getBoolean("logging.enabled", true)) return;
        storage.logExecution(new TaskLog(task.getName(), ZonedDateTime.now(zone()), success, message));
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    private ZoneId zone() {
        // Config is read on each call, so a changed timezone applies to the next calculation; an
        // invalid zone ID makes ZoneId.of throw.
        return ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));
    }

    public Optional<ChronoTask> getTask(String name) {
        // Empty when no task has that name in any case.
        return Optional.ofNullable(tasks.get(name.toLowerCase()));
    }

    public Collection<ChronoTask> getAllTasks() {
        // A read-only live view of the map's values, not a copy, so it reflects later adds and
        // removals.
        return Collections.unmodifiableCollection(tasks.values());
    }

    public int getTaskCount() {
        return tasks.size();
    }

    public List<TaskLog> getLogs(String taskName, int limit) {
        return storage.getLogs(taskName, limit);
    }

    public boolean isFirstRun() {
        // First run is detected by the meta key being absent, whatever value was stored.
        return storage.getMeta("first_run_done") == null;
    }

    public void markFirstRunDone() {
        // After this call, isFirstRun returns false as long as storage keeps the key.
        storage.setMeta("first_run_done", "true");
    }
}
