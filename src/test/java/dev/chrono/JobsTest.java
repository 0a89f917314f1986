/*
 * Drives the loaded plugin the way a server admin would, by typing /chrono lines at the console.
 * Each test then checks the printed text, the count of matching output lines, or the JSON files in
 * the plugin's data folder. Every test starts a fresh server on its own temporary folder, so tasks
 * never leak between tests. Timed behaviour is checked by polling with await or by sleeping past a
 * delay.
 */
package dev.chrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test a job of ../shared/jobs.md, typed at the stand-in server's console. */
class JobsTest extends PluginHarness {

    @Test
    void startWritesFilesAndWelcomesOnce() throws Exception {
        // All four data files exist right after startup, before any command has run.
        for (String f : new String[] {"config.yml", "tasks.json", "logs.json", "meta.json"}) assertTrue(Files.exists(data(f)), f);
        assertEquals(1, count("Welcome to Chrono"));
        // The restarted server has fresh output, so a count of zero means the first-run flag was
        // persisted.
        restart();
        assertEquals(0, count("Welcome to Chrono"));
        assertTrue(run("chrono help").contains("Page 1/3"));
    }

    @Test
    void addCreatesIntervalCronAndChainOnlyTasks() throws Exception {
        assertTrue(run("chrono add name:Save command:/save-all interval:10m").contains("Schedule: every 10 minutes"));
        // The command value runs up to the next key, so "say hi there" is kept as three words.
        assertTrue(run("chrono add name:Noon command:say hi there cron:noon delay:5s").contains("Command:  say hi there"));
        // A task with neither interval: nor cron: becomes chain-only.
        assertTrue(run("chrono add name:Notify command:say saved").contains("chain-only"));
        String tasks = Files.readString(data("tasks.json"));
        // The leading slash is stripped from the stored command, the delay is stored in seconds,
        // and names are stored in lower case, as "Notify" becomes notify.
        assertTrue(tasks.contains("\"command\": \"save-all\"") && tasks.contains("\"delaySeconds\": 5") && tasks.contains("notify"));
    }

    @Test
    void dueTaskDispatchesAsConsoleAndMovesOn() throws Exception {
        run("chrono add name:Tick command:say tick interval:1s", "chrono add name:Away command:say away interval:1s world:nowhere");
        // An empty line makes await only poll; the scheduler dispatches the command as the
        // console.
        await("", "CONSOLE issued server command: /say tick");
        // The logs command is rerun on each poll until the missing-world failure has been
        // recorded.
        await("chrono logs Away", "World 'nowhere' not found");
        String info = run("chrono info Tick");
        assertFalse(info.contains("Run count: 0") || info.contains("Last run: Never"));
        assertTrue(run("chrono logs Tick").contains("✔"));
        // A task whose world is missing is logged as failed and never dispatched.
        assertEquals(0, count("/say away"));
    }

    @Test
    void dueTaskWithDelayDispatchesOncePerCycle() throws Exception {
        run("chrono add name:Late command:say late interval:3s delay:2s");
        await("", "/say late");
        // The sleep is shorter than the 3s interval, so a second line here would mean one cycle
        // fired twice.
        Thread.sleep(1500);
        assertEquals(1, count("/say late"));
    }

    @Test
    void listShowsEveryTask() {
        run("chrono add name:A command:say a interval:30s delay:1m", "chrono add name:B command:say b", "chrono chain A B");
        String list = run("chrono list");
        assertTrue(list.contains("Scheduled Tasks (2)"));
        // The list shows the chain arrow after the type, and a 60-second delay as "1m delay".
        assertTrue(list.contains("A [interval] → B") && list.contains("Delay:    1m delay") && list.contains("B [chain-only]"));
        assertTrue(list.contains("Next run: triggered by chain"));
    }

    @Test
    void infoShowsAllFields() {
        run("chrono add name:A command:say a cron:daily-at-8:30 world:world");
        String info = run("chrono info a");
        // The daily-at-8:30 shorthand comes back with a zero-padded hour.
        assertTrue(info.contains("Type:     cron") && info.contains("daily at 08:30") && info.contains("World:    world"));
        assertTrue(info.contains("Last run: Never") && info.contains("Run count: 0"));
    }

    @Test
    void runNowRunsTaskThenItsChain() {
        run("chrono add name:A command:say a interval:1h", "chrono add name:B command:say b", "chrono chain A B");
        run("chrono run A");
        // Running A also runs its chained task B, and each is dispatched exactly once.
        assertTrue(run("chrono info A").contains("Run count: 1"));
        assertTrue(run("chrono info B").contains("Run count: 1"));
        assertEquals(1, count("/say a"));
        assertEquals(1, count("/say b"));
    }

    @Test
    void disableClearsNextRunAndEnableSetsIt() throws Exception {
        run("chrono add name:A command:say a interval:1h");
        assertTrue(run("chrono disable A").contains("Task A disabled."));
        // A dash is shown when the task has no next run.
        assertTrue(run("chrono info A").contains("Next run: —"));
        run("chrono enable A");
        // After enabling, a timestamp beginning with 20 appears, which proves a next run was
        // computed.
        assertTrue(run("chrono info A").contains("Next run: 20"));
        // D's run-now is held for its one-second delay, and it is disabled within that window.
        run("chrono add name:D command:say d interval:1h delay:1s", "chrono run D", "chrono disable D");
        Thread.sleep(1500);
        // Disabling dropped the pending delayed run, so say d is never dispatched.
        assertEquals(0, count("/say d"));
        assertTrue(run("chrono info D").contains("Next run: —"));
    }

    @Test
    void editChangesOneField() {
        run("chrono add name:A command:say a interval:1h");
        // The value may span several words, and its leading slash is stripped here as well.
        assertTrue(run("chrono edit A command /say b c").contains("updated"));
        // An invalid delay leaves the task as it was, so info shows no Delay line.
        assertTrue(run("chrono edit A delay 2x").contains("Invalid field or value"));
        String info = run("chrono info A");
        assertTrue(info.contains("Command:  say b c"));
        assertFalse(info.contains("Delay"));
    }

    @Test
    void chainAndUnchain() {
        run("chrono add name:A command:say a", "chrono add name:B command:say b");
        assertTrue(run("chrono chain A B").contains("Chained: A → B"));
        // B→A would close the cycle A→B→A.
        assertTrue(run("chrono chain B A").contains("would cause a loop"));
        // The reply names the target that was removed.
        assertTrue(run("chrono unchain A").contains("was → B"));
        assertFalse(run("chrono info A").contains("Chain:"));
    }

    @Test
    void removeDeletesTaskAndLogs() throws Exception {
        // Running A creates a log entry keyed by the lower-case name.
        run("chrono add name:A command:say a", "chrono run A", "chrono list");
        assertTrue(Files.readString(data("logs.json")).contains("\"a\""));
        assertTrue(run("chrono delete A").contains("Task A removed."));
        assertTrue(run("chrono info A").contains("No task named A found."));
        // Removing the task also deletes its log entries.
        assertFalse(Files.readString(data("logs.json")).contains("\"a\""));
        // D is removed while its one-second delay is still pending.
        run("chrono add name:D command:say d delay:1s", "chrono run D", "chrono remove D");
        Thread.sleep(1500);
        // Removal cancelled the held run as well as the saved task.
        assertEquals(0, count("/say d"));
        assertFalse(Files.readString(data("tasks.json")).contains("\"d\""));
    }

    @Test
    void logsNewestFirst() {
        // The first run fails on the missing world; then the world is set to "*" and the second
        // run succeeds.
        run("chrono add name:A command:say a world:nowhere", "chrono run A", "chrono edit A world *", "chrono run A");
        String logs = run("chrono logs A");
        // Newest first, so the ✔ from the second run comes before the ✘.
        assertTrue(logs.indexOf("✔") < logs.indexOf("✘"), logs);
        // Splitting on the markers gives one more piece than there are markers, so a count of 1
        // means the limit argument kept a single entry.
        assertEquals(1, run("chrono logs A 1").split("[✔✘]").length - 1);
    }

    @Test
    void exportThenImport() {
        run("chrono add name:A command:say a interval:1h", "chrono add name:B command:say b", "chrono chain A B", "chrono disable B");
        // ".json" is appended to the given name.
        assertTrue(run("chrono export backup").contains("Exported to backup.json"));
        run("chrono remove A", "chrono remove B");
        assertTrue(run("chrono import backup").contains("Imported 2 task(s)."));
        // Import restores the chain link and the disabled state along with each task.
        assertTrue(run("chrono info A").contains("Chain:    → B"));
        assertTrue(run("chrono info B").contains("Status:   Disabled"));
    }

    @Test
    void reloadRereadsConfigAndTasks() throws Exception {
        run("chrono add name:A command:say a interval:1h");
        // Overwriting the file by hand proves that reload reads tasks from disk again.
        Files.writeString(data("tasks.json"), "{}");
        assertTrue(config("timezone: UTC", "timezone: Europe/Berlin").contains("Reloaded. 0 task(s) loaded."));
        run("chrono add name:B command:say b interval:1h");
        // The new timezone applies to next-run times shown after the reload.
        assertTrue(run("chrono info B").contains(" CET"));
    }

    @Test
    void guiListsTasksAndCancelsClicks() throws Exception {
        // op gives the player every permission, while a player who is not an op has none.
        run("chrono add name:A command:say a interval:1h", "chrono add name:B command:say b", "chrono disable B", "op Steve");
        String gui = run("as Steve chrono gui");
        // Two tasks round up to one row: (2+8)/9*9 = 9 slots.
        assertTrue(gui.contains("opened Chrono Tasks (2) (9 slots)"));
        assertTrue(gui.contains("LIME_DYE A") && gui.contains("GRAY_DYE B") && gui.contains("Schedule: every 1 hour"));
        assertTrue(run("click Steve 0").contains("cancelled"));
        // The second click proves the cancel holds on repeated clicks too.
        assertFalse(run("click Steve 0").contains("not cancelled"));
        // The console cannot open the window, because the GUI requires a player.
        assertTrue(run("chrono gui").contains("GUI is in-game only."));
        assertTrue(run("as Alex chrono gui").contains("You don't have permission to do that."));
        // With gui.enabled off, even an op is refused.
        config("gui:\n  enabled: true", "gui:\n  enabled: false");
        assertTrue(run("as Steve chrono gui").contains("GUI is disabled."));
    }

    @Test
    void helpHasThreePages() {
        assertTrue(run("chrono help 2").contains("Page 2/3  Schedules"));
        String page3 = run("chrono help 3");
        assertTrue(page3.contains("Page 3/3  Commands"));
        assertTrue(page3.contains("/chrono chain <a> <b>"));
        // Page numbers above the last page are refused.
        assertTrue(run("chrono help 4").contains("Invalid page"));
    }

    @Test
    void tabCompletes() {
        run("chrono add name:Alpha command:say a");
        // Subcommands are offered by prefix, in this fixed order.
        assertTrue(run("tab chrono e").contains("[enable, edit, export]"));
        // Task names match case-insensitively, so "a" completes to Alpha.
        assertTrue(run("tab chrono info a").contains("[Alpha]"));
        assertTrue(run("tab chrono add ").contains("[name:, command:, interval:, cron:, delay:]"));
        assertTrue(run("tab chrono add name:X cron:").contains("cron:every-5min"));
        // At the third argument, edit completes field names.
        assertTrue(run("tab chrono edit Alpha c").contains("[command, cron]"));
    }

    @Test
    void everySubcommandChecksItsNode() {
        // Each pair is a subcommand line and the one permission node it needs.
        String[][] nodes = {{"add name:X command:c", "chrono.add"}, {"remove X", "chrono.remove"}, {"edit X world w", "chrono.edit"},
            {"chain X Y", "chrono.edit"}, {"unchain X", "chrono.edit"}, {"enable X", "chrono.enable"}, {"disable X", "chrono.disable"},
            {"run X", "chrono.run"}, {"list", "chrono.list"}, {"info X", "chrono.list"}, {"logs X", "chrono.list"},
            {"reload", "chrono.reload"}, {"gui", "chrono.gui"}, {"export", "chrono.export"}, {"import x", "chrono.import"}};
        // chrono.admin must pass every check on its own.
        run("perm Admin chrono.admin");
        for (String[] n : nodes) {
            String line = "chrono " + n[0];
            assertTrue(run("as Nobody " + line).contains("You don't have permission"), line);
            run("perm P" + n[1] + " " + n[1]);
            assertFalse(run("as P" + n[1] + " " + line).contains("You don't have permission"), line);
            assertFalse(run("as Admin " + line).contains("You don't have permission"), line);
            // Deletes X again in case the add case created it, so each case starts with the same
            // tasks.
            run("chrono remove X");
        }
        // A node grants only its own subcommands; chrono.list does not allow add.
        assertTrue(run("as Pchrono.list chrono add name:Y command:c").contains("You don't have permission"));
    }

    @Test
    void tasksAndLogsSurviveRestart() throws Exception {
        run("chrono add name:A command:say a interval:1h", "chrono run A");
        restart();
        // After a restart, tasks are read back from tasks.json and log entries from logs.json.
        assertTrue(run("chrono list").contains("A [interval]"));
        assertTrue(run("chrono logs A").contains("Executed: say a"));
    }
}
