/*
 * Runs the integration packaging command against a scratch copy of the repository's claims, docs,
 * examples, licence text and pack resources, and reads the exit codes: 0 when the package is
 * written or matches its inputs, 1 when a check finds it stale. The first test traces the whole
 * cycle, where a fresh write checks clean, and each of three changes turns the check to 1 until
 * the next write: an edited sample markdown, an overwritten output, or an extra file. The second
 * test plants an update-script name in the sample's first message, so packaging must refuse with a
 * HarnessException.
 */
package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.build.report.Publicise;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationTest {

    /** A checkout holding what the package is built from, copied from this repository. */
    private static Path checkout(Path to) throws Exception {
        // The repository root is taken as the parent of the working directory, so the test expects
        // to run from inside the module folder.
        Path repo = Path.of("..").toAbsolutePath().normalize();
        // Entries may be folders or single files; Files.walk on a file yields just that file, so
        // both keep their repository-relative path in the copy.
        for (String f : List.of("claims", "docs", "examples", "LICENSE-PACKS.md",
                "mxh-build/src/main/resources/mxh/schema/assessment.schema.json", "mxh-mbo/src/main/resources/mxh/changes")) {
            try (Stream<Path> w = Files.walk(repo.resolve(f))) {
                for (Path p : w.filter(Files::isRegularFile).toList()) {
                    // Relativizing against the root and resolving under the target keeps the
                    // repository layout; Files.copy without options fails if the destination
                    // exists, so the target must start empty.
                    Path dest = to.resolve(repo.relativize(p).toString());
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                }
            }
        }
        return to;
    }

    @Test
    void writesThePackageThenSaysCurrentOrStale(@TempDir Path dir) throws Exception {
        Path root = checkout(dir.resolve("repo"));
        // These maps stand in for parsed command-line options: an empty list is a bare flag, so
        // adding "check" turns the run from writing into comparing.
        Map<String, List<String>> write = Map.of("out", List.of("integration"));
        Map<String, List<String>> check = Map.of("out", List.of("integration"), "check", List.of());
        assertEquals(0, Integration.run(write, root));
        Path out = root.resolve("integration");
        JsonNode index = Json.MAPPER.readTree(out.resolve("integration.json").toFile());
        assertTrue(index.path("files").has("sample/readiness.json"), index::toString);
        assertTrue(index.path("files").has("sample/report.html"));
        JsonNode releases = Json.MAPPER.readTree(out.resolve("releases.json").toFile()).path("releases");
        // The second release listed is 9.2, and it must carry more attributes than the first.
        assertEquals("9.2", releases.get(1).path("version").asText());
        assertTrue(releases.get(1).path("attributes").asInt() > releases.get(0).path("attributes").asInt());
        assertTrue(Files.readString(out.resolve("sample/readiness.json")).contains("\"scripts-by-name\""));

        // the sample's own markdown ships, publicised, and an edit to it makes the package stale
        Path md = root.resolve("examples/customer-upgrade/report/assessment.md");
        // The shipped markdown must equal the source passed through Publicise.applyToMarkdown, so
        // the comparison is against publicised text, not the raw file.
        assertEquals(Publicise.applyToMarkdown(Files.readString(md)), Files.readString(out.resolve("sample/assessment.md")));
        assertEquals(0, Integration.run(check, root));
        // Appending to the source puts the written copy out of date, so the check returns 1; the
        // write that follows restores a clean package before the next change.
        Files.writeString(md, "\nEdited.\n", StandardOpenOption.APPEND);
        assertEquals(1, Integration.run(check, root));
        assertEquals(0, Integration.run(write, root));
        // Overwriting a written output is caught as stale, just like a changed input.
        Files.writeString(out.resolve("retired-claims.json"), "{}");
        assertEquals(1, Integration.run(check, root));
        assertEquals(0, Integration.run(write, root));
        // A file in the output folder that the package did not write also fails the check.
        Files.writeString(out.resolve("sample/extra.txt"), "x");
        assertEquals(1, Integration.run(check, root));
    }

    @Test
    void refusesASampleWhoseMessageNamesAnUpdateScript(@TempDir Path dir) throws Exception {
        Path root = checkout(dir.resolve("repo"));
        Path sample = root.resolve("examples/customer-upgrade/report/assessment.json");
        // replaceFirst puts an update-script name at the start of the first "message" value, which
        // is findings[0] in the sample, so the error must point at findings[0].message.
        Files.writeString(sample, Files.readString(sample).replaceFirst("\"message\": \"", "\"message\": \"V8000_02 drops it. "));
        HarnessException e = assertThrows(HarnessException.class,
                () -> Integration.run(Map.of("out", List.of("integration")), root));
        assertTrue(e.getMessage().contains("still names the method at findings[0].message"), e.getMessage());
    }
}
