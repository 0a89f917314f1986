/*
 * Checks the refusals and limits behind the jobs: bad input to add and edit, cycles in chains,
 * malformed import entries, file names that leave the data folder, trimming of the log and
 * recovery from a corrupt task file. Each case goes through the console of a freshly started
 * server and asserts on the reply or on files in the data folder.
 */
package dev.chrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the loaded plugin. */
class RulesTest extends PluginHarness {

    @Test
    void addRefusesBadInputAndCreatesNothing() throws Exception {
        // Taken is created first so that the lower-case "taken" can test the duplicate-name check,
        // which ignores case.
        run("chrono add name:Taken command:c");
        // Each pair is the text after "chrono add" and a fragment of the expected refusal.
        String[][] cases = {
            {"command:c", "Missing name:"},
            {"name:" + "x".repeat(33) + " command:c", "too long"},
            {"name:a.b command:c", "can only contain"},
            {"name:A", "Missing command:"},
            {"name:A command:c interval:1m cron:noon", "not both"},
            {"name:taken command:c", "already exists"},
            {"name:A command:c delay:1d", "Invalid delay"},
            {"name:A command:c interval:5y", "Invalid interval"},
            {"name:A command:c cron:every-60min", "Minute interval must be 1-59."},
        };
        for (String[] c : cases) assertTrue(run("chrono add " + c[0]).contains(c[1]), c[0]);
        // No refused add left an entry on disk.
        assertFalse(Files.readString(data("tasks.json")).contains("\"a\""));
        assertTrue(run("chrono list").contains("Scheduled Tasks (1)"));
    }

    @Test
    void editRefusesBadValues() {
        run("chrono add name:A command:say a interval:1h");
        // The last value uses a field name that edit does not know.
        for (String bad : new String[] {"interval 0x", "cron sometimes", "delay soon", "owner me"})
            assertTrue(run("chrono edit A " + bad).contains("Invalid field or value"), bad);
        // A valid edit may switch an interval task over to a cron shorthand.
        assertTrue(run("chrono edit A cron weekly-sunday-7:05").contains("updated"));
        assertTrue(run("chrono info A").contains("every Sunday at 07:05"));
    }

    @Test
    void chainRefusesLoopsSelfAndUnknown() {
        // Builds the chain A→B→C.
        run("chrono add name:A command:a", "chrono add name:B command:b", "chrono add name:C command:c", "chrono chain A B", "chrono chain B C");
        assertTrue(run("chrono chain C A").contains("would cause a loop"));
        // The self-chain check also ignores case: a and A name the same task.
        assertTrue(run("chrono chain a A").contains("cannot chain to itself"));
        assertTrue(run("chrono chain A D").contains("No task named D found."));
        // C→B is refused too, because B already chains to C.
        assertTrue(run("chrono chain C B").contains("would cause a loop"));
        // A already chains to B, but A→C forms no cycle and is accepted.
        assertTrue(run("chrono chain A C").contains("Chained"));
    }

    @Test
    void importSkipsExistingAndBadEntries() throws Exception {
        run("chrono add name:Old command:say old");
        // Of the six entries, only Timed and Plain are valid: one name already exists, one entry
        // lacks a name, one lacks a command, and one has an unknown schedule type.
        Files.writeString(data("in.json"), """
            [{"name": "old", "command": "say again"},
             {"command": "say nameless"},
             {"name": "NoCommand"},
             {"name": "Weird", "command": "say w", "schedule": "5m", "scheduleType": "HOURLY"},
             {"name": "Timed", "command": "say t", "schedule": "5m", "scheduleType": "INTERVAL", "delaySeconds": 5.0},
             {"name": "Plain", "command": "say p", "chainedTask": "Timed"}]""");
        assertTrue(run("chrono import in").contains("Imported 2 task(s)."));
        assertTrue(run("chrono info Old").contains("say old"));
        String timed = run("chrono info Timed");
        // A fractional JSON number of 5.0 is read as a 5-second delay.
        assertTrue(timed.contains("Type:     interval") && timed.contains("5s delay"));
        // The chain may point to another entry in the same file.
        assertTrue(run("chrono info Plain").contains("Chain:    → Timed"));
        assertTrue(run("chrono info Weird").contains("No task named"));
        assertTrue(run("chrono import missing").contains("File not found: missing.json"));
    }

    @Test
    void fileNamesOutsideDataFolderAreRefused() {
        // The name is given ".json" before it is checked, and any path that leaves the data folder
        // is refused.
        assertTrue(run("chrono export ../out").contains("Invalid file name: ../out.json"));
        assertTrue(run("chrono import ../../etc/x").contains("Invalid file name"));
        assertFalse(new File(dir.toFile(), "plugins/out.json").exists());
    }

    @Test
    void logsAreTrimmedAndCanBeTurnedOff() throws Exception {
        // max-lines caps the number of log entries kept.
        config("max-lines: 1000", "max-lines: 2");
        run("chrono add name:A command:say a", "chrono run A", "chrono run A", "chrono run A");
        // After three runs, only the two newest entries remain.
        assertEquals(2, run("chrono logs A").split("✔").length - 1);
        // The comment line that follows is included in the match so that only the logging
        // section's enabled flag changes, not the one under gui.
        config("enabled: true\n  # Entries", "enabled: false\n  # Entries");
        run("chrono remove A", "chrono add name:A command:say a", "chrono run A");
        assertTrue(run("chrono logs A").contains("No logs for A"));
    }

    @Test
    void corruptTasksFileIsBackedUpAndReset() throws Exception {
        run("chrono add name:A command:a");
        Files.writeString(data("tasks.json"), "{ not json");
        assertTrue(run("chrono reload").contains("0 task(s) loaded"));
        // The backup's name ends in a digit suffix, so the test finds it with a pattern.
        String[] backups = data("").toFile().list((d, n) -> n.matches("tasks\\.json\\.corrupt\\.\\d+"));
        assertEquals(1, backups.length);
        // The backup keeps the bad content byte for byte, while tasks.json is reset to an empty
        // object.
        assertEquals("{ not json", Files.readString(data(backups[0])));
        assertEquals("{}", Files.readString(data("tasks.json")));
    }
}
