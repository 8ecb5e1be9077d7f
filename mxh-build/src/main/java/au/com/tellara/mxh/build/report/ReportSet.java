package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;

/** The report pages of one assessment. */
public final class ReportSet {

    private final JsonNode assessment;
    private final JsonNode readiness;
    private final Path sourceRoot;

    public ReportSet(JsonNode assessment, JsonNode readiness, Path sourceRoot) {
        this.assessment = assessment;
        this.readiness = readiness;
        this.sourceRoot = sourceRoot;
    }

    public List<Path> writeAll(Path dir, boolean pdf) {
        throw new UnsupportedOperationException("issue 8: ReportSet.writeAll");
    }
}
