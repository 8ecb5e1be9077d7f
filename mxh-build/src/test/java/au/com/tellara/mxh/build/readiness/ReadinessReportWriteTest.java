package au.com.tellara.mxh.build.readiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.build.cli.Assess;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadinessReportWriteTest {

    @Test
    void packageAndReleaseActionsLessWhatIsCovered(@TempDir Path dir) throws Exception {
        Path code = Files.createDirectories(dir.resolve("pkg/scripts"));
        Files.writeString(code.resolve("OSIN.MXWCWO.py"), "irData.setCurrentData('X', 1)");
        // CHECKWO calls Thread.stop, and it is the only script the launch-point file points at.
        Files.writeString(code.resolve("CHECKWO.py"), "from java.lang import Thread\nThread.currentThread().stop()\n");
        Path lp = Files.writeString(dir.resolve("pkg/lp.json"), "[{\"autoscript\": \"CHECKWO\"}]");
        // This form of read takes five arguments; the configuration folder and two other sources
        // are left null.
        PackageView view = PackageView.read(null, List.of(code), null, lp, null);
        JsonNode assessment = Json.MAPPER.readTree("""
                {"from": "7.6.1.3", "to": "9.2", "findings": [{"kind": "behaviour-change",
                 "evidence": "modelled behaviour mas-user-sync; 2 sites", "sites": ["a.py:1"]}]}""");

        // Assess::resource supplies the bundled resources the release actions are read from.
        List<Path> files = ReadinessReport.write(dir.resolve("out"), assessment, view, Assess.shippedVersions(), "9.2",
                Assess::resource);
        assertEquals(List.of("readiness.json", "readiness.md"),
                files.stream().map(p -> p.getFileName().toString()).toList());
        List<String> ids = new ArrayList<>();
        Json.MAPPER.readTree(files.get(0).toFile()).path("actions").forEach(a -> ids.add(a.path("id").asText()));
        // The package-derived actions lead, in this order, before the release-wide ones.
        assertEquals(List.of("deprecated-calls", "scripts-by-name"), ids.subList(0, 2));
        assertTrue(ids.containsAll(List.of("platform-users", "removed-intobjects-release", "behaviour-work")), ids::toString);
        // the behaviour the assessment already shows at a site is not raised again
        assertFalse(ids.contains("behaviour-security"), ids::toString);
        // The integration script's name reaches the markdown.
        assertTrue(Files.readString(files.get(1)).contains("MXWCWO"));
    }
}
