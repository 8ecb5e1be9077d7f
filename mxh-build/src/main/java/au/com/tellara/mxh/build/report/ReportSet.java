package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The report pages of one assessment: report.html through the Explorer, and assessment.md. */
public final class ReportSet {

    private final JsonNode assessment;
    private final JsonNode readiness;
    private final Path sourceRoot;

    /** {@code readiness} and {@code sourceRoot} may be null: no readiness view, no excerpts. */
    public ReportSet(JsonNode assessment, JsonNode readiness, Path sourceRoot) {
        this.assessment = assessment;
        this.readiness = readiness;
        this.sourceRoot = sourceRoot;
    }

    /** Writes the pages into dir and, with pdf, prints each page beside it; returns the files written. */
    public List<Path> writeAll(Path dir, boolean pdf) {
        List<Path> written = new ArrayList<>();
        try {
            Files.createDirectories(dir);
            Path html = Files.writeString(dir.resolve("report.html"), Explorer.html(assessment, readiness, sourceRoot));
            written.add(html);
            written.add(Files.writeString(dir.resolve("assessment.md"), markdown()));
            if (pdf) written.addAll(Pdf.render(List.of(html)));
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("write the report set to " + dir + ": " + e.getMessage(), e);
        }
        return written;
    }

    /** The findings as delivered, by grade, each with its owner, action and closure test. */
    String markdown() {
        JsonNode a = assessment;
        String customer = a.path("customer").asText("");
        StringBuilder b = new StringBuilder("# ").append(customer.isBlank() ? "Your system" : customer)
                .append(" upgrade ").append(a.path("from").asText()).append(" → ").append(a.path("to").asText())
                .append("\n\nRun ").append(a.path("runId").asText("")).append(", assessed ")
                .append(a.path("assessedAt").asText("")).append(".\n");
        Map<String, List<JsonNode>> byGrade = new TreeMap<>();
        a.path("findings").forEach(f -> byGrade.computeIfAbsent(f.path("grade").asText(), k -> new ArrayList<>()).add(f));
        b.append("\n").append(a.path("findings").size()).append(" finding(s)");
        byGrade.forEach((g, list) -> b.append(", ").append(list.size()).append(" ").append(g));
        b.append(".\n");
        byGrade.forEach((g, list) -> {
            b.append("\n## ").append(g).append("\n");
            for (JsonNode f : list) {
                b.append("\n- **").append(f.path("kind").asText()).append("** ").append(f.path("object").asText())
                        .append(f.path("attribute").asText("").isBlank() ? "" : "." + f.path("attribute").asText())
                        .append(": ").append(f.path("message").asText()).append("\n");
                if (!f.path("owner").asText("").isBlank()) b.append("  - owner: ").append(f.path("owner").asText()).append("\n");
                if (!f.path("requiredAction").asText("").isBlank())
                    b.append("  - action: ").append(f.path("requiredAction").asText()).append("\n");
                if (!f.path("closureTest").asText("").isBlank())
                    b.append("  - closed when: ").append(f.path("closureTest").asText()).append("\n");
                for (JsonNode s : f.path("sites")) b.append("  - at `").append(s.asText()).append("`\n");
            }
        });
        return b.toString();
    }
}
