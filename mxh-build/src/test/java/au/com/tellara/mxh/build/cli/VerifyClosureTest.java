/*
 * Exercises verify-closure, which rereads a baseline assessment against evidence from the upgraded
 * system and sorts each baseline finding into closed, notClosed or notChecked. The export helper
 * writes a minimal MAXOBJECT and MAXATTRIBUTE dictionary that always declares the 9.2 pack's
 * objects, plus the caller's extra objects and attribute rows. run puts the command name in front
 * and parses the arguments with Main.options, as the command line would. The single test traces a
 * successful closure and the closure.json, closure.md and lock file it writes, then three
 * refusals: a pre-upgrade export, a missing --customer, and no upgraded-system evidence at all.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VerifyClosureTest {

    /**
     * Every row ends in a newline so that extra object rows can follow directly.
     */
    static final String PACK_OBJECTS = "ASSET\nINVENTORY\nITEM\nLOCATIONS\nMAXUSER\nPERSON\nPO\nSR\nWORKORDER\n";

    /** An export declaring the 9.2 pack's objects plus extra, and these MAXATTRIBUTE rows. */
    static Path export(Path dir, String extraObjects, String attributeRows) throws Exception {
        Files.createDirectories(dir);
        // extraObjects is appended as is, so each extra row must end in its own newline.
        Files.writeString(dir.resolve("MAXOBJECT.csv"), "OBJECTNAME,DESCRIPTION\n" + PACK_OBJECTS + extraObjects);
        Files.writeString(dir.resolve("MAXATTRIBUTE.csv"),
                "OBJECTNAME,ATTRIBUTENAME,MAXTYPE,LENGTH,SCALE,REQUIRED,PERSISTENT\n" + attributeRows);
        return dir;
    }

    static int run(Path root, String... args) {
        List<String> a = new ArrayList<>(List.of("verify-closure"));
        a.addAll(List.of(args));
        // The command name stays first because Main.options takes the arguments as the command
        // line gives them.
        return VerifyClosure.run(Main.options(a.toArray(String[]::new)), root);
    }

    @Test
    void sortsTheBaselineFromWhatTheUpgradedSystemSupplies(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("report"));
        // Five findings, one per outcome under test: a removed attribute, a removed class, a
        // removed relationship, a BIRT attribute and a REVIEW length change.
        Files.writeString(root.resolve("report/assessment.json"), """
            {"customer":"Harbour Water","from":"7.6.1.3","to":"9.2","runId":"base1","findings":[
             {"grade":"BLOCKING","kind":"attribute-removed","object":"WORKORDER","attribute":"WOJP1","message":"m1","sites":["src/A.java:4"]},
             {"grade":"BLOCKING","kind":"class-removed","object":"psdi.x.Gone","message":"m2","confidence":"PACK_DIFFERENCE","sites":["src/A.java:2"]},
             {"grade":"BLOCKING","kind":"relationship-removed","object":"WORKORDER","attribute":"JPREL","message":"m3","sites":["scripts/S.py:9"]},
             {"grade":"BLOCKING","kind":"birt-attribute-missing","object":"WORKORDER","attribute":"WOJP2","message":"m4","sites":["reports/wo.rptdesign#ds"]},
             {"grade":"REVIEW","kind":"length-changed","object":"WORKORDER","attribute":"LOCATION","message":"m5","closureTest":"t5"}]}
            """);
        Files.createDirectories(root.resolve("src"));
        // A.java still imports and uses psdi.x.Gone, so the class-removed finding sited there
        // stays open.
        Files.writeString(root.resolve("src/A.java"), "import psdi.x.Gone;\nclass A { Gone g; }\n");
        // The only attribute row is WORKORDER.ISMOBILE; WOJP1 is absent, which closes
        // attribute-removed, and the old export below, which lacks this row, is refused as
        // pre-upgrade.
        export(root.resolve("export"), "", "WORKORDER,ISMOBILE,ALN,64,0,0,1\n");
        // JPREL is not declared here, yet relationship-removed ends in notChecked, because its
        // only site, scripts/S.py, is not among the code supplied.
        Files.writeString(root.resolve("export/MAXRELATIONSHIP.csv"), "NAME,PARENT,CHILD\nASSET,WORKORDER,ASSET\n");
        Files.createDirectories(root.resolve("birt"));
        // The evidence shows wo.rptdesign running on 9.2 and producing output, which closes
        // birt-attribute-missing, sited in reports/wo.rptdesign.
        Files.writeString(root.resolve("birt/wo.json"), """
            {"model":"birt-execution@1","report":"wo.rptdesign","target":{"release":"9.2","maxupg":"V1"},
             "staticAssessment":{"status":"pass","dependencies":[],"findings":[]},
             "targetExecution":{"status":"pass","executedAt":"t","parameters":{},"reason":"output produced"},
             "observedResult":{"outputProduced":true}}
            """);
        Path out = root.resolve("out");

        assertEquals(0, run(root, "--baseline", "report", "--export", "export", "--code", "src",
                "--birt-evidence", "birt", "--customer", "Harbour Water", "--out", out.toString()));

        JsonNode c = Json.MAPPER.readTree(Files.readString(out.resolve("closure.json")));
        assertEquals("base1", c.path("baselineRunId").asText());
        // "findings" is only the baseline count, while closed, notClosed and notChecked hold the
        // findings themselves in baseline order.
        assertEquals(5, c.path("findings").asInt());
        assertEquals("attribute-removed birt-attribute-missing", kinds(c.path("closed")));
        assertEquals("class-removed", kinds(c.path("notClosed")));
        assertEquals("relationship-removed length-changed", kinds(c.path("notChecked")));
        assertEquals("the upgraded dictionary does not declare WORKORDER.WOJP1",
                c.path("closed").get(0).path("observed").get(0).asText());
        // observed lists the reasons; for the relationship finding the second names the site that
        // was not reassessed.
        assertTrue(c.path("notChecked").get(0).path("observed").get(1).asText()
                .startsWith("not reassessed: scripts/S.py"));
        assertTrue(Files.readString(out.resolve("closure.md")).contains("| Not closed | 1 |"));
        JsonNode lock = Json.MAPPER.readTree(Files.readString(out.resolve("mxh.lock.json")));
        // The lock carries the same runId, the code inputs by relative path, and both written
        // outputs.
        assertEquals(c.path("runId").asText(), lock.path("runId").asText());
        assertTrue(lock.path("inputs").path("files").has("src/A.java"));
        assertTrue(lock.path("outputs").has("closure.json") && lock.path("outputs").has("closure.md"));

        // the system before the upgrade: none of the attributes 9.2 adds, and nothing written
        export(root.resolve("old"), "", "WORKORDER,WOJP1,ALN,10,0,0,1\n");
        Path refused = root.resolve("refused");
        HarnessException e = assertThrows(HarnessException.class, () -> run(root, "--baseline", "report",
                "--export", "old", "--customer", "Harbour Water", "--out", refused.toString()));
        assertTrue(e.getMessage().contains("before the upgrade"), e.getMessage());
        // The refusal comes before anything is written, so the output folder is never created.
        assertFalse(Files.exists(refused));

        // a baseline naming its customer, run without --customer
        assertThrows(HarnessException.class, () -> run(root, "--baseline", "report", "--code", "src",
                "--out", refused.toString()));

        // nothing from the upgraded system: exit 2 through the command line
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Through Main.run the HarnessException becomes exit 2, with "mxh: " and its message on
        // the error stream.
        assertEquals(2, Main.run(new String[] {"verify-closure", "--baseline", root.resolve("report").toString()},
                new PrintStream(new ByteArrayOutputStream()), new PrintStream(err)));
        assertTrue(err.toString().startsWith("mxh: supply at least one of --export"));
    }

    private static String kinds(JsonNode items) {
        List<String> k = new ArrayList<>();
        items.forEach(i -> k.add(i.path("kind").asText()));
        return String.join(" ", k);
    }
}
