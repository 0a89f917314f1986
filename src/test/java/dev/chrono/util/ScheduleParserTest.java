/*
 * Tests ScheduleParser directly, without starting a server: interval parsing, cron shorthands and
 * how they turn into five-field expressions and readable text, range errors, delays, and the next
 * run computed from a fixed instant.
 */
package dev.chrono.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.chrono.model.ChronoTask.ScheduleType;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ScheduleParserTest {

    /**
     * Checks both the five-field expression and the readable text that one shorthand produces.
     */
    private static void cron(String input, String expr, String human) {
        ScheduleParser.ParseResult r = ScheduleParser.parseCron(input);
        assertEquals(expr, r.normalizedSchedule(), input);
        assertEquals(human, r.humanReadable(), input);
    }

    private static void cronError(String input, String error) {
        assertEquals(error, ScheduleParser.parseCron(input).error(), input);
    }

    @Test
    void intervals() {
        // Surrounding spaces are trimmed and the unit is lowercased before the value is stored.
        ScheduleParser.ParseResult r = ScheduleParser.parseInterval(" 10M ");
        assertEquals(ScheduleType.INTERVAL, r.type());
        assertEquals("10m", r.normalizedSchedule());
        assertEquals("every 10 minutes", r.humanReadable());
        assertEquals("every 1 day", ScheduleParser.parseInterval("1d").humanReadable());
        assertEquals("every 2 hours", ScheduleParser.parseInterval("2h").humanReadable());
        assertEquals("every 1 second", ScheduleParser.parseInterval("1s").humanReadable());
        // Weeks are not a supported unit, and blank input is invalid.
        assertFalse(ScheduleParser.parseInterval("1w").isValid());
        assertFalse(ScheduleParser.parseInterval(" ").isValid());
    }

    @Test
    void cronShorthands() {
        // Shorthands are matched regardless of case.
        cron("Hourly", "0 * * * *", "hourly");
        cron("midnight", "0 0 * * *", "midnight");
        cron("daily", "0 0 * * *", "daily");
        cron("noon", "0 12 * * *", "noon");
        cron("daily-at-8:30", "30 8 * * *", "daily at 08:30");
        // In the day-of-week field, Monday becomes 1 and Sunday 0.
        cron("weekly-monday-9:00", "0 9 * * 1", "every Monday at 09:00");
        cron("weekly-sunday-23:59", "59 23 * * 0", "every Sunday at 23:59");
        cron("every-15min", "*/15 * * * *", "every 15 minutes");
        cron("every-2h", "0 */2 * * *", "every 2 hours");
        assertEquals(ScheduleType.CRON, ScheduleParser.parseCron("noon").type());
    }

    @Test
    void cronRangeErrors() {
        cronError("daily-at-24:00", "Invalid time.");
        cronError("daily-at-8:60", "Invalid time.");
        cronError("weekly-friday-25:00", "Invalid time.");
        cronError("every-0min", "Minute interval must be 1-59.");
        cronError("every-60min", "Minute interval must be 1-59.");
        cronError("every-0h", "Hour interval must be 1-23.");
        cronError("every-24h", "Hour interval must be 1-23.");
        // Raw five-field expressions are refused; only shorthands parse.
        assertFalse(ScheduleParser.parseCron("0 * * * *").isValid());
        assertFalse(ScheduleParser.parseCron("").isValid());
    }

    @Test
    void delays() {
        // A null delay means none and returns 0; an unsupported unit returns -1.
        assertEquals(0, ScheduleParser.parseDelaySeconds(null));
        assertEquals(5, ScheduleParser.parseDelaySeconds("5s"));
        // 90 × 60 = 5400 seconds.
        assertEquals(5400, ScheduleParser.parseDelaySeconds("90m"));
        assertEquals(7200, ScheduleParser.parseDelaySeconds("2H"));
        assertEquals(-1, ScheduleParser.parseDelaySeconds("1d"));
        assertNull(ScheduleParser.describeDelay(0));
        assertEquals("59s delay", ScheduleParser.describeDelay(59));
        // Delays round down to the largest whole unit: 90 seconds shows as 1m, and 5400 seconds
        // (1.5 hours) shows as 1h.
        assertEquals("1m delay", ScheduleParser.describeDelay(90));
        assertEquals("1h delay", ScheduleParser.describeDelay(5400));
    }

    @Test
    void nextExecution() {
        // The start is a Friday at 13:00 UTC.
        ZonedDateTime from = ZonedDateTime.parse("2024-01-05T13:00:00Z[UTC]");
        assertEquals(Optional.of(from.plusDays(2)), ScheduleParser.nextExecution("2d", ScheduleType.INTERVAL, from));
        assertEquals(Optional.of(from.plusSeconds(90)), ScheduleParser.nextExecution("90s", ScheduleType.INTERVAL, from));
        // A zero interval has no next run.
        assertEquals(Optional.empty(), ScheduleParser.nextExecution("0s", ScheduleType.INTERVAL, from));
        // Noon has already passed at 13:00, so the next run is the following day.
        assertEquals(ZonedDateTime.parse("2024-01-06T12:00:00Z[UTC]"), ScheduleParser.nextExecution("0 12 * * *", ScheduleType.CRON, from).get());
        assertEquals(ZonedDateTime.parse("2024-01-05T13:15:00Z[UTC]"), ScheduleParser.nextExecution("*/15 * * * *", ScheduleType.CRON, from).get());
        // From a Friday, the next day-0 match is the coming Sunday.
        assertEquals(DayOfWeek.SUNDAY, ScheduleParser.nextExecution("0 9 * * 0", ScheduleType.CRON, from).get().getDayOfWeek());
        assertEquals(Optional.empty(), ScheduleParser.nextExecution("not cron", ScheduleType.CRON, from));
        assertEquals(Optional.empty(), ScheduleParser.nextExecution(null, ScheduleType.CRON, from));
    }
}
