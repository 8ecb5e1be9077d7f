/*
 * Tests the helpers a rerun uses to read a baseline and match its findings with later evidence.
 * readAssessment needs an assessment.json that parses; baselineRunId gives null with no files,
 * takes runId from mxh.lock.json once present, and otherwise from the assessment. keyOf joins
 * kind, object and attribute with "|", leaving the attribute empty when absent and ignoring fields
 * such as grade. siteFile strips a line number and fragment and turns backslashes into slashes.
 * requireSameEstate fails when two different customer names are given.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RerunTest {

    @Test
    void baselineIsReadAndItsRunIdPreferTheLock(@TempDir Path dir) throws Exception {
        // A missing file throws from readAssessment, but baselineRunId just returns null.
        assertThrows(HarnessException.class, () -> Rerun.readAssessment(dir));
        assertNull(Rerun.baselineRunId(dir));
        Files.writeString(dir.resolve("assessment.json"), "{ not json");
        assertThrows(HarnessException.class, () -> Rerun.readAssessment(dir));

        Files.writeString(dir.resolve("assessment.json"), "{\"runId\":\"from-assessment\"}");
        assertEquals("from-assessment", Rerun.readAssessment(dir).path("runId").asText());
        assertEquals("from-assessment", Rerun.baselineRunId(dir));
        Files.writeString(dir.resolve("mxh.lock.json"), "{\"runId\":\"from-lock\"}");
        // Once a lock exists its runId wins over the assessment's.
        assertEquals("from-lock", Rerun.baselineRunId(dir));
    }

    @Test
    void keysSitesAndEstates() throws Exception {
        assertEquals("attribute-removed|WORKORDER|WOJP1", Rerun.keyOf(Json.MAPPER.readTree(
                "{\"kind\":\"attribute-removed\",\"object\":\"WORKORDER\",\"attribute\":\"WOJP1\",\"grade\":\"BLOCKING\"}")));
        // The trailing "|" keeps every key in three parts even without an attribute.
        assertEquals("object-missing|WOCOST|", Rerun.keyOf(Json.MAPPER.readTree(
                "{\"kind\":\"object-missing\",\"object\":\"WOCOST\"}")));

        // Both the ":12" line and the "#getString" fragment are removed.
        assertEquals("src/com/x/A.java", Rerun.siteFile("src/com/x/A.java:12#getString"));
        assertEquals("src/com/x/A.java", Rerun.siteFile("src\\com\\x\\A.java:7"));
        assertEquals("reports/wo.rptdesign", Rerun.siteFile("reports/wo.rptdesign#dataSet:main"));
        // The colon after the drive letter survives while backslashes become slashes.
        assertEquals("C:/code/A.java", Rerun.siteFile("C:\\code\\A.java"));
        // A path with no line or fragment comes back whole, dots in the name included.
        assertEquals("scripts/WORKORDER.SAVE.py", Rerun.siteFile("scripts/WORKORDER.SAVE.py"));

        assertThrows(HarnessException.class, () -> Rerun.requireSameEstate("Harbour Water", "Other Co"));
        assertDoesNotThrow(() -> Rerun.requireSameEstate("Harbour Water", "Harbour Water"));
        // An empty baseline customer or a null second name is not compared, so neither throws.
        assertDoesNotThrow(() -> Rerun.requireSameEstate("", "Other Co"));
        assertDoesNotThrow(() -> Rerun.requireSameEstate("Harbour Water", null));
    }
}
