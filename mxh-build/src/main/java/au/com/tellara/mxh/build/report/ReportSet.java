package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The report page of one assessment: report.html through the Explorer, and with pdf its PDF beside it. */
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

    /** Writes report.html into dir and, with pdf, prints it beside it; returns the files written. */
    public List<Path> writeAll(Path dir, boolean pdf) {
        List<Path> written = new ArrayList<>();
        try {
            Files.createDirectories(dir);
            Path html = Files.writeString(dir.resolve("report.html"), Explorer.html(assessment, readiness, sourceRoot));
            written.add(html);
            if (pdf) written.addAll(Pdf.render(List.of(html)));
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("write the report set to " + dir + ": " + e.getMessage(), e);
        }
        return written;
    }
}
