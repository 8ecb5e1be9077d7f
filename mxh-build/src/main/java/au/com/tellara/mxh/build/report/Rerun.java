package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

/** What a second run needs of a baseline assessment. */
public final class Rerun {

    private Rerun() {}

    public static JsonNode readAssessment(Path dir) {
        throw new UnsupportedOperationException("issue 6: Rerun.readAssessment");
    }

    public static String baselineRunId(Path dir) {
        throw new UnsupportedOperationException("issue 6: Rerun.baselineRunId");
    }

    public static String keyOf(JsonNode finding) {
        throw new UnsupportedOperationException("issue 6: Rerun.keyOf");
    }

    public static String siteFile(String site) {
        throw new UnsupportedOperationException("issue 6: Rerun.siteFile");
    }

    public static void requireSameEstate(String baselineCustomer, String customer) {
        throw new UnsupportedOperationException("issue 6: Rerun.requireSameEstate");
    }
}
