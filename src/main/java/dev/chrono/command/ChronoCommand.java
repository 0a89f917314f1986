/*
 * Handles the /chrono command and its tab completion for a scheduled-task system. onCommand
 * lowercases the first argument and dispatches to one handler per subcommand; each handler checks
 * its permission first, then validates arguments and delegates the work to TaskManager,
 * ChronoScheduler, ImportExport or the task GUI. Replies are MiniMessage-style strings sent
 * through Lang. Times are shown in the zone named by the config key "timezone", defaulting to UTC.
 * Tab completion draws live task names from TaskManager and offers key: prefixes for the add
 * syntax.
 */
package dev.chrono.command;

import dev.chrono.ChronoPlugin;
import dev.chrono.gui.TaskListGui;
import dev.chrono.manager.TaskManager;
import dev.chrono.model.ChronoTask;
import dev.chrono.model.TaskLog;
import dev.chrono.permission.Perms;
import dev.chrono.scheduler.ChronoScheduler;
import dev.chrono.util.ImportExport;
import dev.chrono.util.Lang;
import dev.chrono.util.ScheduleParser;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as both executor and tab completer, so one instance serves command runs and
 * completions against the same TaskManager.
 */
public class ChronoCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared by every time display here and by nextRunText: date, 24-hour time with seconds, then
     * the zone's short name.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    private final ChronoPlugin plugin;
    private final TaskManager taskManager;
    private final ChronoScheduler scheduler;
    /**
     * Created in the constructor from the same plugin and TaskManager, so export and import act on
     * the live task set.
     */
    private final ImportExport importExport;

    public ChronoCommand(ChronoPlugin plugin, TaskManager taskManager, ChronoScheduler scheduler) {
        this.plugin = plugin;
        this.taskManager = taskManager;
        this.scheduler = scheduler;
        this.importExport = new ImportExport(plugin, taskManager);
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; every error is
     * reported by the handlers themselves.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare /chrono and any unknown subcommand both show help page 1.
        if (args.length == 0) { sendHelp(sender, 1); return true; }
        switch (args[0].toLowerCase()) {
            case "add"     -> cmdAdd(sender, args);
            case "list"    -> cmdList(sender);
            // "delete" is an alias for remove; it is not offered in first-argument completion but
            // still gets task-name completion.
            case "remove", "delete" -> cmdRemove(sender, args);
            case "enable"  -> cmdSetEnabled(sender, args, true);
            case "disable" -> cmdSetEnabled(sender, args, false);
            case "run"     -> cmdRun(sender, args);
            case "info"    -> cmdInfo(sender, args);
            case "edit"    -> cmdEdit(sender, args);
            case "chain"   -> cmdChain(sender, args);
            case "unchain" -> cmdUnchain(sender, args);
            case "reload"  -> cmdReload(sender);
            case "gui"     -> cmdGui(sender);
            case "export"  -> cmdExport(sender, args);
            case "import"  -> cmdImport(sender, args);
            case "logs"    -> cmdLogs(sender, args);
            // A non-numeric page such as "help x" falls back to page 1, while a number outside 1
            // to 3 reaches sendHelp's invalid-page message.
            case "help"    -> sendHelp(sender, args.length >= 2 ? parseIntOrDefault(args[1], 1) : 1);
            default        -> sendHelp(sender, 1);
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // /chrono add
    // -------------------------------------------------------------------------

    private void cmdAdd(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.ADD)) { Lang.send(sender, Lang.NO_PERMISSION); return; }

        // Each value stays null when its key is absent; a repeated key simply overwrites the
        // earlier value, so the last occurrence wins.
        String name = null, command = null, interval = null, cron = null, world = null, delay = null;

        // Tokens that match no known prefix are ignored, so their order does not matter except
        // after command:.
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if      (a.startsWith("name:"))     name     = a.substring(5);
            else if (a.startsWith("interval:")) interval = a.substring(9);
            else if (a.startsWith("cron:"))     cron     = a.substring(5);
            else if (a.startsWith("world:"))    world    = a.substring(6);
            else if (a.startsWith("delay:"))    delay    = a.substring(6);
            else if (a.startsWith("command:")) {
                // The command value keeps consuming the following tokens, joined by single spaces,
                // until one starts with another option prefix. For example name:A command:say hi
                // there interval:10m gives "say hi there".
                StringBuilder sb = new StringBuilder(a.substring(8));
                for (int j = i + 1; j < args.length; j++) {
                    String next = args[j];
                    // A later token starting with "command:" is not in this stop list, so it is
                    // appended as plain text rather than starting a new command.
                    if (next.startsWith("name:") || next.startsWith("interval:") ||
                        next.startsWith("cron:")  || next.startsWith("world:")    ||
                        next.startsWith("delay:")) break;
                    sb.append(' ').append(next);
                    // Advancing i past the consumed tokens makes the outer loop resume at the
                    // option that ended the command.
                    i = j;
                }
                command = sb.toString();
            }
        }

        // Validation runs in a fixed order and stops at the first failure, so the user sees only
        // one error per attempt.
        if (name == null || name.isBlank()) {
            Lang.send(sender, "<red>Missing <white>name:<red>. Example: <gray>name:AutoSave"); return;
        }
        if (name.contains(" ")) {
            Lang.send(sender, "<red>Task names cannot contain spaces."); return;
        }
        if (name.length() > 32) {
            Lang.send(sender, "<red>Task name too long (max 32 chars)."); return;
        }
        // Only ASCII letters, digits, underscore and hyphen pass; together with the 32-character
        // cap this keeps names usable as single command arguments.
        if (!name.matches("[a-zA-Z0-9_\\-]+")) {
            Lang.send(sender, "<red>Task name can only contain letters, numbers, hyphens and underscores."); return;
        }
        if (command == null || command.isBlank()) {
            Lang.send(sender, "<red>Missing <white>command:<red>. Example: <gray>command:save-all"); return;
        }
        if (interval != null && cron != null) {
            Lang.send(sender, "<red>Use either <white>interval:<red> or <white>cron:<red>, not both."); return;
        }
        // The duplicate check happens before schedule parsing, so an existing name is reported
        // even when the schedule is also invalid.
        if (taskManager.exists(name)) {
            Lang.send(sender, "<red>A task named <white>" + name + "<red> already exists."); return;
        }

        // Only one leading slash is removed, so "/save-all" is stored as "save-all".
        if (command.startsWith("/")) command = command.substring(1);

        long delaySeconds = 0;
        if (delay != null) {
            // A negative return signals an unparseable delay; with no delay: key the delay stays
            // 0.
            delaySeconds = ScheduleParser.parseDelaySeconds(delay);
            if (delaySeconds < 0) { Lang.send(sender, "<red>Invalid delay. Examples: <white>5s<red>, <white>2m<red>, <white>1h"); return; }
        }

        // Chain-only task (no schedule)
        if (interval == null && cron == null) {
            // With neither interval: nor cron: the task gets no schedule, but its world and delay
            // are still stored.
            ChronoTask task = taskManager.addChainOnlyTask(name, command, world, delaySeconds);
            Lang.sendRaw(sender, "");
            Lang.send(sender, "<green><bold>Task Created</bold></green> <yellow>(chain-only)");
            printTaskSummary(sender, task);
            Lang.send(sender, "<yellow>This task has no schedule. It will only run when triggered by a chain.");
            return;
        }

        ChronoTask task;
        // Interval and cron were made mutually exclusive above, so exactly one branch runs and
        // stores both the normalized schedule and its readable text.
        if (interval != null) {
            ScheduleParser.ParseResult parsed = ScheduleParser.parseInterval(interval);
            if (!parsed.isValid()) { Lang.send(sender, "<red>" + parsed.error()); return; }
            task = taskManager.addTask(name, parsed.normalizedSchedule(), parsed.humanReadable(), ChronoTask.ScheduleType.INTERVAL, command, world, delaySeconds);
        } else {
            ScheduleParser.ParseResult parsed = ScheduleParser.parseCron(cron);
            if (!parsed.isValid()) { Lang.send(sender, "<red>" + parsed.error()); return; }
            task = taskManager.addTask(name, parsed.normalizedSchedule(), parsed.humanReadable(), ChronoTask.ScheduleType.CRON, command, world, delaySeconds);
        }

        Lang.sendRaw(sender, "");
        Lang.send(sender, "<green><bold>Task Created</bold></green>");
        printTaskSummary(sender, task);
    }

    /**
     * Prints the fields of a freshly created task; world, delay and next run appear only when set,
     * and chain-only tasks omit schedule and next run.
     */
    private void printTaskSummary(CommandSender sender, ChronoTask task) {
        Lang.sendRaw(sender, "  <dark_gray>Name:     <white>" + task.getName());
        if (!task.isChainOnly())
            Lang.sendRaw(sender, "  <dark_gray>Schedule: <white>" + task.getHumanReadable());
        Lang.sendRaw(sender, "  <dark_gray>Command:  <white>" + task.getCommand());
        if (task.getWorld() != null)
            Lang.sendRaw(sender, "  <dark_gray>World:    <white>" + task.getWorld());
        if (task.getDelaySeconds() > 0)
            Lang.sendRaw(sender, "  <dark_gray>Delay:    <white>" + ScheduleParser.describeDelay(task.getDelaySeconds()));
        if (!task.isChainOnly() && task.getNextRun() != null) {
            // The zone id is read from config on each call; an id that ZoneId.of does not
            // recognize makes it throw instead of falling back to UTC.
            ZoneId zone = ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));
            // The stored next-run time is converted to the configured zone only for display; the
            // task itself is not changed.
            Lang.sendRaw(sender, "  <dark_gray>Next run: <white>" + task.getNextRun().withZoneSameInstant(zone).format(FMT));
        }
        Lang.sendRaw(sender, "");
    }

    // -------------------------------------------------------------------------
    // /chrono list
    // -------------------------------------------------------------------------

    private void cmdList(CommandSender sender) {
        // Shows every task as one clickable chat component per task, with separator lines between
        // entries.
        if (!Perms.has(sender, Perms.LIST)) { Lang.send(sender, Lang.NO_PERMISSION); return; }

        Collection<ChronoTask> tasks = taskManager.getAllTasks();
        if (tasks.isEmpty()) {
            Lang.send(sender, "<gray>No tasks. Use <white>/chrono add<gray> to create one.");
            return;
        }

        // Resolved once before the loop so every entry uses the same zone.
        ZoneId zone = ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));
        Lang.sendRaw(sender, "");
        Lang.send(sender, "<gold><bold>Scheduled Tasks</bold></gold> <dark_gray>(" + tasks.size() + ")");
        Lang.sendRaw(sender, "  <dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");

        for (ChronoTask task : tasks) {
            // Green dot for enabled, red for disabled; the type tag is chain-only first, otherwise
            // interval or cron.
            String status = task.isEnabled() ? "<green>●" : "<red>●";
            String type;
            if (task.isChainOnly())
                type = "<gray>[chain-only]";
            else
                type = task.getScheduleType() == ChronoTask.ScheduleType.INTERVAL
                    ? "<aqua>[interval]" : "<light_purple>[cron]";

            String next = nextRunText(task, zone);

            // All of a task's lines are built into a single component joined by newlines, so the
            // click and hover events cover the whole entry. The chain arrow, schedule and delay
            // lines appear only when they apply.
            Component line = Lang.parse(
                "  " + status + " <white><bold>" + task.getName() + "</bold></white> " + type +
                (task.hasChain() ? " <dark_gray>→ <gray>" + task.getChainedTask() : "") + "\n" +
                "    <dark_gray>Command:  <gray>" + task.getCommand() + "\n" +
                (!task.isChainOnly() ? "    <dark_gray>Schedule: <gray>" + task.getHumanReadable() + "\n" : "") +
                (task.getDelaySeconds() > 0 ? "    <dark_gray>Delay:    <gray>" + ScheduleParser.describeDelay(task.getDelaySeconds()) + "\n" : "") +
                "    <dark_gray>Next run: <gray>" + next
            ).clickEvent(ClickEvent.suggestCommand("/chrono info " + task.getName()))
             .hoverEvent(HoverEvent.showText(Lang.parse("<gray>Click for details")));

            sender.sendMessage(line);
            Lang.sendRaw(sender, "  <dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        }
        Lang.sendRaw(sender, "");
    }

    /**
     * The next run as a list entry and the task GUI show it.
     */
    public static String nextRunText(ChronoTask task, ZoneId zone) {
        // The chain-only check comes first, so such a task always reads "triggered by chain"; a
        // scheduled task with no next run reads "disabled".
        if (task.isChainOnly())
            return "<gray>triggered by chain";
        else if (task.getNextRun() != null)
            return task.getNextRun().withZoneSameInstant(zone).format(FMT);
        else
            return "<gray>disabled";
    }

    // -------------------------------------------------------------------------
    // /chrono remove
    // -------------------------------------------------------------------------

    private void cmdRemove(CommandSender sender, String[] args) {
        // The name is echoed back as typed, so the reply's casing may differ from the stored task
        // name.
        if (!Perms.has(sender, Perms.REMOVE)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono remove <name>"); return; }
        if (taskManager.removeTask(args[1]))
            Lang.send(sender, "<red>Task <white>" + args[1] + "<red> removed.");
        else
            Lang.send(sender, "<red>No task named <white>" + args[1] + "<red> found.");
    }

    // -------------------------------------------------------------------------
    // /chrono enable | disable
    // -------------------------------------------------------------------------

    private void cmdSetEnabled(CommandSender sender, String[] args, boolean enable) {
        // Enabling and disabling are guarded by separate permissions.
        if (!Perms.has(sender, enable ? Perms.ENABLE : Perms.DISABLE)) {
            Lang.send(sender, Lang.NO_PERMISSION); return;
        }
        // args[0] is used in the usage text so the message matches whichever of enable or disable
        // was typed.
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono " + args[0] + " <name>"); return; }
        if (taskManager.setEnabled(args[1], enable))
            Lang.send(sender, (enable ? "<green>" : "<yellow>") + "Task <white>" + args[1] + (enable ? "<green> enabled." : "<yellow> disabled."));
        else
            Lang.send(sender, "<red>No task named <white>" + args[1] + "<red> found.");
    }

    // -------------------------------------------------------------------------
    // /chrono run
    // -------------------------------------------------------------------------

    private void cmdRun(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.RUN)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono run <name>"); return; }

        Optional<ChronoTask> task = taskManager.getTask(args[1]);
        if (task.isEmpty()) {
            Lang.send(sender, "<red>No task named <white>" + args[1] + "<red> found.");
            return;
        }

        // The confirmation is sent before executeTask is called, so it reaches the sender first.
        Lang.send(sender, "<green>Running task <white>" + task.get().getName() + "<green>...");
        taskManager.executeTask(task.get());
    }

    // -------------------------------------------------------------------------
    // /chrono info
    // -------------------------------------------------------------------------

    private void cmdInfo(CommandSender sender, String[] args) {
        // Uses the LIST permission, the same as list and logs.
        if (!Perms.has(sender, Perms.LIST)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono info <name>"); return; }

        Optional<ChronoTask> taskOpt = taskManager.getTask(args[1]);
        if (taskOpt.isEmpty()) {
            Lang.send(sender, "<red>No task named <white>" + args[1] + "<red> found.");
            return;
        }

        ChronoTask task = taskOpt.get();
        ZoneId zone = ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));

        Lang.sendRaw(sender, "");
        Lang.send(sender, "<gold><bold>Task: " + task.getName() + "</bold></gold>");
        Lang.sendRaw(sender, "  <dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        Lang.sendRaw(sender, "  <dark_gray>Status:   " + (task.isEnabled() ? "<green>Enabled" : "<red>Disabled"));
        if (task.isChainOnly()) {
            Lang.sendRaw(sender, "  <dark_gray>Type:     <gray>Chain-only (no schedule)");
        } else {
            Lang.sendRaw(sender, "  <dark_gray>Type:     <white>" + task.getScheduleType().name().toLowerCase());
            Lang.sendRaw(sender, "  <dark_gray>Schedule: <white>" + task.getHumanReadable());
        }
        Lang.sendRaw(sender, "  <dark_gray>Command:  <white>" + task.getCommand());
        // A null world is shown as "all worlds", matching the add help text that world: limits the
        // task to one world.
        Lang.sendRaw(sender, "  <dark_gray>World:    <white>" + (task.getWorld() != null ? task.getWorld() : "all worlds"));
        if (task.getDelaySeconds() > 0)
            Lang.sendRaw(sender, "  <dark_gray>Delay:    <white>" + ScheduleParser.describeDelay(task.getDelaySeconds()));
        if (task.hasChain())
            Lang.sendRaw(sender, "  <dark_gray>Chain:    <aqua>→ " + task.getChainedTask());
        if (!task.isChainOnly()) {
            // A scheduled task without a next run shows a dash; chain-only tasks skip the line
            // entirely.
            String next = task.getNextRun() != null ? task.getNextRun().withZoneSameInstant(zone).format(FMT) : "—";
            Lang.sendRaw(sender, "  <dark_gray>Next run: <white>" + next);
        }
        // A task that has never run shows "Never".
        String last = task.getLastRun() != null ? task.getLastRun().withZoneSameInstant(zone).format(FMT) : "Never";
        Lang.sendRaw(sender, "  <dark_gray>Last run: <white>" + last);
        Lang.sendRaw(sender, "  <dark_gray>Run count:<white> " + task.getRunCount());
        Lang.sendRaw(sender, "");
    }

    // -------------------------------------------------------------------------
    // /chrono edit
    // -------------------------------------------------------------------------

    private void cmdEdit(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.EDIT)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        // Needs name, field and at least one value word.
        if (args.length < 4) {
            Lang.send(sender, "<red>Usage: <white>/chrono edit <name> <field> <value>");
            Lang.send(sender, "<gray>Fields: <white>command<gray>, <white>interval<gray>, <white>cron<gray>, <white>world<gray>, <white>delay");
            return;
        }

        String name  = args[1];
        String field = args[2];
        // Every word from the fourth argument on is joined with single spaces, so edit MyTask
        // command say hello world stores "say hello world" as the value.
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

        // Existence is checked first so an unknown task and an invalid field or value get
        // different messages; editTask's false result is then reported as a bad field or value.
        Optional<ChronoTask> taskOpt = taskManager.getTask(name);
        if (taskOpt.isEmpty()) {
            Lang.send(sender, "<red>No task named <white>" + name + "<red> found.");
            return;
        }

        if (taskManager.editTask(name, field, value)) {
            Lang.send(sender, "<green>Task <white>" + name + "<green> updated. <dark_gray>[" + field + " → " + value + "]");
        } else {
            Lang.send(sender, "<red>Invalid field or value. Fields: <white>command<red>, <white>interval<red>, <white>cron<red>, <white>world<red>, <white>delay");
        }
    }

    // -------------------------------------------------------------------------
    // /chrono chain
    // -------------------------------------------------------------------------

    private void cmdChain(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.EDIT)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 3) { Lang.send(sender, "<red>Usage: <white>/chrono chain <taskA> <taskB>"); return; }

        String from = args[1];
        String to   = args[2];

        // The self-chain check is case-insensitive and runs before the existence checks.
        if (from.equalsIgnoreCase(to)) { Lang.send(sender, "<red>A task cannot chain to itself."); return; }
        if (!taskManager.exists(from)) { Lang.send(sender, "<red>No task named <white>" + from + "<red> found."); return; }
        if (!taskManager.exists(to))   { Lang.send(sender, "<red>No task named <white>" + to   + "<red> found."); return; }

        // A false result from chainTask is reported to the user as a loop.
        if (taskManager.chainTask(from, to))
            Lang.send(sender, "<green>Chained: <white>" + from + " <dark_gray>→ <white>" + to);
        else
            Lang.send(sender, "<red>Cannot create that chain — it would cause a loop.");
    }

    // -------------------------------------------------------------------------
    // /chrono unchain
    // -------------------------------------------------------------------------

    private void cmdUnchain(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.EDIT)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono unchain <name>"); return; }

        Optional<ChronoTask> taskOpt = taskManager.getTask(args[1]);
        if (taskOpt.isEmpty()) { Lang.send(sender, "<red>No task named <white>" + args[1] + "<red> found."); return; }

        ChronoTask task = taskOpt.get();
        if (!task.hasChain()) { Lang.send(sender, "<yellow>Task <white>" + args[1] + "<yellow> has no chain."); return; }

        // The old target is read before unchainTask so the reply can still name it.
        String old = task.getChainedTask();
        taskManager.unchainTask(args[1]);
        Lang.send(sender, "<green>Removed chain from <white>" + args[1] + " <dark_gray>(was → <gray>" + old + "<dark_gray>)");
    }

    // -------------------------------------------------------------------------
    // /chrono reload
    // -------------------------------------------------------------------------

    private void cmdReload(CommandSender sender) {
        if (!Perms.has(sender, Perms.RELOAD)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        // Config is reloaded first, then tasks, and the scheduler is restarted last so it starts
        // from the freshly loaded task set.
        plugin.reloadConfig();
        taskManager.loadAll();
        scheduler.restart();
        Lang.send(sender, "<green>Reloaded. <white>" + taskManager.getTaskCount() + "<green> task(s) loaded.");
    }

    // -------------------------------------------------------------------------
    // /chrono gui
    // -------------------------------------------------------------------------

    private void cmdGui(CommandSender sender) {
        // The player check runs before the permission check, so console senders get the
        // in-game-only message; the pattern binding supplies the player for open.
        if (!(sender instanceof Player player)) { Lang.send(sender, "<red>GUI is in-game only."); return; }
        if (!Perms.has(sender, Perms.GUI)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        // The GUI is on unless config sets gui.enabled to false.
        if (!plugin.getConfig().getBoolean("gui.enabled", true)) { Lang.send(sender, "<red>GUI is disabled."); return; }
        new TaskListGui(plugin, taskManager).open(player);
    }

    // -------------------------------------------------------------------------
    // /chrono export
    // -------------------------------------------------------------------------

    private void cmdExport(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.EXPORT)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        // Without a file argument the export goes to chrono-export.json; ".json" is appended when
        // missing, so "backup" becomes "backup.json".
        String filename = args.length >= 2 ? args[1] : "chrono-export.json";
        if (!filename.endsWith(".json")) filename += ".json";
        // The path check runs after the extension is added, so the name that is checked is exactly
        // the one written.
        if (!isInsideDataFolder(filename)) { Lang.send(sender, "<red>Invalid file name: <white>" + filename); return; }
        // A null result means the export failed; only the file's name, not its full path, is shown
        // on success.
        File result = importExport.export(filename);
        if (result != null) Lang.send(sender, "<green>Exported to <white>" + result.getName());
        else                Lang.send(sender, "<red>Export failed. Check console.");
    }

    // -------------------------------------------------------------------------
    // /chrono import
    // -------------------------------------------------------------------------

    private void cmdImport(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.IMPORT)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono import <filename>"); return; }
        String filename = args[1];
        // The name is normalized and path-checked the same way as in export before being resolved
        // inside the plugin data folder.
        if (!filename.endsWith(".json")) filename += ".json";
        if (!isInsideDataFolder(filename)) { Lang.send(sender, "<red>Invalid file name: <white>" + filename); return; }
        File file = new File(plugin.getDataFolder(), filename);
        // A negative count is reported as file not found; zero or more counts as success and
        // triggers a scheduler restart so imported tasks are scheduled.
        int count = importExport.importFrom(file);
        if (count >= 0) {
            scheduler.restart();
            Lang.send(sender, "<green>Imported <white>" + count + "<green> task(s).");
        } else {
            Lang.send(sender, "<red>File not found: <white>" + filename);
        }
    }

    // -------------------------------------------------------------------------
    // /chrono logs
    // -------------------------------------------------------------------------

    private void cmdLogs(CommandSender sender, String[] args) {
        if (!Perms.has(sender, Perms.LIST)) { Lang.send(sender, Lang.NO_PERMISSION); return; }
        if (args.length < 2) { Lang.send(sender, "<red>Usage: <white>/chrono logs <name> [limit]"); return; }

        String name  = args[1];
        // The limit defaults to 10, and a non-numeric value such as "abc" also gives 10.
        int    limit = args.length >= 3 ? parseIntOrDefault(args[2], 10) : 10;

        // The task must exist so an unknown name and a task with no history get different replies,
        // and the header can use the stored name's casing.
        Optional<ChronoTask> taskOpt = taskManager.getTask(name);
        if (taskOpt.isEmpty()) { Lang.send(sender, "<red>No task named <white>" + name + "<red> found."); return; }

        List<TaskLog> logs = taskManager.getLogs(name, limit);
        if (logs.isEmpty()) { Lang.send(sender, "<gray>No logs for <white>" + name); return; }

        ZoneId zone = ZoneId.of(plugin.getConfig().getString("timezone", "UTC"));
        Lang.sendRaw(sender, "");
        // The header shows the requested limit even when fewer entries come back.
        Lang.send(sender, "<gold><bold>Logs — " + taskOpt.get().getName() + "</bold></gold> <dark_gray>(last " + limit + ")");
        Lang.sendRaw(sender, "  <dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        for (TaskLog log : logs) {
            // Each entry gets a green check or red cross from its success flag, then its time in
            // the configured zone and its message.
            String icon = log.isSuccess() ? "<green>✔" : "<red>✘";
            String time = log.getTimestamp().withZoneSameInstant(zone).format(FMT);
            Lang.sendRaw(sender, "  " + icon + " <dark_gray>" + time + "  <gray>" + log.getMessage());
        }
        Lang.sendRaw(sender, "");
    }

    // -------------------------------------------------------------------------
    // Help — 3 pages
    // -------------------------------------------------------------------------

    public void sendHelp(CommandSender sender, int page) {
        Lang.sendRaw(sender, "");

        // Pages 1 to 3 are fixed text; any other number gets the invalid-page reply after the
        // leading blank line.
        if (page == 1) {
            Lang.send(sender, "<gold><bold>Chrono Help</bold></gold> <dark_gray>— Page 1/3");
            Lang.sendRaw(sender, "  <dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <gold>/chrono add</gold> <gray>— Create a task.");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <dark_gray>Interval (repeating timer):");
            Lang.sendRaw(sender, "  <white>/chrono add name:<aqua>AutoSave <white>command:<aqua>save-all <white>interval:<aqua>10m");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <dark_gray>Cron (specific clock time):");
            Lang.sendRaw(sender, "  <white>/chrono add name:<aqua>Restart <white>command:<aqua>restart <white>cron:<aqua>daily-at-03:00");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <dark_gray>Chain-only (no schedule, triggered by another task):");
            Lang.sendRaw(sender, "  <white>/chrono add name:<aqua>Notify <white>command:<aqua>say Saved!");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <dark_gray>Optional arguments:");
            Lang.sendRaw(sender, "  <white>delay:<aqua>30s   <gray>Wait before running. Units: s, m, h");
            Lang.sendRaw(sender, "  <white>world:<aqua>world <gray>Only run in this world.");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <dark_gray>/chrono help 2 <gray>→ schedule formats");
            Lang.sendRaw(sender, "  <dark_gray>/chrono help 3 <gray>→ all other commands");
        } else if (page == 2) {
            Lang.send(sender, "<gold><bold>Chrono Help</bold></gold> <dark_gray>— Page 2/3  Schedules");
            Lang.sendRaw(sender, "  <dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <gold>Interval</gold> <dark_gray>— counts from when task was created:");
            Lang.sendRaw(sender, "  <aqua>30s  <gray>Every 30 seconds");
            Lang.sendRaw(sender, "  <aqua>10m  <gray>Every 10 minutes");
            Lang.sendRaw(sender, "  <aqua>2h   <gray>Every 2 hours");
            Lang.sendRaw(sender, "  <aqua>1d   <gray>Every day");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <gold>Cron</gold> <dark_gray>— runs at specific clock times:");
            Lang.sendRaw(sender, "  <aqua>hourly              <gray>Every hour at :00");
            Lang.sendRaw(sender, "  <aqua>midnight            <gray>Every day at 00:00");
            Lang.sendRaw(sender, "  <aqua>noon                <gray>Every day at 12:00");
            Lang.sendRaw(sender, "  <aqua>daily-at-HH:MM      <gray>e.g. <white>daily-at-08:30");
            Lang.sendRaw(sender, "  <aqua>every-Nmin          <gray>e.g. <white>every-5min");
            Lang.sendRaw(sender, "  <aqua>every-Nh            <gray>e.g. <white>every-2h");
            Lang.sendRaw(sender, "  <aqua>weekly-DAY-HH:MM    <gray>e.g. <white>weekly-monday-08:00");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <gold>Difference</gold>");
            Lang.sendRaw(sender, "  <gray>Interval <white>1d<gray> started at 14:37 → runs at 14:37 every day.");
            Lang.sendRaw(sender, "  <gray>Cron <white>daily-at-03:00<gray> → always runs at exactly 03:00.");
        } else if (page == 3) {
            Lang.send(sender, "<gold><bold>Chrono Help</bold></gold> <dark_gray>— Page 3/3  Commands");
            Lang.sendRaw(sender, "  <dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            Lang.sendRaw(sender, "");
            Lang.sendRaw(sender, "  <gold>/chrono list                  <gray>All tasks");
            Lang.sendRaw(sender, "  <gold>/chrono info <name>           <gray>Task details");
            Lang.sendRaw(sender, "  <gold>/chrono remove <name>         <gray>Delete a task");
            Lang.sendRaw(sender, "  <gold>/chrono enable <name>         <gray>Enable a task");
            Lang.sendRaw(sender, "  <gold>/chrono disable <name>        <gray>Pause a task");
            Lang.sendRaw(sender, "  <gold>/chrono run <name>            <gray>Run a task now");
            Lang.sendRaw(sender, "  <gold>/chrono edit <name> <f> <v>   <gray>Edit a field");
            Lang.sendRaw(sender, "  <dark_gray>                              fields: command, interval, cron, world, delay");
            Lang.sendRaw(sender, "  <gold>/chrono chain <a> \\<b>         <gray>Run B after A completes");
            Lang.sendRaw(sender, "  <gold>/chrono unchain <name>        <gray>Remove a chain");
            Lang.sendRaw(sender, "  <gold>/chrono logs <name> [limit]   <gray>Execution history");
            Lang.sendRaw(sender, "  <gold>/chrono gui                   <gray>Visual task manager");
            Lang.sendRaw(sender, "  <gold>/chrono export [file]         <gray>Export tasks to JSON");
            Lang.sendRaw(sender, "  <gold>/chrono import < file>         <gray>Import tasks from JSON");
            Lang.sendRaw(sender, "  <gold>/chrono reload                <gray>Reload config and tasks");
            Lang.sendRaw(sender, "  <gold>/chrono help [1-3]            <gray>This help");
        } else {
            Lang.send(sender, "<red>Invalid page. Use <white>/chrono help 1<red>, <white>2<red>, or <white>3<red>.");
        }
    }

    // -------------------------------------------------------------------------
    // Tab completion
    // -------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String label, @NotNull String[] args) {
        // The first argument completes against the subcommand names, matched case-insensitively by
        // prefix.
        if (args.length == 1)
            return filter(List.of("add","list","remove","enable","disable","run","info","edit","chain","unchain","reload","gui","export","import","logs","help"), args[0]);

        // Task names are fetched on every completion call past the first argument, so newly added
        // or removed tasks show up at once.
        List<String> names = taskManager.getAllTasks().stream()
            .map(ChronoTask::getName).collect(Collectors.toList());

        // "add" is excluded here so its second argument falls through to the key:value suggestions
        // below.
        if (args.length == 2 && !args[0].equalsIgnoreCase("add")) {
            return switch (args[0].toLowerCase()) {
                case "remove","delete","enable","disable","run","info","logs","edit","chain","unchain" -> filter(names, args[1]);
                case "help" -> filter(List.of("1","2","3"), args[1]);
                default -> Collections.emptyList();
            };
        }

        // chain is the only subcommand that completes a task name in the third position as well.
        if (args[0].equalsIgnoreCase("chain") && args.length == 3)
            return filter(names, args[2]);

        if (args[0].equalsIgnoreCase("add")) {
            // Only the token being typed decides the suggestion list.
            String last = args[args.length - 1];
            // Once a value prefix is typed, fixed examples are returned without filtering against
            // what follows the colon.
            if (last.startsWith("interval:")) return List.of("interval:30s","interval:10m","interval:1h","interval:1d");
            if (last.startsWith("cron:"))     return List.of("cron:hourly","cron:midnight","cron:noon","cron:daily-at-08:00","cron:every-5min","cron:weekly-monday-08:00");
            if (last.startsWith("delay:"))    return List.of("delay:5s","delay:30s","delay:1m","delay:5m");

            List<String> s = new ArrayList<>();
            // Scans every argument so keys already given are not suggested again; either interval:
            // or cron: hides both, matching add's rule that only one may be used.
            boolean hasName=false, hasCmd=false, hasSched=false, hasDelay=false;
            for (String a : args) {
                if (a.startsWith("name:"))    hasName  = true;
                if (a.startsWith("command:")) hasCmd   = true;
                if (a.startsWith("interval:")||a.startsWith("cron:")) hasSched = true;
                if (a.startsWith("delay:"))   hasDelay = true;
            }
            // world: is not among the suggested keys, although add accepts it.
            if (!hasName)  s.add("name:");
            if (!hasCmd)   s.add("command:");
            if (!hasSched) { s.add("interval:"); s.add("cron:"); }
            if (!hasDelay) s.add("delay:");
            // The remaining keys are filtered by the partial token, so an empty token offers all
            // of them.
            return filter(s, last);
        }

        // edit's third argument completes the field names accepted by the edit help.
        if (args[0].equalsIgnoreCase("edit") && args.length == 3)
            return filter(List.of("command","interval","cron","world","delay"), args[2]);

        return Collections.emptyList();
    }

    /**
     * Keeps options whose lowercased text starts with the lowercased input; an empty input keeps
     * every option.
     */
    private List<String> filter(List<String> opts, String in) {
        return opts.stream().filter(o -> o.toLowerCase().startsWith(in.toLowerCase())).collect(Collectors.toList());
    }

    /**
     * Both paths are made canonical, which resolves ".." segments and symbolic links before
     * comparing. Path.startsWith compares whole name elements, so a sibling folder whose name
     * merely begins with the data folder's name does not count as inside. For example
     * "../other.json" resolves to the data folder's parent and is rejected.
     */
    private boolean isInsideDataFolder(String filename) {
        try {
            File base = plugin.getDataFolder().getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns def for any text Integer.parseInt rejects, including values too large for an int;
     * "2" gives 2 and "two" gives def.
     */
    private int parseIntOrDefault(String s, int def) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }
}
