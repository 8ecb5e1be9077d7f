package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

/** The readiness report: the upgrade tasks as the readiness view and as a build sheet. */
public final class ReadinessReport {

    private final List<Action> tasks;
    private final JsonNode assessment;
    private final PackageView view;

    public ReadinessReport(List<Action> tasks, JsonNode assessment, PackageView view) {
        this.tasks = List.copyOf(tasks);
        this.assessment = assessment;
        this.view = view;
    }

    public JsonNode json() {
        throw new UnsupportedOperationException("issue 4: ReadinessReport.json");
    }

    public String markdown() {
        throw new UnsupportedOperationException("issue 4: ReadinessReport.markdown");
    }

    public static List<Path> write(Path dir, JsonNode assessment, PackageView view, List<String> releases, String to,
                                   Function<String, JsonNode> resource) {
        throw new UnsupportedOperationException("issue 7: ReadinessReport.write");
    }
}
