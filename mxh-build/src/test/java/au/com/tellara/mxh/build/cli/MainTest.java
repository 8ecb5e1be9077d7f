/*
 * Drives the command-line entry point with captured output and error streams and checks its exit
 * codes: 0 for help and version, 1 for usage errors such as an unknown name or an unsupported
 * release, and 2 when a command fails with a HarnessException, whose message reaches the error
 * stream prefixed "mxh: ". The last test calls the option parser and its lookups directly.
 */
package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Both buffers are cleared first so out() and err() hold only this call's text; the streams
     * autoflush, so the text is there as soon as run returns.
     */
    private int run(String... args) {
        out.reset();
        err.reset();
        return Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    private String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private String err() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpVersionAndUnknownNames() {
        // No arguments prints the general help and counts as success.
        assertEquals(0, run());
        assertTrue(out().contains("Exit codes: 0 ok"));
        assertEquals(0, run("help", "license"));
        assertTrue(out().startsWith("mxh licence — "));
        assertEquals(1, run("help", "nonsense"));
        assertTrue(err().startsWith("usage: mxh <assess|"));
        assertEquals(1, run("nonsense"));
        assertTrue(err().startsWith("usage: mxh <"));
        assertEquals(0, run("--version"));
        assertTrue(out().startsWith("mxh " + Assess.engineVersion() + " (metadata packs "));
        assertEquals(1, run("assess", "--from", "7.6.1.3"));
        assertTrue(err().contains("not part of this build"));
    }

    @Test
    void harnessExceptionsExitTwo() {
        assertEquals(2, run("fixes", "--to", "9.2"));
        assertTrue(err().startsWith("mxh: mxh fixes needs --from and --to"));
        assertEquals(2, run("birt"));
        assertEquals("mxh: --design is required", err().strip());
        // A stray positional argument after the command name also ends in exit 2.
        assertEquals(2, run("fixes", "stray"));
    }

    @Test
    void optionsKeepRepeatsAndBareFlags() {
        // The command name comes first; a repeated option collects its values in order, and a flag
        // with no value maps to an empty list.
        Map<String, List<String>> o = Main.options(
                new String[] {"verify-closure", "--code", "a", "--code", "b", "--check", "--out", "x"});
        assertEquals(List.of("a", "b"), o.get("code"));
        assertEquals(List.of(), o.get("check"));
        // one returns the first value when there is one; for "check", whose list is empty, it
        // returns the default given.
        assertEquals("a", Main.one(o, "code", null));
        assertEquals("d", Main.one(o, "check", "d"));
        assertEquals("x", Main.required(o, "out"));
    }
}
