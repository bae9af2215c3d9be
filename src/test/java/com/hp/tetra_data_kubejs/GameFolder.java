package com.hp.tetra_data_kubejs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of stubs/example in a temporary folder, where the stand-in server runs as a user runs it:
 * started in the game folder, with commands typed on its input.
 */
final class GameFolder {
    interface Step {
        void run() throws Exception;
    }

    final Path root;
    String output = "";

    GameFolder(Path root) throws IOException {
        this.root = root;
        Path example = Path.of("stubs", "example");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                write(example.relativize(file).toString(), Files.readString(file));
            }
        }
    }

    GameFolder write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
        return this;
    }

    String read(String path) throws IOException {
        return Files.readString(root.resolve(path));
    }

    boolean exists(String path) {
        return Files.exists(root.resolve(path));
    }

    String run(String... commands) throws Exception {
        return run(() -> { }, commands);
    }

    /**
     * Starts the server, runs the step once it is up, types the commands, ends the input and
     * returns all that the server printed.
     */
    String run(Step afterStart, String... commands) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.StandInServer")
                .directory(root.toFile()).redirectErrorStream(true).start();
        StringBuilder printed = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            for (; line != null && !line.startsWith("Done."); line = reader.readLine()) {
                printed.append(line).append('\n');
            }
            afterStart.run();
            try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                input.write(String.join("\n", commands) + "\n");
            }
            for (; line != null; line = reader.readLine()) {
                printed.append(line).append('\n');
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        output = printed.toString();
        return output;
    }

    /**
     * The JSON that Tetra's store of the directory held for the key after its last load, or null.
     */
    JsonElement loaded(String directory, String key) {
        String found = null;
        for (String line : output.split("\n")) {
            if (line.contains("INFO tetra - Loaded ") && line.endsWith(" " + directory)) {
                found = null;
            } else if (line.contains("INFO tetra -   " + directory + " " + key + " = ")) {
                found = line.substring(line.indexOf(" = ") + 3);
            }
        }
        return found == null ? null : JsonParser.parseString(found);
    }
}
