/*
 * Shared set-up for the tests: each test starts the built plug-in on the console server
 * stand-in in its own data folder, the way the README's start command does, and drives it with
 * the console's lines (join, commands, clicks, waits). Config edits are made on the bundled
 * config.yml before the start.
 */
package com.priretia.rewardslite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import stubserver.ConsoleServer;

abstract class ServerTest {
    @TempDir
    File dataFolder;
    ConsoleServer server;

    ConsoleServer start() {
        server = ConsoleServer.start(dataFolder);
        return server;
    }

    /** Stops the running server and starts a new one on the same data folder. */
    ConsoleServer restart() {
        server.stop();
        return start();
    }

    List<String> run(String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(server.run(line));
        }
        return output;
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Writes the bundled config.yml into the data folder with each {from, to} pair replaced. */
    void writeConfig(String... replacements) {
        String text = bundled("config.yml");
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(text.contains(replacements[i]), "config.yml has no " + replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        write("config.yml", text);
    }

    static String bundled(String resource) {
        try (InputStream in = ServerTest.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    void write(String name, String text) {
        try {
            File file = new File(dataFolder, name);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    String read(String name) {
        try {
            return Files.readString(new File(dataFolder, name).toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Waits for the asynchronous data.yml write to contain every fragment, then returns the file. */
    String awaitData(String... fragments) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String text = read("data.yml");
            if (List.of(fragments).stream().allMatch(text::contains)) {
                return text;
            }
            Thread.sleep(50);
        }
        String text = read("data.yml");
        for (String fragment : fragments) {
            assertTrue(text.contains(fragment), "data.yml has no '" + fragment + "':\n" + text);
        }
        return text;
    }

    static void assertHas(List<String> output, String fragment) {
        assertTrue(output.stream().anyMatch(line -> line.contains(fragment)),
                "no line with '" + fragment + "' in:\n" + String.join("\n", output));
    }

    static void assertLacks(List<String> output, String fragment) {
        assertTrue(output.stream().noneMatch(line -> line.contains(fragment)),
                "a line with '" + fragment + "' in:\n" + String.join("\n", output));
    }
}
