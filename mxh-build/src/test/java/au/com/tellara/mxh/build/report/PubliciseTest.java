/*
 * Publicise turns an assessment into a shareable form. It keeps what was delivered, such as the
 * run id, counts, messages and sites, and rewrites or drops how it was established: update-script
 * names and image references become generic wording, and the derivation is removed. leaks lists
 * the JSON paths that still name the method, while its String overload says whether a text does.
 * The second test shows that messages are reported, not rewritten, whereas markdown is rewritten.
 */
package au.com.tellara.mxh.build.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class PubliciseTest {

    private static final String ASSESSMENT = """
            {"runId": "abc123", "counts": {"BLOCKING": 1},
             "findings": [{"kind": "attribute-removed", "grade": "BLOCKING", "owner": "Developer",
               "message": "WORKORDER.WOJP1 is gone at 9.2.",
               "evidence": "V8000_02.dbc drops WOJP1; checked in cp.icr.io/cp/manage/core:9.2",
               "derivation": {"rule": "dictionary diff"},
               "sites": ["src/Hook.java:12"]}]}""";

    @Test
    void applyKeepsWhatWasDeliveredAndDropsHowItWasKnown() throws Exception {
        JsonNode before = Json.MAPPER.readTree(ASSESSMENT);
        // The input is read again below and still reports both leaks, so apply leaves it
        // unchanged.
        ObjectNode pub = Publicise.apply(before);
        JsonNode f = pub.path("findings").get(0);
        assertEquals("abc123", pub.path("runId").asText());
        assertEquals(1, pub.path("counts").path("BLOCKING").asInt());
        assertEquals(before.path("findings").get(0).path("message"), f.path("message"));
        assertEquals("src/Hook.java:12", f.path("sites").get(0).asText());
        assertFalse(f.has("derivation"));
        // Both the .dbc script name and the image reference are replaced, and the rest of the
        // sentence is kept.
        assertEquals("an IBM update script drops WOJP1; checked in an IBM image", f.path("evidence").asText());
        assertEquals(List.of(), Publicise.leaks(pub));
        // In the raw input both the evidence and the derivation are reported, each by its JSON
        // path.
        assertTrue(Publicise.leaks(before).containsAll(List.of("findings[0].evidence", "findings[0].derivation")));
    }

    @Test
    void aMessageNamingTheMethodIsKeptAndReported() throws Exception {
        ObjectNode pub = Publicise.apply(Json.MAPPER.readTree(
                "{\"findings\": [{\"message\": \"V7612_04 rewrites your rows\"}]}"));
        // The message keeps the script name verbatim, and leaks flags it.
        assertEquals("V7612_04 rewrites your rows", pub.path("findings").get(0).path("message").asText());
        assertEquals(List.of("findings[0].message"), Publicise.leaks(pub));
        // In markdown the script name and a sha256 digest of 64 hex characters are both rewritten.
        String md = Publicise.applyToMarkdown("- V7612_04 (from sha256:" + "a".repeat(64) + ")");
        assertEquals("- an IBM update script (from an IBM image)", md);
        assertFalse(Publicise.leaks(md));
        assertTrue(Publicise.leaks("see V9200_02.dbc"));
    }
}
