/*
 * Turns a pair of Maximo levels, plus optional add-on moves and areas, into an ordered list of
 * upgrade actions and writes them as a readiness report. run validates the options, gathers tasks
 * from each readiness source in a fixed order, and wraps them in a minimal fixes-mode assessment
 * with an empty package view. It then writes JSON, markdown and HTML into the output directory and
 * prints a summary. runId hashes the same inputs and tasks, so two runs over identical data share
 * an id.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.readiness.Action;
import au.com.tellara.mxh.build.readiness.AddonVersions;
import au.com.tellara.mxh.build.readiness.IbmFixes;
import au.com.tellara.mxh.build.readiness.PackageView;
import au.com.tellara.mxh.build.readiness.ReadinessReport;
import au.com.tellara.mxh.build.readiness.ReleaseChecks;
import au.com.tellara.mxh.build.readiness.UpdateScripts;
import au.com.tellara.mxh.build.report.Explorer;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code mxh fixes}: the upgrade tasks between two Maximo levels, written out as a
 * readiness report ({@code readiness.json}, {@code readiness.md} and
 * {@code report.html}) built from {@link Action}s through a {@link ReadinessReport}.
 */
public final class Fixes {
    private Fixes() {}

    /** Builds the tasks for --from to --to and writes the report to --out. */
    public static int run(Map<String, List<String>> o) {
        // Both options default to "" and are trimmed, so an option that is missing or only
        // whitespace fails the check below.
        String from = Main.one(o, "from", "").trim(), to = Main.one(o, "to", "").trim();
        if (from.isEmpty() || to.isEmpty())
            throw new HarnessException("mxh fixes needs --from and --to, e.g. mxh fixes --from 7.6.1.1 --to 7.6.1.3");
        MaxVersion f, t;
        try {
            f = MaxVersion.parse(from);
            t = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            throw new HarnessException("not a Maximo level: " + from + " or " + to
                    + " (write it like 7.6.1.3, 9.1 or 9.1.12)");
        }
        if (f.compareTo(t) >= 0)
            throw new HarnessException("--to must be later than --from (" + from + " to " + to + ")");

        // A LinkedHashSet keeps the first-seen order and drops repeats, and the Locale.ROOT
        // lowercasing makes "Spatial" and "spatial" one area.
        Set<String> areas = new LinkedHashSet<>();
        List<String[]> addOnMoves = new ArrayList<>();
        // With no --add-ons the split yields a single "", which the blank check skips, so both
        // collections stay empty.
        for (String s : Main.one(o, "add-ons", "").split(",")) {
            if (s.isBlank()) continue;
            // Any entry that parseMove rejects with null is taken as an area name; a parsed move
            // is used below as from its three elements.
            String[] m = AddonVersions.parseMove(s);
            if (m != null) addOnMoves.add(m); else areas.add(s.trim().toLowerCase(java.util.Locale.ROOT));
        }
        if (!areas.isEmpty()) {
            // once any area is named, the core areas are always included too
            JsonNode fp = Assess.resource("mxh/changes/fixpacks.json");
            // If the resource is absent, only the named areas remain; a missing coreAreas key
            // iterates nothing.
            if (fp != null) fp.path("coreAreas").forEach(c -> areas.add(c.asText()));
        }

        Path out = Paths.get(Main.one(o, "out", "mxh-fixes-" + from + "-to-" + to));
        // the update scripts per level between the two, limited to the areas when any were named
        List<UpdateScripts.Level> update = UpdateScripts.levels(Assess::resource, f, t,
                areas.isEmpty() ? null : areas);
        List<Action> tasks = new ArrayList<>();
        // platform checks apply only to a move that crosses 8.0
        if (f.before("8.0") && !t.before("8.0")) tasks.addAll(ReleaseChecks.platformFor(to));
        // The order of these additions is the task order in the report and also feeds runId, so
        // reordering them changes the id.
        tasks.addAll(UpdateScripts.tasks(update, from, to, true));
        for (String[] m : addOnMoves) tasks.addAll(AddonVersions.fixes(Assess::resource, m[0], m[1], m[2]));
        tasks.addAll(ReleaseChecks.behavioursFor(Assess::resource, f, t, to));
        tasks.addAll(ReleaseChecks.javaApiFor(Assess::resource, f, t, to));
        tasks.addAll(IbmFixes.tasks(Assess::resource, from, to, true));

        // a minimal assessment for the report to be built against: no customer, no findings
        ObjectNode assessment = Json.MAPPER.createObjectNode();
        assessment.put("mode", "fixes").put("from", from).put("to", to).put("customer", "");
        assessment.put("assessedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // This has to follow the task gathering, because the id covers every task.
        assessment.put("runId", runId(from, to, tasks));
        assessment.putObject("engine").put("version", Assess.engineVersion());
        assessment.putArray("findings");
        ReadinessReport r = new ReadinessReport(tasks, assessment, PackageView.read(null, List.of(), null, null, null));

        // items count each task's evidence, at least one per task; mustFix counts the must-fix tasks
        int items = 0, mustFix = 0;
        for (Action a : tasks) {
            items += Math.max(1, a.evidence().size());
            if (a.bucket() == Action.Bucket.MUST_FIX) mustFix++;
        }
        try {
            Files.createDirectories(out);
            JsonNode readiness = r.json();
            Files.writeString(out.resolve("readiness.json"),
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(readiness) + "\n");
            Files.writeString(out.resolve("readiness.md"), r.markdown());
            Files.writeString(out.resolve("report.html"), Explorer.html(assessment, readiness, null));
        } catch (HarnessException e) { throw e; } catch (Exception e) {
            throw new HarnessException("write the fixes report: " + e.getMessage(), e);
        }
        // Sums each level's script count across all levels between the two.
        int scripts = update.stream().mapToInt(UpdateScripts.Level::scripts).sum();
        System.out.printf("fixes %s -> %s: %d tasks, %d to act on first, %d IBM items checked"
                + " (%d update scripts over %d levels)%n",
                from, to, tasks.size(), mustFix, items, scripts, update.size());
        System.out.printf("  report: %s%n", out.resolve("report.html"));
        System.out.printf("  upgrade tasks: %d, %d to fix before cutover, %d IBM changes checked"
                + " (open report.html)%n", tasks.size(), mustFix, items);
        // Failures throw rather than return non-zero, so a normal return is always 0.
        return 0;
    }

    /** Derived from the inputs, never of the time. */
    private static String runId(String from, String to, List<Action> tasks) {
        // The fields are joined with "|", ":" and ";" so adjacent values cannot run together.
        // Hashing only the inputs and each task's id and evidence count keeps the id stable across
        // reruns. It returns "" if the digest cannot be computed.
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            md.update((from + "|" + to + "|" + Assess.engineVersion()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            for (Action a : tasks) md.update((a.id() + ":" + a.evidence().size() + ";")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (Exception e) { return ""; }
    }

}
