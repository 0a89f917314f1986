/*
 * Immutable record of one execution of a task: its name, the time it ran, whether it succeeded,
 * and a message. JsonStorage keeps these per lowercased task name, newest first.
 */
package dev.chrono.model;

import java.time.ZonedDateTime;

public class TaskLog {
    private final String taskName;
    private final ZonedDateTime timestamp;
    private final boolean success;
    private final String message;

    public TaskLog(String taskName, ZonedDateTime timestamp, boolean success, String message) {
        this.taskName = taskName;
        this.timestamp = timestamp;
        this.success = success;
        this.message = message;
    }

    /**
     * Returns the same name as getTaskName; no separate id is stored.
     */
    public String getTaskId() { return taskName; }
    public String getTaskName() { return taskName; }
    public ZonedDateTime getTimestamp() { return timestamp; }
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
