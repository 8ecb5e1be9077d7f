/*
 * Builds the upgrade readiness report for one package and writes it two ways. The static write
 * method gathers the package's own actions, then adds the release actions those do not already
 * cover, and wraps the result in a report. json() gives the readiness view, and markdown() gives
 * the build sheet. Both group the tasks by phase through phases(), and both take mode, levels and
 * customer from the assessment and the read list from the package view.
 */
package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** The readiness report: the upgrade tasks as the readiness view and as a build sheet. */
public final class ReadinessReport {

    /**
     * Held as an unmodifiable copy in the order given; that order is the order of the actions in
     * the JSON and of the tasks within each bucket and phase.
     */
    private final List<Action> tasks;
    private final JsonNode assessment;
    private final PackageView view;

    /**
     * The view may be null: json() then writes an empty read array and markdown() leaves out the
     * Read line.
     */
    public ReadinessReport(List<Action> tasks, JsonNode assessment, PackageView view) {
        this.tasks = List.copyOf(tasks);
        this.assessment = assessment;
        this.view = view;
    }

    /**
     * The readiness view the Explorer reads: the mode and the two levels, the actions in task order,
     * the standard steps (the tasks' phases in order of first appearance, with the tasks in each)
     * and what the package view read.
     */
    public JsonNode json() {
        ObjectNode out = Json.MAPPER.createObjectNode();
        // A missing field is written as "", so the mode, from and to keys are present in every
        // view.
        out.put("mode", assessment.path("mode").asText(""));
        out.put("from", assessment.path("from").asText(""));
        out.put("to", assessment.path("to").asText(""));
        ArrayNode actions = out.putArray("actions");
        for (Action a : tasks) {
            ObjectNode n = actions.addObject();
            n.put("id", a.id()).put("bucket", a.bucket().name()).put("title", a.title()).put("found", a.found())
                    .put("why", a.why()).put("do", a.todo()).put("doneWhen", a.doneWhen()).put("owner", a.owner())
                    .put("when", a.when());
            ArrayNode ev = n.putArray("evidence");
            a.evidence().forEach(ev::add);
            ArrayNode src = n.putArray("sources");
            a.sources().forEach(s -> src.addObject().put("label", s.label()).put("url", s.url()));
        }
        ArrayNode steps = out.putArray("standardSteps");
        // The phases are computed again on each call, so the JSON view and the markdown sheet list
        // the same phases in the same order.
        phases().forEach((when, list) -> {
            ObjectNode step = steps.addObject();
            step.put("when", when);
            ArrayNode t = step.putArray("tasks");
            list.forEach(a -> t.addObject().put("id", a.id()).put("title", a.title()));
        });
        ArrayNode read = out.putArray("read");
        if (view != null) view.read().forEach(read::add);
        return out;
    }

    /** readiness.md: the tasks as a build sheet, grouped by bucket in {@link Action.Bucket} order. */
    public String markdown() {
        StringBuilder md = new StringBuilder();
        String customer = assessment.path("customer").asText("");
        md.append("# Upgrade readiness: ").append(customer.isBlank() ? "" : customer + ", ")
                .append(assessment.path("from").asText("")).append(" to ").append(assessment.path("to").asText(""))
                .append("\n\n").append(Checks.plural(tasks.size(), "task", "tasks")).append(", must-fix first.\n");
        if (view != null && !view.read().isEmpty()) {
            md.append("\nRead: ").append(String.join(", ", view.read())).append(".\n");
        }
        // Walking the bucket constants rather than the tasks gives the sections in declaration
        // order and skips buckets with no tasks; each task falls under exactly one heading.
        for (Action.Bucket b : Action.Bucket.values()) {
            List<Action> in = tasks.stream().filter(a -> a.bucket() == b).toList();
            if (in.isEmpty()) continue;
            md.append("\n## ").append(label(b)).append(" (").append(in.size()).append(")\n");
            for (Action a : in) {
                md.append("\n### ").append(a.title()).append("\n\n");
                md.append("`").append(a.id()).append("` · ").append(a.owner()).append(" · ").append(a.when()).append("\n\n");
                md.append("- **Found:** ").append(a.found()).append("\n");
                md.append("- **Why:** ").append(a.why()).append("\n");
                md.append("- **Do:** ").append(a.todo()).append("\n");
                md.append("- **Done when:** ").append(a.doneWhen()).append("\n");
                if (!a.evidence().isEmpty()) {
                    md.append("\nEvidence:\n\n");
                    a.evidence().forEach(e -> md.append("- ").append(e).append("\n"));
                }
                if (!a.sources().isEmpty()) {
                    md.append("\nSources:\n\n");
                    a.sources().forEach(s -> md.append("- [").append(s.label()).append("](").append(s.url()).append(")\n"));
                }
            }
        }
        md.append("\n## Steps\n");
        phases().forEach((when, list) -> {
            md.append("\n### ").append(when).append("\n\n");
            list.forEach(a -> md.append("- ").append(a.title()).append(" (`").append(a.id()).append("`)\n"));
        });
        return md.toString();
    }

    /** The tasks by phase, phases in order of first appearance. */
    private Map<String, List<Action>> phases() {
        Map<String, List<Action>> by = new LinkedHashMap<>();
        // A phase's position is fixed by its first task. For example, tasks whose phases are
        // Before, During and Before give Before with the first and third tasks, then During with
        // the second.
        for (Action a : tasks) by.computeIfAbsent(a.when(), k -> new ArrayList<>()).add(a);
        return by;
    }

    /** How a bucket is headed in the build sheet. */
    private static String label(Action.Bucket b) {
        // The switch has no default, so a bucket constant added without a label here stops the
        // code from compiling.
        return switch (b) {
            case MUST_FIX -> "Must fix";
            case REWIRE -> "Rewire";
            case RETEST -> "Retest";
            case CHECK -> "Check";
            case CLEAN_UP -> "Clean up";
        };
    }

    /**
     * The readiness report of a package against its target, written into dir as readiness.json and
     * readiness.md: the package's own actions first, then the release's, less those a package action
     * already covers. Returns the files written.
     */
    public static List<Path> write(Path dir, JsonNode assessment, PackageView view, List<String> releases, String to,
                                   Function<String, JsonNode> resource) {
        IbmReference ref = new IbmReference(releases, to, resource);
        // The package's deprecated-call actions come first, then its script-name actions; this
        // order carries through to the report.
        List<Action> tasks = new ArrayList<>(ScriptAndApiChecks.deprecatedCalls(view, resource));
        tasks.addAll(ScriptAndApiChecks.scriptsByName(view, ref));
        List<Action> release = ReleaseChecks.run(ref, assessment.path("from").asText(""),
                ReleaseChecks.touchedBehaviours(assessment));
        // notCovered gets a snapshot of the package actions taken before anything is added, so the
        // release actions are checked only against the package's own.
        tasks.addAll(ReleaseChecks.notCovered(release, List.copyOf(tasks), assessment));
        ReadinessReport r = new ReadinessReport(tasks, assessment, view);
        try {
            // This does nothing when the directory already exists, so a report can be written
            // again into the same directory, replacing both files.
            Files.createDirectories(dir);
            // Both documents are rendered inside this try; the JSON gets a trailing newline, and
            // the markdown is written as built.
            return List.of(
                    Files.writeString(dir.resolve("readiness.json"),
                            Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(r.json()) + "\n"),
                    Files.writeString(dir.resolve("readiness.md"), r.markdown()));
        } catch (Exception e) {
            // A failure from rendering, from creating the directory or from either write is
            // reported against the target directory.
            throw new HarnessException("write the readiness report to " + dir + ": " + e.getMessage(), e);
        }
    }
}
