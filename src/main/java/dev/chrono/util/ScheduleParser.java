/*
 * Turns user-typed schedule text into a stored schedule and a readable description, returned
 * together in a ParseResult whose error field marks failure. Intervals such as "10m" are kept as
 * normalized text, while cron shorthands become five-field Unix cron expressions. Stored schedules
 * are later passed back with their type to nextExecution, which reads CRON values with the Unix
 * cron parser and INTERVAL values with parseIntervalSeconds, so the forms produced here must stay
 * readable by those. Delays are a separate seconds value with their own parser and describer, and
 * the only state is static, immutable patterns and maps.
 */
package dev.chrono.util;

import dev.chrono.libs.cronutils.model.Cron;
import dev.chrono.libs.cronutils.model.CronType;
import dev.chrono.libs.cronutils.model.definition.CronDefinitionBuilder;
import dev.chrono.libs.cronutils.model.time.ExecutionTime;
import dev.chrono.libs.cronutils.parser.CronParser;
import dev.chrono.model.ChronoTask;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses human-friendly schedule expressions into either standard cron expressions
 * or interval durations, and computes the next execution time.
 *
 * Supported --interval formats:
 *   30s, 10m, 1h, 1d,
 *
 * Supported --cron shorthands:
 *   hourly, daily, noon, midnight,
 *   daily-at-8:30, daily-at-18:00,
 *   every-5min, every-2h,
 *   weekly-monday-9:00
 */
public class ScheduleParser {

    /**
     * Five-field Unix definition (minute, hour, day of month, month, day of week), matching every
     * expression parseCron builds.
     */
    private static final CronParser CRON_PARSER =
            new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));

    // Interval patterns
    private static final Pattern INTERVAL_PATTERN = Pattern.compile("^(\\d+)(s|m|h|d)$", Pattern.CASE_INSENSITIVE);

    // Delay patterns (same as interval but no 'd' — delays max out at hours)
    private static final Pattern DELAY_PATTERN = Pattern.compile("^(\\d+)(s|m|h)$", Pattern.CASE_INSENSITIVE);

    // Shorthand patterns
    private static final Pattern DAILY_PATTERN    = Pattern.compile("^daily-at-(\\d{1,2}):(\\d{2})$", Pattern.CASE_INSENSITIVE);
    /**
     * Hours take one or two digits and minutes exactly two, so "9:00" matches but "9:0" does not.
     */
    private static final Pattern WEEKLY_PATTERN   = Pattern.compile("^weekly-(monday|tuesday|wednesday|thursday|friday|saturday|sunday)-(\\d{1,2}):(\\d{2})$", Pattern.CASE_INSENSITIVE);
    private static final Pattern EVERY_MIN_PATTERN = Pattern.compile("^every-(\\d+)min$", Pattern.CASE_INSENSITIVE);
    private static final Pattern EVERY_HOUR_PATTERN = Pattern.compile("^every-(\\d+)h$", Pattern.CASE_INSENSITIVE);

    /**
     * Sunday is 0, the Unix cron numbering that the weekly branch writes into the day-of-week
     * field.
     */
    private static final Map<String, Integer> DAY_MAP = Map.of(
            "sunday",    0, "monday",    1, "tuesday", 2, "wednesday", 3,
            "thursday",  4, "friday",    5, "saturday", 6
    );

    /**
     * "daily" and "midnight" map to the same expression and differ only in the description
     * returned.
     */
    private static final Map<String, String> NAMED_CRON = Map.of(
            "hourly",   "0 * * * *",
            "midnight", "0 0 * * *",
            "noon",     "0 12 * * *",
            "daily",    "0 0 * * *"
    );

    public record ParseResult(
            ChronoTask.ScheduleType type,
            String normalizedSchedule,
            String humanReadable,
            String error) {

        /**
         * Validity depends on the error field alone, so callers must check this before reading the
         * other fields, which err leaves null.
         */
        public boolean isValid() { return error == null; }
    }

    // -----------------------------------------------------------------------
    // Public parse methods
    // -----------------------------------------------------------------------

    /** Parses an interval string like "30s", "10m", "2h", "1d". */
    public static ParseResult parseInterval(String input) {
        if (input == null || input.isBlank())
            return err("Interval cannot be empty.");

        // Matching runs on the trimmed text, so " 10m " is accepted.
        Matcher m = INTERVAL_PATTERN.matcher(input.trim());
        // A zero interval would never get a next run, so it is refused like a malformed one.
        if (!m.matches() || m.group(1).matches("0+")) return err("Invalid interval. Examples: 30s, 10m, 2h, 1d");

        // Lowercasing lets parseIntervalSeconds and describeInterval see one stored form; "10M "
        // becomes "10m", described as "every 10 minutes".
        String normalized = input.toLowerCase().trim();
        return new ParseResult(ChronoTask.ScheduleType.INTERVAL, normalized, describeInterval(normalized), null);
    }

    /** Parses a cron shorthand into a cron expression. */
    public static ParseResult parseCron(String input) {
        if (input == null || input.isBlank())
            return err("Cron expression cannot be empty.");

        // Every pattern below is matched against this trimmed lowercase copy, so "Daily-At-8:30"
        // behaves like "daily-at-8:30".
        String lower = input.trim().toLowerCase();

        // Named shortcuts
        if (NAMED_CRON.containsKey(lower)) {
            String expr = NAMED_CRON.get(lower);
            // For named shortcuts the description is just the lowercase keyword itself.
            return new ParseResult(ChronoTask.ScheduleType.CRON, expr, lower, null);
        }

        // daily-at-HH:MM
        Matcher daily = DAILY_PATTERN.matcher(lower);
        if (daily.matches()) {
            int hour = Integer.parseInt(daily.group(1));
            int min  = Integer.parseInt(daily.group(2));
            if (hour > 23 || min > 59) return err("Invalid time.");
            // Cron puts the minute first: "daily-at-8:30" gives "30 8 * * *", described as "daily
            // at 08:30".
            String cron = min + " " + hour + " * * *";
            return new ParseResult(ChronoTask.ScheduleType.CRON, cron, "daily at " + pad(hour) + ":" + pad(min), null);
        }

        // weekly-DAY-HH:MM
        Matcher weekly = WEEKLY_PATTERN.matcher(lower);
        if (weekly.matches()) {
            String day  = weekly.group(1);
            int hour    = Integer.parseInt(weekly.group(2));
            int min     = Integer.parseInt(weekly.group(3));
            if (hour > 23 || min > 59) return err("Invalid time.");
            // The lookup cannot miss, because the pattern only admits the seven lowercase day
            // names that are keys of DAY_MAP.
            int dow = DAY_MAP.get(day);
            // For example "weekly-monday-9:00" gives "0 9 * * 1", described as "every Monday at
            // 09:00".
            String cron = min + " " + hour + " * * " + dow;
            return new ParseResult(ChronoTask.ScheduleType.CRON, cron,
                    "every " + capitalize(day) + " at " + pad(hour) + ":" + pad(min), null);
        }

        // every-Nmin
        Matcher everyMin = EVERY_MIN_PATTERN.matcher(lower);
        if (everyMin.matches()) {
            int n = Integer.parseInt(everyMin.group(1));
            if (n < 1 || n > 59) return err("Minute interval must be 1-59.");
            String cron = "*/" + n + " * * * *";
            return new ParseResult(ChronoTask.ScheduleType.CRON, cron, "every " + n + " minutes", null);
        }

        // every-Nh
        Matcher everyHour = EVERY_HOUR_PATTERN.matcher(lower);
        if (everyHour.matches()) {
            int n = Integer.parseInt(everyHour.group(1));
            if (n < 1 || n > 23) return err("Hour interval must be 1-23.");
            String cron = "0 */" + n + " * * *";
            return new ParseResult(ChronoTask.ScheduleType.CRON, cron, "every " + n + " hours", null);
        }

        // Anything else is rejected
        return err("Unknown cron format. Valid: hourly, midnight, noon, daily-at-HH:MM, every-Nmin, every-Nh, weekly-DAY-HH:MM");
    }

    /** Parses a delay string — same format as interval but without days. Returns seconds, 0 if empty, -1 if invalid. */
    public static long parseDelaySeconds(String input) {
        // Empty input means no delay and returns 0; a literal "0s" also yields 0, so callers
        // cannot tell the two apart.
        if (input == null || input.isBlank()) return 0;
        Matcher m = DELAY_PATTERN.matcher(input.trim());
        if (!m.matches()) return -1;
        long value = Long.parseLong(m.group(1));
        // For example "90s" gives 90 and "2h" gives 7200; days are not accepted here.
        return switch (m.group(2).toLowerCase()) {
            case "s" -> value;
            case "m" -> value * 60;
            case "h" -> value * 3600;
            default  -> -1;
        };
    }

    public static String describeDelay(long seconds) {
        // Null signals that there is nothing to describe for a zero or negative delay.
        if (seconds <= 0) return null;
        if (seconds < 60)   return seconds + "s delay";
        // Division truncates: 90 seconds reads "1m delay" and 5400 seconds reads "1h delay".
        if (seconds < 3600) return (seconds / 60) + "m delay";
        return (seconds / 3600) + "h delay";
    }

    // -----------------------------------------------------------------------
    // Next execution computation
    // -----------------------------------------------------------------------

    /**
     * Returns the next execution time from the given reference, or empty if undeterminable.
     */
    public static Optional<ZonedDateTime> nextExecution(String schedule, ChronoTask.ScheduleType type, ZonedDateTime from) {
        if (schedule == null) return Optional.empty();

        return switch (type) {
            case CRON -> {
                try {
                    // The expression is parsed again on every call; any parse or evaluation
                    // failure becomes an empty result.
                    Cron cron = CRON_PARSER.parse(schedule);
                    ExecutionTime execTime = ExecutionTime.forCron(cron);
                    yield execTime.nextExecution(from);
                } catch (Exception e) {
                    yield Optional.empty();
                }
            }
            case INTERVAL -> {
                long secs = parseIntervalSeconds(schedule);
                // The next run is simply the reference time plus the interval, so "1h" from 10:00
                // gives 11:00; a malformed interval gives empty.
                yield secs > 0 ? Optional.of(from.plusSeconds(secs)) : Optional.empty();
            }
        };
    }

    /** Converts an interval string to seconds. Returns -1 on failure. */
    public static long parseIntervalSeconds(String schedule) {
        // The input is not trimmed here, so it expects the normalized form stored by
        // parseInterval.
        Matcher m = INTERVAL_PATTERN.matcher(schedule);
        if (!m.matches()) return -1;
        long value = Long.parseLong(m.group(1));
        return switch (m.group(2).toLowerCase()) {
            case "s" -> value;
            case "m" -> value * 60;
            case "h" -> value * 3600;
            // One day counts as a fixed 86400 seconds, for example "2d" gives 172800.
            case "d" -> value * 86400;
            default  -> -1;
        };
    }

    // -----------------------------------------------------------------------
    // Human-readable descriptions
    // -----------------------------------------------------------------------

    public static String describeInterval(String schedule) {
        Matcher m = INTERVAL_PATTERN.matcher(schedule);
        if (!m.matches()) return schedule;
        String n = m.group(1);
        return switch (m.group(2).toLowerCase()) {
            // The plural is dropped only when the digits are exactly "1"; "01m" reads "every 01
            // minutes".
            case "s" -> "every " + n + " second" + (n.equals("1") ? "" : "s");
            case "m" -> "every " + n + " minute" + (n.equals("1") ? "" : "s");
            case "h" -> "every " + n + " hour"   + (n.equals("1") ? "" : "s");
            case "d" -> "every " + n + " day"    + (n.equals("1") ? "" : "s");
            default  -> schedule;
        };
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------

    private static ParseResult err(String msg) {
        // Only the message is set, which is what makes isValid return false.
        return new ParseResult(null, null, null, msg);
    }

    private static String pad(int n) {
        // Pads single digits to two, so 8 becomes "08" in times.
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static String capitalize(String s) {
        // Callers only pass pattern-matched day names, so the string is never empty here.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
