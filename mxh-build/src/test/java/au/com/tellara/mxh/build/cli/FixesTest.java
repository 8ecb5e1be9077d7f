/*
 * Runs the fixes command through Main.run and reads the readiness.json, readiness.md and
 * report.html it writes. The first test checks the tasks and buckets for a move across 8.0 and
 * within the 9 line, and that the run id repeats for equal inputs and changes with them. The
 * second checks add-on areas, and the third checks argument sets that must each exit 2 with an
 * "mxh: " message. Standard output is discarded, and each call has its own error buffer.
 */
package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixesTest {

    @TempDir
    Path dir;

    private int run(ByteArrayOutputStream err, String... args) {
        return Main.run(args, new PrintStream(new ByteArrayOutputStream()), new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    /**
     * Action ids come back in the order readiness.json lists them.
     */
    private static List<String> ids(JsonNode readiness) {
        List<String> ids = new ArrayList<>();
        readiness.path("actions").forEach(a -> ids.add(a.path("id").asText()));
        return ids;
    }

    private static String runId(Path out) throws Exception {
        // The id is read from the page: report.html must carry "runId" with 64 lowercase hex
        // characters, the length of a SHA-256 hex digest.
        Matcher m = Pattern.compile("\"runId\":\"([0-9a-f]{64})\"").matcher(Files.readString(out.resolve("report.html")));
        assertTrue(m.find(), "the page carries the run id");
        return m.group(1);
    }

    @Test
    void writesTheReadinessReportFromTheShippedChangeRecords() throws Exception {
        Path a = dir.resolve("a"), b = dir.resolve("b");
        // Two runs with identical arguments into separate folders a and b give run ids to compare
        // below.
        assertEquals(0, run(new ByteArrayOutputStream(), "fixes", "--from", "7.6.1.1", "--to", "9.2", "--out", a.toString()));
        assertEquals(0, run(new ByteArrayOutputStream(), "fixes", "--from", "7.6.1.1", "--to", "9.2", "--out", b.toString()));

        JsonNode r = Json.MAPPER.readTree(a.resolve("readiness.json").toFile());
        assertEquals("fixes", r.path("mode").asText());
        assertEquals("7.6.1.1", r.path("from").asText());
        List<String> ids = ids(r);
        // crossing 8.0 brings the platform tasks; the change records give the rest
        for (String id : List.of("platform-users", "ibm-named-rows", "ibm-attributes-removed", "behaviour-security",
                "removed-java-api-release", "ibm-security-fixes", "ibm-deprecations"))
            assertTrue(ids.contains(id), id);
        List<String> buckets = new ArrayList<>();
        r.path("actions").forEach(x -> buckets.add(x.path("bucket").asText()));
        for (String bucket : List.of("MUST_FIX", "REWIRE", "RETEST", "CHECK", "CLEAN_UP"))
            assertTrue(buckets.contains(bucket), bucket);
        // every task sits in exactly one step
        int inSteps = 0;
        for (JsonNode s : r.path("standardSteps")) inSteps += s.path("tasks").size();
        assertEquals(ids.size(), inSteps);
        // No code or export is passed to fixes, so read must be empty.
        assertEquals(0, r.path("read").size());

        String md = Files.readString(a.resolve("readiness.md"));
        assertTrue(md.indexOf("## Must fix") < md.indexOf("## Rewire") && md.indexOf("## Rewire") < md.indexOf("## Clean up"));
        String page = Files.readString(a.resolve("report.html"));
        // Both placeholders must be replaced in the written page.
        assertFalse(page.contains("/*DATA*/") || page.contains("/*TITLE*/"));
        assertTrue(page.contains("\"id\":\"platform-users\""));
        // a and b differ only in --out, so equal ids show that the output folder is not part of
        // what the run id covers.
        assertEquals(runId(a), runId(b));

        // within the MAS line no platform task comes, and the run id follows the inputs
        Path c = dir.resolve("c");
        assertEquals(0, run(new ByteArrayOutputStream(), "fixes", "--from", "9.1", "--to", "9.2", "--out", c.toString()));
        List<String> later = ids(Json.MAPPER.readTree(c.resolve("readiness.json").toFile()));
        assertTrue(later.contains("ibm-attributes-removed"));
        assertTrue(later.stream().noneMatch(i -> i.startsWith("platform-")));
        assertFalse(runId(a).equals(runId(c)));
    }

    @Test
    void addOnAreasAndMovesJoinTheTasks() throws Exception {
        Path out = dir.resolve("addons");
        // --add-ons takes a comma list in which an entry is an area name alone or name:from-to, as
        // in oilandgas:8.1.17-9.2.45; that entry's tasks carry ids prefixed with addon-oilandgas-.
        assertEquals(0, run(new ByteArrayOutputStream(), "fixes", "--from", "9.1", "--to", "9.2",
                "--add-ons", "Scheduler,oilandgas:8.1.17-9.2.45", "--out", out.toString()));
        JsonNode r = Json.MAPPER.readTree(out.resolve("readiness.json").toFile());
        List<String> ids = ids(r);
        assertTrue(ids.contains("ibm-gains"), "the scheduler area's new application");
        assertTrue(ids.contains("addon-oilandgas-attributes-removed"));
        assertTrue(ids.contains("addon-oilandgas-named-rows"));
    }

    @Test
    void refusesMissingBackwardAndUnreadableLevels() {
        // The cases are no --from, a backward move, 9.1 to 9.1.0 (refused though the two differ
        // only by a trailing zero), a level that is not a version, and an unknown add-on.
        String[][] bad = {
                {"fixes", "--to", "9.2"},
                {"fixes", "--from", "9.2", "--to", "9.1"},
                {"fixes", "--from", "9.1", "--to", "9.1.0"},
                {"fixes", "--from", "abc", "--to", "9.2"},
                {"fixes", "--from", "9.1", "--to", "9.2", "--add-ons", "nosuch:1.0-2.0"},
        };
        for (String[] args : bad) {
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // The joined arguments label each assertion, so a failure shows which case broke.
            assertEquals(2, run(err, args), String.join(" ", args));
            assertTrue(err.toString(StandardCharsets.UTF_8).startsWith("mxh: "), String.join(" ", args));
        }
    }
}
