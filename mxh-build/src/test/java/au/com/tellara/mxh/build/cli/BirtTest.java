/*
 * Drives the birt command end to end through Main.run. It writes small report designs, inventory
 * exports and execution records under a temporary folder, runs the command, and reads back the
 * per-design JSON, the summary and the Markdown it writes. Standard output is discarded, while
 * standard error goes to one shared buffer that each run clears first. Exit 0 marks a finished
 * assessment; exit 2 is checked for refused input and for judging a failed execution.
 */
package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BirtTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(String... args) {
        // Without this reset, the startsWith and equals checks on err would also see messages left
        // by earlier runs in the same test.
        err.reset();
        return Main.run(args, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    private Path write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        // Parent folders are created so that nested names such as designs/x or exec/x.json can be
        // written in one call.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p;
    }

    /** A design with one data set body and whatever else goes at the top level. */
    private void design(String name, String dataSet, String extra) throws Exception {
        // Every design has a single JDBC data set named ds; extra is inserted before the data-sets
        // element, which is where the library include goes.
        write("designs/" + name, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\" id=\"1\">\n" + extra
                + "<data-sets><oda-data-set extensionID=\"org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet\""
                + " name=\"ds\" id=\"7\">" + dataSet + "</oda-data-set></data-sets>\n</report>\n");
    }

    private static String query(String sql) {
        // CDATA lets the SQL keep its quotes and operators without XML escaping.
        return "<xml-property name=\"queryText\"><![CDATA[" + sql + "]]></xml-property>";
    }

    private JsonNode json(Path p) throws Exception {
        return Json.MAPPER.readTree(Files.readString(p));
    }

    private static String list(JsonNode array, Function<JsonNode, String> f) {
        // Maps each element in array order and joins the results in List.toString form, such as
        // "[a, b]", so a whole sequence is compared in one assertion.
        return StreamSupport.stream(array.spliterator(), false).map(f).toList().toString();
    }

    @Test
    void designsAgainstTheTargetWithInventoryLibrariesAndExecutions() throws Exception {
        // The four designs cover a query over workorder and asset, a query naming OLDCOLUMN, a
        // query set only from a script, and a query whose site comes from a parameter, together
        // with a library include.
        design("pass.rptdesign", query("select w.wonum, a.assettype from workorder w"
                + " join asset a on a.assetnum = w.assetnum where w.siteid = ?"), "");
        design("bad.rptdesign", query("select wonum, oldcolumn from workorder"), "");
        design("scripted.rptdesign", "<method name=\"beforeOpen\"><![CDATA[this.setQuery(\"select wonum \" +"
                + " \"from workorder\");]]></method>", "");
        design("lib.rptdesign", query("select wonum from workorder where siteid = ?")
                + "<list-property name=\"parameters\"><structure><expression name=\"defaultValue\">params[\"siteid\"]"
                + "</expression></structure></list-property>",
                "<list-property name=\"libraries\"><structure><property name=\"fileName\">common.rptlibrary</property>"
                        + "<property name=\"namespace\">common</property></structure></list-property>\n");
        // REPORT is a bare array and REPORTLOOKUP wraps its rows in a data object; both shapes are
        // read, and the lib design's application and main object later appear in birt.md.
        write("inv/REPORT.json", "[{\"reportname\":\"lib.rptdesign\",\"appname\":\"WOTRACK\",\"basetablename\":\"WORKORDER\"}]");
        write("inv/REPORTLOOKUP.json", "{\"data\":[{\"reportname\":\"lib.rptdesign\",\"parametername\":\"siteid\",\"required\":1}]}");
        // pass has output and a target; bad has only an error and names no target, and it is
        // reused below for --judge.
        write("exec/pass.json", "{\"report\":\"pass.rptdesign\",\"submitted\":true,\"completed\":true,"
                + "\"executedAt\":\"2026-11-02T10:15:00Z\",\"output\":{\"produced\":true,\"rows\":3},"
                + "\"target\":{\"release\":\"9.2\",\"maxupg\":\"V9200-100\"}}");
        Path failed = write("exec/bad.json", "{\"report\":\"bad.rptdesign\",\"submitted\":true,\"completed\":true,"
                + "\"error\":{\"group\":\"system\",\"message\":\"column OLDCOLUMN not found\"}}");
        // The only library here is other.rptlibrary, not the common.rptlibrary that lib.rptdesign
        // includes.
        write("libs/other.rptlibrary", "x");
        Path out = dir.resolve("out");

        assertEquals(0, run("birt", "--design", dir.resolve("designs").toString(), "--inventory", dir.resolve("inv").toString(),
                "--execution", dir.resolve("exec").toString(), "--out", out.toString()));
        JsonNode reports = json(out.resolve("birt-summary.json")).path("reports");
        // Summary entries come in report-name order, each shown as report/static status/execution
        // status.
        assertEquals("[bad.rptdesign/blocking/fail, lib.rptdesign/review/could-not-check, pass.rptdesign/pass/pass,"
                        + " scripted.rptdesign/review/could-not-check]",
                list(reports, r -> r.path("report").asText() + "/" + r.path("static").asText() + "/" + r.path("execution").asText()));
        // The finding names WORKORDER and OLDCOLUMN in upper case, although the SQL wrote them in
        // lower case.
        JsonNode bad = json(out.resolve("bad.rptdesign.json")).path("staticAssessment").path("findings").get(0);
        assertEquals("birt-attribute-missing WORKORDER OLDCOLUMN",
                bad.path("kind").asText() + " " + bad.path("object").asText() + " " + bad.path("attribute").asText());
        String md = Files.readString(out.resolve("birt.md"));
        assertTrue(md.contains("Application WOTRACK, main object WORKORDER."), md);

        // With a library set that lacks the include, the include blocks; without --inventory the
        // parameter the design reads but does not declare is unbound.
        assertEquals(0, run("birt", "--design", dir.resolve("designs/lib.rptdesign").toString(),
                "--libraries", dir.resolve("libs").toString(), "--out", out.toString()));
        // --design also takes a single file, and the out folder is reused, so this file now holds
        // the second run's record.
        JsonNode lib = json(out.resolve("lib.rptdesign.json")).path("staticAssessment");
        assertEquals("blocking", lib.path("status").asText());
        assertEquals("[birt-parameter-unbound, birt-library-unresolved]",
                list(lib.path("findings"), f -> f.path("kind").asText()));

        // --judge on a failed runner output that names no target: the record, exit 2.
        assertEquals(2, run("birt", "--judge", failed.toString(), "--out", dir.resolve("judged").toString()));
        // The judged record is named after the report field of the runner output, bad.rptdesign.
        JsonNode judged = json(dir.resolve("judged/bad.rptdesign.json"));
        assertEquals("fail", judged.path("targetExecution").path("status").asText());
        // asText("absent") returns its default only for a missing or null node, so getting ""
        // shows the release field is written, as an empty string.
        assertEquals("", judged.path("target").path("release").asText("absent"));

        // A script block after a script data set is read alone, so the label's host between them
        // is no script note and the design passes.
        write("mixed/m.rptdesign", "<report><data-sets><script-data-set name=\"s\" id=\"2\"></script-data-set></data-sets>"
                + "<label><text-property name=\"text\">help.example.com</text-property></label><script>var n = 0;</script></report>");
        // The folder holds one design, with a script data set, a label and a script block.
        assertEquals(0, run("birt", "--design", dir.resolve("mixed").toString(), "--out", out.toString()));
        assertEquals("pass", json(out.resolve("m.rptdesign.json")).path("staticAssessment").path("status").asText());

        Files.createDirectories(dir.resolve("none"));
        // A folder with no design is refused with exit 2 and a message that begins with "mxh: no
        // .rptdesign under ".
        assertEquals(2, run("birt", "--design", dir.resolve("none").toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).startsWith("mxh: no .rptdesign under "));
        // The trimmed error output is compared whole, so this refusal prints nothing else.
        assertEquals(2, run("birt", "--design", dir.resolve("designs").toString(), "--to", "7.5"));
        assertEquals("mxh: no shipped dictionary for 7.5", err.toString(StandardCharsets.UTF_8).trim());
    }
}
