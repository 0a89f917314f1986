/*
 * Mutable record of one scheduled command task, which JsonStorage writes to and reads from JSON
 * through Gson. The task holds its schedule text and kind, the command, the world, an optional
 * delay, an optional follow-up task name, and its run bookkeeping. A null or blank schedule makes
 * the task chain-only, and the scheduler's tick passes over such tasks.
 */
package dev.chrono.model;

import java.time.ZonedDateTime;

public class ChronoTask {

    public enum ScheduleType { CRON, INTERVAL }

    private String name;
    private String schedule;
    private String humanReadable;
    private ScheduleType scheduleType;
    private String command;
    private String world;
    private boolean enabled;
    private long delaySeconds;
    private String chainedTask;
    private ZonedDateTime nextRun;
    private ZonedDateTime lastRun;
    private long runCount;

    /**
     * Starts the task enabled with a run count of zero; chainedTask, nextRun and lastRun stay
     * null, so hasChain is false and the tick skips the task until a next run is set.
     */
    public static ChronoTask create(String name, String schedule, String humanReadable, ScheduleType scheduleType, String command, String world, long delaySeconds) {
        ChronoTask t = new ChronoTask();
        t.name = name; t.schedule = schedule; t.humanReadable = humanReadable;
        t.scheduleType = scheduleType; t.command = command; t.world = world;
        t.delaySeconds = delaySeconds; t.enabled = true; t.runCount = 0;
        return t;
    }

    /**
     * Chain-only tasks have no timetable of their own; both null and whitespace-only schedules
     * count.
     */
    public boolean isChainOnly() { return schedule == null || schedule.isBlank(); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSchedule() { return schedule; }
    public void setSchedule(String schedule) { this.schedule = schedule; }
    /**
     * Falls back to the raw schedule text when the label is null or blank, so a task created with
     * an empty label still shows something.
     */
    public String getHumanReadable() { return (humanReadable != null && !humanReadable.isBlank()) ? humanReadable : schedule; }
    public void setHumanReadable(String h) { this.humanReadable = h; }
    public ScheduleType getScheduleType() { return scheduleType; }
    public void setScheduleType(ScheduleType t) { this.scheduleType = t; }
    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public String getWorld() { return world; }
    public void setWorld(String world) { this.world = world; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getDelaySeconds() { return delaySeconds; }
    public void setDelaySeconds(long d) { this.delaySeconds = d; }
    public String getChainedTask() { return chainedTask; }
    public void setChainedTask(String chainedTask) { this.chainedTask = chainedTask; }
    /**
     * A blank name counts as no chain, the same rule isChainOnly applies to the schedule.
     */
    public boolean hasChain() { return chainedTask != null && !chainedTask.isBlank(); }
    public ZonedDateTime getNextRun() { return nextRun; }
    public void setNextRun(ZonedDateTime nextRun) { this.nextRun = nextRun; }
    public ZonedDateTime getLastRun() { return lastRun; }
    public void setLastRun(ZonedDateTime lastRun) { this.lastRun = lastRun; }
    public long getRunCount() { return runCount; }
    public void incrementRunCount() { this.runCount++; }
    /**
     * Lets a stored count be restored as is, whereas runs go through incrementRunCount.
     */
    public void setRunCount(long r) { this.runCount = r; }
}
