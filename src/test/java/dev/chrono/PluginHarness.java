package dev.chrono;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server on a temporary folder with ChronoPlugin loaded from the test class
 * path, the way the server loads it from a jar.
 */
abstract class PluginHarness {

    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    StandInServer start() throws Exception {
        StandInServer s = new StandInServer(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        s.load(getClass().getClassLoader());
        return s;
    }

    void restart() throws Exception {
        server.stop();
        server = start();
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) server.run(line).forEach(l -> sb.append(l).append('\n'));
        return sb.toString();
    }

    Path data(String name) {
        return dir.resolve("plugins/Chrono/" + name);
    }

    /** Changes config.yml and reloads. */
    String config(String from, String to) throws IOException {
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace(from, to));
        return run("chrono reload");
    }

    long count(String text) {
        return server.output().stream().filter(l -> l.contains(text)).count();
    }

    /** Runs the line, if any, every 100 ms for up to ten seconds until the server has printed the text. */
    void await(String line, String text) throws InterruptedException {
        for (int i = 0; i < 100 && count(text) == 0; i++) {
            Thread.sleep(100);
            if (!line.isEmpty()) run(line);
        }
        assertTrue(count(text) > 0, "never printed: " + text);
    }
}
