package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Closure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssessUpgradedTest {

    @Test
    void wholeDictionaryAndWhatTheCodeStillNames(@TempDir Path root) throws Exception {
        Path export = VerifyClosureTest.export(root.resolve("export"), "WOCOST\n", """
                WORKORDER,ISMOBILE,ALN,64,0,0,1
                "WORKORDER","ESTDUR","DURATION","8","2","N","Y"
                wocost,total,AMOUNT,10,2,1,0
                """);
        Files.createDirectories(root.resolve("src/com/c"));
        Files.writeString(root.resolve("src/com/c/A.java"), "class A { void f(M m) { m.getMboSet(\"jpRel\"); } }");
        Path jar = root.resolve("c.jar");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("com/c/B.class"));
            z.write("\u0001\u0000\u000fpsdi/x/GoneType\u0001\u0000\u0005WOJP1".getBytes(StandardCharsets.ISO_8859_1));
        }

        Assess.Upgraded u = Assess.upgraded(export, List.of(root.resolve("src")), List.of(jar), "7.6.1.3", "9.2", root);
        assertTrue(u.dictionaryWhole());
        assertEquals(22, u.addedAtTarget());
        assertEquals(1, u.addedPresent());
        assertTrue(u.declaresObject("wocost"));
        assertEquals("DURATION(8,2)", u.attribute("WORKORDER", "estdur").toString());
        assertEquals("AMOUNT(10,2), required, non-persistent", u.attribute("WOCOST", "TOTAL").toString());
        assertNull(u.attribute("WORKORDER", "WOJP1"));
        assertFalse(u.relationshipsSupplied());
        assertFalse(u.screensSupplied());
        assertEquals(Set.of("src/com/c/A.java", "com/c/B.class"), u.coveredFiles());
        assertEquals(4, u.read().size());

        assertTrue(u.namesType("psdi.x.GoneType"));
        assertFalse(u.namesType("psdi.x.Gone"));
        assertTrue(u.namesAttribute("WORKORDER", "wojp1"));
        assertTrue(u.namesRelationship("JPREL"));
        assertFalse(u.namesObject("WOCOST"));
        assertFalse(u.birtEvidenceSupplied());
    }

    @Test
    void scopedDictionaryAndUncoveredSitesAreNotEvidence(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("export"));
        Files.writeString(root.resolve("export/MAXOBJECT.csv"), "OBJECTNAME,DESCRIPTION\nWORKORDER,\"Work, \"\"orders\"\"\nall of them\"\n");
        Files.writeString(root.resolve("export/MAXATTRIBUTE.csv"), "OBJECTNAME,ATTRIBUTENAME,MAXTYPE,LENGTH,SCALE,REQUIRED,PERSISTENT\n"
                + "WORKORDER,ISMOBILE,ALN,64,0,0,1\n");
        Files.writeString(root.resolve("export/MAXRELATIONSHIP.csv"), "NAME,PARENT,CHILD\n");
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve("src/A.java"), "class A {}");
        Files.createDirectories(root.resolve("report"));
        Files.writeString(root.resolve("report/assessment.json"), """
            {"from":"7.6.1.3","to":"9.2","findings":[
             {"kind":"attribute-removed","object":"WORKORDER","attribute":"WOJP1","message":"m","sites":["src/A.java:1"]},
             {"kind":"relationship-removed","object":"WORKORDER","attribute":"JPREL","message":"m","sites":["src/A.java:2","other/B.java:3"]}]}
            """);

        Assess.Upgraded u = Assess.upgraded(root.resolve("export"), List.of(root.resolve("src")), List.of(),
                "7.6.1.3", "9.2", root);
        assertFalse(u.dictionaryWhole());
        assertEquals("1 objects, 1 attributes, 0 relationships; 1 of the 9 objects the 9.2 pack ships", u.dictionaryScale());

        Closure c = Closure.of(root.resolve("report"), u, "run", null);
        assertEquals(0, c.closed().size());
        assertEquals(List.of(
                "the export is a scoped extract (" + u.dictionaryScale() + "), so WORKORDER.WOJP1 being absent from it"
                        + " is not evidence that it is absent from the system",
                "nothing in the code supplied reads or writes WORKORDER.WOJP1"), c.notChecked().get(0).observed());
        assertEquals(List.of(
                "the upgraded dictionary does not carry relationship JPREL on WORKORDER",
                "not reassessed: other/B.java carried this finding and was not part of this run's scan"),
                c.notChecked().get(1).observed());
    }
}
