/*
 * Persists tasks, per-task execution logs and string metadata as three JSON files in the plugin
 * data folder. Each public method reads the whole file into a map, changes it, and writes the
 * whole map back through a temporary file and a rename. The methods are synchronized, so these
 * read-modify-write cycles do not interleave within one instance. Map keys are lowercased names,
 * which makes lookups case-insensitive. A file that cannot be read is copied aside, reset to an
 * empty object, and treated as empty.
 */
package dev.chrono.storage;

import dev.chrono.ChronoPlugin;
import dev.chrono.libs.gson.Gson;
import dev.chrono.libs.gson.GsonBuilder;
import dev.chrono.libs.gson.JsonDeserializer;
import dev.chrono.libs.gson.JsonPrimitive;
import dev.chrono.libs.gson.JsonSerializer;
import dev.chrono.libs.gson.reflect.TypeToken;
import dev.chrono.model.ChronoTask;
import dev.chrono.model.TaskLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class JsonStorage {

    /**
     * ZonedDateTime is written as its toString text, which includes the zone, and is read back
     * with ZonedDateTime.parse, so nextRun and lastRun round-trip with their zone.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ZonedDateTime.class, (JsonSerializer<ZonedDateTime>) (src, t, ctx) -> new JsonPrimitive(src.toString()))
            .registerTypeAdapter(ZonedDateTime.class, (JsonDeserializer<ZonedDateTime>) (json, t, ctx) -> ZonedDateTime.parse(json.getAsString()))
            .create();

    private final ChronoPlugin plugin;
    private final File tasksFile;
    private final File logsFile;
    private final File metaFile;

    public JsonStorage(ChronoPlugin plugin) {
        this.plugin = plugin;
        File dir = plugin.getDataFolder();
        // Creates the data folder if it is absent, so the files below have a directory to live in.
        dir.mkdirs();
        this.tasksFile = new File(dir, "tasks.json");
        this.logsFile  = new File(dir, "logs.json");
        this.metaFile  = new File(dir, "meta.json");
    }

    public void init() {
        // Creates only the files that are missing; without them, the first read would fail and go
        // down the corrupt-file path.
        ensureFile(tasksFile, "{}");
        ensureFile(logsFile,  "{}");
        ensureFile(metaFile,  "{}");
    }

    private void ensureFile(File f, String defaultContent) {
        if (!f.exists()) {
            // A failure here is logged, not thrown, so startup continues.
            try { Files.writeString(f.toPath(), defaultContent, StandardCharsets.UTF_8); }
            catch (IOException e) { plugin.getLogger().log(Level.SEVERE, "Could not create " + f.getName(), e); }
        }
    }

    // ── Tasks ────────────────────────────────────────────────────────────────

    public synchronized void saveTask(ChronoTask task) {
        Map<String, ChronoTask> tasks = loadTaskMap();
        // Keyed by the lowercased name, so saving "Backup" replaces a stored "backup"; the task
        // object keeps its original casing.
        tasks.put(task.getName().toLowerCase(), task);
        writeJson(tasksFile, tasks);
    }

    public synchronized void deleteTask(String name) {
        Map<String, ChronoTask> tasks = loadTaskMap();
        tasks.remove(name.toLowerCase());
        writeJson(tasksFile, tasks);
        // Also remove logs
        Map<String, List<TaskLog>> logs = loadLogMap();
        // Also drops the task's log list; the two files are written one after the other, not
        // together.
        logs.remove(name.toLowerCase());
        writeJson(logsFile, logs);
    }

    public synchronized boolean taskExists(String name) {
        return loadTaskMap().containsKey(name.toLowerCase());
    }

    public synchronized List<ChronoTask> loadAll() {
        // Values come out in the order they appear in the file, because Gson fills a
        // LinkedHashMap.
        List<ChronoTask> list = new ArrayList<>(loadTaskMap().values());
        plugin.getLogger().info("Loaded " + list.size() + " task(s) from tasks.json.");
        return list;
    }

    // ── Logs ─────────────────────────────────────────────────────────────────

    public synchronized void logExecution(TaskLog log) {
        Map<String, List<TaskLog>> logs = loadLogMap();
        List<TaskLog> taskLogs = logs.computeIfAbsent(log.getTaskName().toLowerCase(), k -> new ArrayList<>());
        // Inserting at index 0 keeps each list newest first, so pruning from the end removes the
        // oldest entries.
        taskLogs.add(0, log); // newest first

        // Prune to max lines
        int max = plugin.getConfig().getInt("logging.max-lines", 1000);
        // The limit is read from config on every call. With max 1000 and 1001 entries,
        // subList(1000, 1001) is cleared, dropping the single oldest log.
        if (taskLogs.size() > max) taskLogs.subList(max, taskLogs.size()).clear();

        logs.put(log.getTaskName().toLowerCase(), taskLogs);
        writeJson(logsFile, logs);
    }

    public synchronized List<TaskLog> getLogs(String taskName, int limit) {
        Map<String, List<TaskLog>> logs = loadLogMap();
        List<TaskLog> taskLogs = logs.getOrDefault(taskName.toLowerCase(), Collections.emptyList());
        // The limit must be zero or more. A larger limit is clamped, so 3 stored logs with limit
        // 10 return 3, and an unknown task returns an empty list.
        return taskLogs.subList(0, Math.min(limit, taskLogs.size()));
    }

    // ── Meta ─────────────────────────────────────────────────────────────────

    public synchronized String getMeta(String key) {
        Map<String, String> meta = loadMetaMap();
        // Returns null when the key is absent.
        return meta.get(key);
    }

    public synchronized void setMeta(String key, String value) {
        Map<String, String> meta = loadMetaMap();
        meta.put(key, value);
        writeJson(metaFile, meta);
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private Map<String, ChronoTask> loadTaskMap() {
        try {
            String json = Files.readString(tasksFile.toPath(), StandardCharsets.UTF_8).trim();
            // Empty content or a bare "{}" skips Gson entirely.
            if (json.isEmpty() || json.equals("{}")) return new LinkedHashMap<>();
            Type type = new TypeToken<LinkedHashMap<String, ChronoTask>>() {}.getType();
            Map<String, ChronoTask> map = GSON.fromJson(json, type);
            // Gson returns null for content such as the literal null, so an empty map is
            // substituted.
            return map != null ? map : new LinkedHashMap<>();
        } catch (Exception e) {
            // Any failure, including a missing file or malformed JSON, backs up the file and
            // continues with an empty map; the next save then writes only what is in memory.
            plugin.getLogger().log(Level.SEVERE, "Failed to read tasks.json — backing up and resetting.", e);
            backupCorrupt(tasksFile);
            return new LinkedHashMap<>();
        }
    }

    private Map<String, List<TaskLog>> loadLogMap() {
        try {
            String json = Files.readString(logsFile.toPath(), StandardCharsets.UTF_8).trim();
            if (json.isEmpty() || json.equals("{}")) return new LinkedHashMap<>();
            Type type = new TypeToken<LinkedHashMap<String, List<TaskLog>>>() {}.getType();
            Map<String, List<TaskLog>> map = GSON.fromJson(json, type);
            return map != null ? map : new LinkedHashMap<>();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to read logs.json — resetting logs.", e);
            backupCorrupt(logsFile);
            return new LinkedHashMap<>();
        }
    }

    private Map<String, String> loadMetaMap() {
        try {
            String json = Files.readString(metaFile.toPath(), StandardCharsets.UTF_8).trim();
            if (json.isEmpty() || json.equals("{}")) return new LinkedHashMap<>();
            Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
            Map<String, String> map = GSON.fromJson(json, type);
            return map != null ? map : new LinkedHashMap<>();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to read meta.json — backing up and resetting.", e);
            backupCorrupt(metaFile);
            return new LinkedHashMap<>();
        }
    }

    private void writeJson(File file, Object obj) {
        try {
            // Atomic write: write to .tmp then rename
            Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(obj), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to write " + file.getName(), e);
        }
    }

    private void backupCorrupt(File file) {
        try {
            // The epoch-millisecond suffix keeps repeated backups of the same file from
            // overwriting one another.
            File backup = new File(file.getParentFile(), file.getName() + ".corrupt." + System.currentTimeMillis());
            Files.copy(file.toPath(), backup.toPath());
            // Resetting to "{}" lets the next load return an empty map instead of failing again.
            Files.writeString(file.toPath(), "{}");
            plugin.getLogger().warning("Backed up corrupt file to " + backup.getName());
        } catch (IOException ex) {
            // If the copy fails, for example because the file does not exist, the reset is skipped
            // as well.
            plugin.getLogger().log(Level.SEVERE, "Could not back up corrupt file", ex);
        }
    }
}
