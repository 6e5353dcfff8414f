/*
 * Turns each .txt script found under the jobs resource folder into its own JUnit dynamic test,
 * named by its path relative to that folder, and plays it line by line through Console.run. Every
 * script starts from a reset of Store, Client and Host. Expectation lines check only the output of
 * the most recent command. A failed check reports the script's file name, the failing line and the
 * whole transcript up to that point.
 */
package kd.mpscmm.msplan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import kd.bos.console.Console;
import kd.bos.stub.Client;
import kd.bos.stub.Store;

/**
 * Plays each console script under src/test/resources/jobs: commands as a user types them, and
 * "expect TEXT" / "expect-not TEXT" / "expect-re REGEX" lines checked against what the last command
 * showed.
 */
class JobScriptsTest {
    @TestFactory
    Stream<DynamicTest> jobs() throws IOException, URISyntaxException {
        Path root = Paths.get(getClass().getResource("/jobs").toURI());
        List<Path> scripts;
        try (Stream<Path> files = Files.walk(root)) {
            // Sorting fixes the run order of the scripts. Only files ending in .txt count as
            // scripts, so anything else in the folder is skipped.
            scripts = files.filter(f -> f.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        return scripts.stream().map(f -> DynamicTest.dynamicTest(root.relativize(f).toString(), () -> play(f)));
    }

    private static void play(Path script) throws IOException {
        Store.reset();
        Client.reset();
        kd.bos.stub.Host.reset();
        StringBuilder transcript = new StringBuilder();
        // This holds only the latest command's output. An expect line that comes before any
        // command is checked against the empty string, so an expect-not line there passes and an
        // expect line with text fails.
        String last = "";
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The pattern is tried with find(), so it may match anywhere in the output. Add ^ or $
            // to pin it to the start or end.
            if (line.startsWith("expect-re ")) {
                assertTrue(java.util.regex.Pattern.compile(line.substring(10)).matcher(last).find(), script.getFileName() + ": " + line + "\n" + transcript);
            } else if (line.startsWith("expect-not ")) {
                assertFalse(last.contains(line.substring(11)), script.getFileName() + ": " + line + "\n" + transcript);
            } else if (line.startsWith("expect ")) {
                assertTrue(last.contains(line.substring(7)), script.getFileName() + ": " + line + "\n" + transcript);
            } else {
                // Any line that is not blank, a comment or an expectation is a command. Its output
                // replaces last and is added to the transcript shown on failure.
                last = Console.run(line);
                transcript.append("> ").append(line).append('\n').append(last);
            }
        }
    }
}
