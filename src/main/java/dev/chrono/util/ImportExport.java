package dev.chrono.util;

import dev.chrono.ChronoPlugin;
import dev.chrono.libs.gson.Gson;
import dev.chrono.libs.gson.GsonBuilder;
import dev.chrono.libs.gson.reflect.TypeToken;
import dev.chrono.manager.TaskManager;
import dev.chrono.model.ChronoTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Handles exporting and importing tasks to/from a JSON file.
 */
public class ImportExport {

    /**
     * Pretty printing makes the export file readable and hand-editable; the parser does not need
     * the layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final ChronoPlugin plugin;
    private final TaskManager taskManager;

    public ImportExport(ChronoPlugin plugin, TaskManager taskManager) {
        this.plugin = plugin;
        this.taskManager = taskManager;
    }

    // -----------------------------------------------------------------------
    // Export
    // -----------------------------------------------------------------------

    /**
     * Exports all tasks to a JSON file in the plugin data folder.
     *
     * @param filename target file name (relative to plugin data folder)
     * @return the exported file, or null on error
     */
    public File export(String filename) {
        File file = new File(plugin.getDataFolder(), filename);
        List<Map<String, Object>> list = new ArrayList<>();

        for (ChronoTask task : taskManager.getAllTasks()) {
            // A LinkedHashMap keeps the keys in insertion order, so every exported object lists
            // its fields in this same order.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name",          task.getName());
            m.put("command",       task.getCommand());
            m.put("schedule",      task.getSchedule());
            m.put("humanReadable", task.getHumanReadable());
            // The enum is written by name so that importFrom can rebuild it with valueOf. Tasks
            // without a schedule type get null, and they come back as chain-only tasks.
            m.put("scheduleType",  task.getScheduleType() != null ? task.getScheduleType().name() : null);
            m.put("world",         task.getWorld());
            m.put("delaySeconds",  task.getDelaySeconds());
            m.put("chainedTask",   task.getChainedTask());
            m.put("enabled",       task.isEnabled());
            list.add(m);
        }

        try {
            // An existing file with the same name in the data folder is overwritten.
            Files.writeString(file.toPath(), GSON.toJson(list), StandardCharsets.UTF_8);
            return file;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Export failed", e);
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Import
    // -----------------------------------------------------------------------

    /**
     * Imports tasks from a JSON file. Existing tasks with the same name are skipped.
     *
     * @param file the file to import from
     * @return count of successfully imported tasks, 0 on read or parse error, or -1 if the file does not exist
     */
    public int importFrom(File file) {
        // -1 lets callers tell a missing file apart from a file that imported nothing (0).
        if (!file.exists()) return -1;

        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Type type = new TypeToken<List<Map<String, Object>>>() {}.getType();
            List<Map<String, Object>> list = GSON.fromJson(json, type);
            // An empty file parses to null and is treated as zero tasks.
            if (list == null) return 0;

            int count = 0;
            Map<String, String> links = new LinkedHashMap<>();
            for (Map<String, Object> m : list) {
                String name    = str(m, "name");
                String command = str(m, "command");
                // Entries without a string name or command are skipped and not counted.
                if (name == null || command == null) continue;
                // Import never replaces an existing task; same-named entries are dropped.
                if (taskManager.exists(name)) continue;

                String schedule      = str(m, "schedule");
                String human         = str(m, "humanReadable");
                String typeStr       = str(m, "scheduleType");
                String world         = str(m, "world");
                String chained       = str(m, "chainedTask");
                // Gson reads untyped JSON numbers as Double, so any Number is accepted and
                // truncated, e.g. 5 -> 5.0 -> 5. A missing or non-numeric value means no delay.
                long   delay         = m.get("delaySeconds") instanceof Number n ? n.longValue() : 0;

                // A scheduled task needs both the schedule and its type. Otherwise the entry is
                // recreated as chain-only.
                if (schedule != null && typeStr != null) {
                    ChronoTask.ScheduleType stype;
                    try {
                        stype = ChronoTask.ScheduleType.valueOf(typeStr);
                    } catch (Exception e) {
                        // An unknown type name skips the whole entry rather than falling back to
                        // chain-only.
                        continue;
                    }
                    taskManager.addTask(name, schedule, human, stype, command, world, delay);
                } else {
                    taskManager.addChainOnlyTask(name, command, world, delay);
                }
                // A task exported disabled comes back disabled; a missing flag leaves it enabled.
                if (Boolean.FALSE.equals(m.get("enabled"))) taskManager.setEnabled(name, false);

                // The link is kept and made after the loop, once every entry of the file has been
                // added, so a target listed later in the file is found.
                if (chained != null) links.put(name, chained);
                count++;
            }
            links.forEach(taskManager::chainTask);
            return count;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Import failed", e);
            return 0;
        }
    }

    private String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Values that are not strings, including JSON numbers and booleans, count as absent.
        return v instanceof String s ? s : null;
    }
}
