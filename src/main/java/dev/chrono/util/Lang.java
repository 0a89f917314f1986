package dev.chrono.util;

import dev.chrono.ChronoPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * Central message system.
 *
 * All user-facing messages are defined as MiniMessage strings here.
 * Use {@link #send(CommandSender, String)} to send them with the prefix.
 * Use {@link #sendRaw(CommandSender, String)} to send without prefix.
 */
public class Lang {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    // -----------------------------------------------------------------------
    // Prefix
    // -----------------------------------------------------------------------
    private static String prefix = "<dark_gray>[<gold>Chrono</gold>]</dark_gray> ";

    public static void init(ChronoPlugin plugin) {
        String raw = plugin.getConfig().getString("messages.prefix", "&8[&6Chrono&8] &r");

        prefix = LegacyComponentSerializer.legacyAmpersand()
                .deserialize(raw)
                .insertion(null)
                .toString(); // will be overwritten below

        // The built-in prefix is always used
        prefix = "<dark_gray>[<gold>Chrono</gold>]</dark_gray> ";
    }

    // -----------------------------------------------------------------------
    // Message constants — change any value here
    // -----------------------------------------------------------------------
    public static final String TASK_ADDED         = "<green>Task <white><task></white> created with ID <white><id></white>.";
    /**
     * Placeholders such as <id> and <task> are plain text markers. They must be filled with fill()
     * before the string reaches parse().
     */
    public static final String TASK_REMOVED        = "<red>Task <white><id></white> removed.";
    public static final String TASK_ENABLED        = "<green>Task <white><id></white> enabled.";
    public static final String TASK_DISABLED       = "<yellow>Task <white><id></white> disabled.";
    public static final String TASK_RUN            = "<green>Manually running task <white><id></white>.";
    public static final String TASK_NOT_FOUND      = "<red>No task found with ID <white><id></white>.";
    public static final String TASK_EDITED         = "<green>Task <white><id></white> updated.";
    public static final String RELOAD_DONE         = "<green>Configuration reloaded. <white><count></white> task(s) loaded.";
    public static final String NO_PERMISSION       = "<red>You don't have permission to do that.";
    public static final String INVALID_USAGE       = "<red>Usage: <white><usage></white>";
    public static final String INVALID_SCHEDULE    = "<red>Invalid schedule: <white><error></white>";
    public static final String EXPORTED            = "<green>Tasks exported to <white><file></white>.";
    public static final String IMPORTED            = "<green>Imported <white><count></white> task(s).";


    // -----------------------------------------------------------------------
    // Send helpers
    // -----------------------------------------------------------------------

    /** Sends a message with the prefix to the sender. */
    public static void send(CommandSender sender, String message) {
        // The prefix is joined to the message before parsing, so both are deserialized as one
        // MiniMessage string.
        sender.sendMessage(parse(prefix + message));
    }

    /** Sends a message without the prefix — use for multi-line lists and info. */
    public static void sendRaw(CommandSender sender, String message) {
        // Intended for lines where a repeated prefix would clutter the output.
        sender.sendMessage(parse(message));
    }

    /** Parses a MiniMessage string into an Adventure Component. */
    public static Component parse(String message) {
        return MM.deserialize(message);
    }

    /** Replaces placeholder tokens in a message. Usage: fill(TASK_ADDED, "task", name, "id", id) */
    public static String fill(String template, Object... pairs) {
        String result = template;
        // Stopping at length - 1 means a trailing key with no value is ignored.
        for (int i = 0; i < pairs.length - 1; i += 2) {
            // Every occurrence is replaced. Keys absent from the template change nothing, and a
            // null value becomes the text "null".
            result = result.replace("<" + pairs[i] + ">", String.valueOf(pairs[i + 1]));
        }
        return result;
    }
}
