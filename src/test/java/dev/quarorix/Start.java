/*
 * Starts StandInLoader in a separate JVM, on the test's own classpath and inside the given folder.
 * It writes the input lines to the program's standard input, waits up to 120 seconds and returns
 * everything it printed, read back from out.txt. applyCommand picks a clickable import command out
 * of that text.
 */
package dev.quarorix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in's start in a folder, feeding it input lines, and returns what it printed. */
final class Start {
    private Start() {}

    /**
     * Properties become -D options ahead of the main class, and args follow it: the property "a=b"
     * gives "-Da=b".
     */
    static String run(Path dir, List<String> properties, List<String> args, String... input) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        properties.forEach(p -> command.add("-D" + p));
        command.add("net.neoforged.fml.loading.StandInLoader");
        command.addAll(args);
        Files.createDirectories(dir);
        Path out = dir.resolve("out.txt");
        // Standard error goes to the same file, so failures show in the returned text and in the
        // timeout message.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        try (var stdin = process.getOutputStream()) {
            // Closing the stream after writing ends the child's input. Even with no lines, one
            // newline is sent.
            stdin.write((String.join("\n", input) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("start did not end:\n" + Files.readString(out));
        }
        return Files.readString(out);
    }

    static String run(Path dir, String... input) throws IOException, InterruptedException {
        return run(dir, List.of(), List.of(), input);
    }

    /** The command a preview offers to click, without its slash. */
    static String applyCommand(String output, String file) {
        var m = java.util.regex.Pattern.compile("\\[click: /(rs import " + file + " \\d+ [0-9a-f]+)]").matcher(output);
        if (!m.find()) throw new AssertionError("no apply command in:\n" + output);
        return m.group(1);
    }
}
