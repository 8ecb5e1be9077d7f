/*
 * Builds the single self-contained HTML page of the assessment Explorer from a parsed report, an
 * optional readiness view and optional source on disk. Every public html overload ends in the
 * five-argument form. It copies chosen report fields into one JSON object and tallies findings per
 * pipeline, using the group that pipeline derives from each finding's kind. It then adds the
 * coverage sieve, readiness actions, per-finding categories and a confidence legend, and can embed
 * excerpts read from the source root. That JSON, the escaped title and the partner line are
 * spliced as text into the classpath template. Excerpt reading shares one file cache and one
 * mutable budget across all findings, so earlier findings in the report get excerpts first.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.model.Confidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Explorer: a single page that presents an assessment report, with its findings, pipelines,
 * coverage sieve, readiness actions and source excerpts.
 *
 * <p>The front-end markup lives in `mxh/report/report.html`, loaded from the classpath. This class
 * builds the run's data as JSON and substitutes it, the page title and the partner line at the
 * template's marks (`/*DATA*\/`, `/*TITLE*\/`, `/*PARTNER*\/`).
 */
public final class Explorer {

    /**
     * One mapper for the class, used here only to create nodes; each call builds its own tree from
     * it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static helpers only; never instantiated.
     */
    private Explorer() {}

    /** The pipeline a finding of {@code kind} belongs to, as the Explorer files it. */
    public static String pipelineOf(String kind) {
        // Public entry to the same mapping the page itself uses, so other callers group findings
        // exactly as the Explorer does.
        return pipeline(kind);
    }

    /** The pipeline a finding belongs to, as the Explorer files it. */
    static String pipeline(String kind) {
        // Tests run top to bottom and the first match wins, so their order matters:
        // screen-role-based must reach the mobile branch before the screen- prefix, and
        // config-class- kinds land in Java before the broader config- test. For example, kind
        // config-class-missing returns the Java group, while config-value falls through to
        // Configuration. kind must be non-null; a finding without a kind arrives here as the empty
        // string and ends in Other.
        if (kind.equals("code-pattern")) {
            return "Code patterns";
        }
        if (kind.startsWith("maf-") || kind.equals("screen-role-based")) {
            return "Mobile & role-based apps";
        }
        if (kind.startsWith("screen-")) {
            return "Screens";
        }
        if (kind.startsWith("launchpoint-") || kind.startsWith("script-")) {
            return "Scripts & launch points";
        }
        if (kind.equals("class-removed") || kind.equals("method-removed")
                || kind.equals("target-class-reference") || kind.equals("class-differs")
                || kind.startsWith("config-class-")) {
            return "Java & IBM API";
        }
        if (kind.startsWith("restriction-") || kind.startsWith("grant-")
                || kind.startsWith("security-")) {
            return "Security";
        }
        if (kind.startsWith("os-") || kind.contains("intobject")
                || kind.startsWith("objectstructure-") || kind.startsWith("integration-")) {
            return "Integration";
        }
        if (kind.startsWith("config-") || kind.startsWith("crontask-")
                || kind.startsWith("property-") || kind.startsWith("domain-")
                || kind.startsWith("report-") || kind.startsWith("birt-")
                || kind.startsWith("escalation-") || kind.startsWith("workflow-")) {
            return "Configuration";
        }
        if (kind.equals("behaviour-change")) {
            return "Documented behaviours";
        }
        if (kind.startsWith("solution-") || kind.equals("product-scope")
                || kind.equals("local-vendor-collision")) {
            return "Add-ons & products";
        }
        if (kind.startsWith("source-")) {
            return "Source level";
        }
        // Reached only after every prefix above has failed, so a kind like script-changed has
        // already gone to Scripts and only the leftover -changed kinds are filed here.
        if (kind.endsWith("-changed") || kind.startsWith("attribute-")
                || kind.startsWith("object-") || kind.startsWith("relationship-")
                || kind.startsWith("local-extension") || kind.equals("target-presence-review")) {
            return "Dictionary";
        }
        return "Other";
    }

    /**
     * Report alone: no readiness view, no excerpts and no partner line.
     */
    public static String html(JsonNode report) {
        return html(report, null, null, null, null);
    }

    /**
     * Adds readiness data and excerpts, still without a partner line.
     */
    public static String html(JsonNode report, JsonNode readiness, Path sourceRoot) {
        return html(report, readiness, sourceRoot, null, null);
    }

    /**
     * Build the explorer. {@code readiness} is the readiness view (standard steps, read, actions),
     * or {@code null} when there is none. {@code sourceRoot} is the customer source, or {@code null}
     * when no source was supplied — then no excerpts are embedded.
     */
    public static String html(JsonNode report, JsonNode readiness, Path sourceRoot,
                              String partnerName, String partnerContact) {
        // Every key set on doc is the data handed to the template at the DATA mark, so a renamed
        // key changes what the page receives.
        ObjectNode doc = MAPPER.createObjectNode();
        // The partner object appears only for a non-blank name; a contact given without a name is
        // dropped.
        if (partnerName != null && !partnerName.isBlank()) {
            ObjectNode partnerNode = doc.putObject("partner");
            partnerNode.put("name", partnerName);
            if (partnerContact != null && !partnerContact.isBlank()) {
                partnerNode.put("contact", partnerContact);
            }
        }
        // from and to use asText() without a default, which still yields an empty string for a
        // missing field; the following fields state that default explicitly.
        doc.put("from", report.path("from").asText());
        doc.put("to", report.path("to").asText());
        doc.put("customer", report.path("customer").asText(""));
        doc.put("mode", report.path("mode").asText(""));
        doc.put("runId", report.path("runId").asText(""));
        doc.put("assessedAt", report.path("assessedAt").asText(""));
        doc.put("disclosure", report.path("disclosure").asText(""));
        doc.put("exported", report.path("estateExported").asText(""));
        doc.put("engine", report.path("engine").path("version").asText(""));
        // The pack version prefers engine.packVersion, falls back to route.to.packVersion, and
        // then to an empty string.
        doc.put("pack", report.path("engine").path("packVersion")
                .asText(report.path("route").path("to").path("packVersion").asText("")));
        doc.set("route", report.path("route"));
        // Coverage goes in without its presentationUnresolved set; the next line keeps only its
        // size, which is 0 when the set is absent.
        doc.set("coverage", stripUnresolved(report.path("coverage")));
        doc.put("presentationUnresolved", report.path("coverage").path("presentationUnresolved").size());
        doc.put("filesScanned", report.path("filesScanned").asInt());
        doc.set("supplied", report.path("supplied"));
        doc.set("notSupplied", report.path("notSupplied"));
        doc.set("notAssessed", report.path("notAssessed"));
        ArrayNode findingRows = doc.putArray("findings");
        // Source excerpts for cited sites — bounded by a shared budget across all findings.
        Map<Path, List<String>> cache = new HashMap<>();
        // A one-element array, so that excerpts can decrement the count this loop also reads; each
        // embedded excerpt spends one unit, which caps the whole page at 6000 excerpts.
        int[] budget = {6000};
        // per-pipeline tallies: findings, blocking, reached, environment
        Map<String, int[]> pipes = new LinkedHashMap<>();
        // These are whole-report totals that feed the sieve below; each pipeline's int[4] holds
        // findings, blocking, reached and environment at indexes 0 to 3.
        int blocking = 0, reached = 0;
        for (JsonNode f : report.path("findings")) {
            String kind = f.path("kind").asText();
            String pipe = pipeline(kind);
            String grade = f.path("grade").asText();
            String reach = f.path("reach").asText();
            // Rows are added in the report's order, so a row's index equals the findingIndex that
            // the readiness rows use further down.
            ObjectNode m = findingRows.addObject();
            m.put("g", grade);
            m.put("k", kind);
            m.put("p", pipe);
            m.put("c", f.path("confidence").asText());
            m.put("r", reach);
            m.put("o", f.path("object").asText());
            m.put("a", f.path("attribute").asText(""));
            m.put("m", f.path("message").asText());
            m.put("e", f.path("evidence").asText());
            m.put("w", f.path("owner").asText());
            m.put("x", f.path("requiredAction").asText());
            m.put("t", f.path("closureTest").asText());
            m.set("s", f.path("sites"));
            m.put("d", f.path("disposition").path("proposed").asText(""));
            m.put("dr", f.path("disposition").path("rationale").asText(""));
            // Inventory-only findings never get excerpts, and once the budget is spent no more
            // files are read. z is set only when at least one site produced an excerpt; zn then
            // records the full site count, which can exceed the at most 3 excerpts in z.
            if (sourceRoot != null && !reach.equals("inventory") && budget[0] > 0) {
                ArrayNode exc = excerpts(f.path("sites"), sourceRoot, cache, budget);
                if (!exc.isEmpty()) {
                    m.set("z", exc);
                    m.put("zn", f.path("sites").size());
                }
            }
            // Pipelines are created in first-seen order, which the sort below then replaces.
            int[] a = pipes.computeIfAbsent(pipe, x -> new int[4]);
            a[0]++;
            // Grades are matched as exact upper-case strings; any other grade counts only toward
            // the pipeline's finding total.
            if (grade.equals("BLOCKING")) {
                a[1]++;
                blocking++;
            }
            if (!reach.equals("inventory")) {
                a[2]++;
                reached++;
            }
            if (grade.equals("ENVIRONMENT")) {
                a[3]++;
            }
        }
        ArrayNode pipelineRows = doc.putArray("pipelines");
        // Sorted by blocking count descending, with ties broken by total findings descending:
        // Security with 2 blocking of 5 comes before Screens with 0 blocking of 40. Fully equal
        // pipelines keep their first-seen order, because sorting an ordered stream is stable.
        pipes.entrySet().stream()
                .sorted((x, y) -> y.getValue()[1] != x.getValue()[1]
                        ? y.getValue()[1] - x.getValue()[1]
                        : y.getValue()[0] - x.getValue()[0])
                .forEach(e -> {
                    ObjectNode m = pipelineRows.addObject();
                    m.put("name", e.getKey());
                    m.put("findings", e.getValue()[0]);
                    m.put("blocking", e.getValue()[1]);
                    m.put("reached", e.getValue()[2]);
                    m.put("environment", e.getValue()[3]);
                });
        JsonNode cov = report.path("coverage");
        // Six stages: three object counts taken from coverage, then the finding total and the
        // reached and blocking counts computed in the loop above.
        ArrayNode sieve = doc.putArray("sieve");
        stage(sieve, "objects", "Objects in your export", cov.path("objectsInventoried").asInt(), "the dictionary you supplied");
        stage(sieve, "objects", "Compared with " + report.path("to").asText(), cov.path("objectsCompared").asInt(), "objects the target also defines, or that it removes");
        stage(sieve, "objects", "Changed at " + report.path("to").asText(), cov.path("objectsChanged").asInt(), "objects with at least one finding");
        stage(sieve, "findings", "Findings", report.path("findings").size(), "every difference, graded");
        stage(sieve, "findings", "Cited or referenced by what you supplied", reached, "findings your supplied surfaces name or work on");
        stage(sieve, "findings", "Blocking", blocking, "won't compile, won't load, or throws on first use");
        // The actions array is always present, and stays empty when there is no readiness view.
        ArrayNode actionRows = doc.putArray("actions");
        if (readiness != null) {
            doc.set("steps", readiness.path("standardSteps"));
            doc.set("read", readiness.path("read"));
        }
        // since and decisions are included only when the report holds them as objects; any other
        // shape is left out rather than copied.
        if (report.path("sinceLastAssessment").isObject()) {
            doc.set("since", report.path("sinceLastAssessment"));
        }
        if (report.path("decisions").isObject()) {
            doc.set("decisions", report.path("decisions"));
        }
        if (readiness != null) {
            for (JsonNode p : readiness.path("actions")) {
                ObjectNode m = actionRows.addObject();
                // Each listed field is copied as text with an empty default, so an action missing
                // a field still carries every key; evidence and sources are copied as JSON trees.
                for (String k : List.of("id", "bucket", "title", "found", "why", "do", "doneWhen", "owner", "when")) {
                    m.put(k, p.path(k).asText(""));
                }
                m.set("evidence", p.path("evidence"));
                m.set("sources", p.path("sources"));
            }
        }
        // The recommendation, family filters and per-finding category all come from what the report
        // wrote; the Explorer presents them and does not re-derive them.
        JsonNode ready = report.path("readiness");
        if (ready.isObject()) {
            doc.put("rec", ready.path("recommendation").asText(""));
            // Per-finding category + workPackage, index-aligned with "findings", taken from the
            // report's rows.
            ArrayNode cats = doc.putArray("cats");
            ArrayNode wpOf = doc.putArray("wpOf");
            // Both arrays are sized to the report's findings. Readiness rows whose findingIndex is
            // missing (read as -1) or out of range are ignored, and a finding no row names stays
            // null, which is added to cats and wpOf as JSON null. When two rows name the same
            // index, the later one wins.
            String[] catByIdx = new String[report.path("findings").size()];
            String[] wpByIdx = new String[catByIdx.length];
            for (JsonNode r : ready.path("rows")) {
                int i = r.path("findingIndex").asInt(-1);
                if (i >= 0 && i < catByIdx.length) {
                    catByIdx[i] = r.path("category").asText(null);
                    wpByIdx[i] = r.path("workPackage").asText(null);
                }
            }
            for (int i = 0; i < catByIdx.length; i++) {
                cats.add(catByIdx[i]);
                wpOf.add(wpByIdx[i]);
            }
            // Families carried verbatim.
            doc.set("families", ready.path("families"));
        }
        // Confidence-class legend — one entry per confidence code present in this assessment's
        // findings, carrying the summary and the permitted wording, derived through Confidence.parse.
        ObjectNode classes = doc.putObject("classes");
        // Each distinct confidence code is resolved once: empty codes and codes already in classes
        // are skipped.
        for (JsonNode f : report.path("findings")) {
            String code = f.path("confidence").asText("");
            if (code.isEmpty() || classes.has(code)) {
                continue;
            }
            // The class entry is created only after parse returns, so a code that parse rejects
            // with a RuntimeException leaves no entry behind.
            try {
                Confidence conf = Confidence.parse(code);
                ObjectNode m = classes.putObject(code);
                m.put("summary", conf.summary());
                m.put("permitted", conf.permittedWording());
            } catch (RuntimeException ignored) {
                // An unknown code has no class to describe; the row still shows its code.
            }
        }
        // Inert data island: the JSON cannot close its own script tag.
        String json = doc.toString().replace("<", "\\u003c");
        // The title falls back to a generic subject when customer is blank. The title and the
        // partner name are HTML-escaped because they land in markup, whereas the JSON needed only
        // its < escape.
        String customer = report.path("customer").asText("");
        String title = (customer.isBlank() ? "Your system" : customer)
                + " upgrade to " + report.path("to").asText();
        // With no partner name this is empty, which blanks the PARTNER mark.
        String partner = (partnerName != null && !partnerName.isBlank())
                ? escHtml(partnerName) + " retains ownership of the engagement. "
                : "";
        // Only the run's own data is spliced in, as text at named marks in the template.
        return page().replace("/*TITLE*/", escHtml(title))
                .replace("/*PARTNER*/", partner)
                .replace("/*DATA*/", json);
    }

    // ---------- source excerpts ---------------------------------------------------------------

    /** Up to 3 cited-site excerpts (cited line ± 2 context) for one finding; unreadable sites are skipped. */
    private static ArrayNode excerpts(JsonNode sites, Path root, Map<Path, List<String>> cache, int[] budget) {
        // Collects at most 3 excerpts for one finding's sites; the cache and budget belong to the
        // caller and persist across findings.
        ArrayNode out = MAPPER.createArrayNode();
        // The root is made absolute and normalized once, so the startsWith test below compares
        // paths of the same form.
        Path base = root.toAbsolutePath().normalize();
        for (JsonNode sn : sites) {
            // Stops at 3 excerpts or when the shared budget is spent, whichever comes first;
            // skipped sites cost nothing.
            if (out.size() >= 3 || budget[0] <= 0) {
                break;
            }
            // A site is cited as path:line.
            Matcher m = Pattern.compile("^(.+?):(\\d+)$").matcher(sn.asText());
            if (!m.find()) {
                continue;
            }
            Path cited = Paths.get(m.group(1));
            // Relative cites resolve against the root, and normalize collapses .. segments before
            // the containment test.
            Path file = (cited.isAbsolute() ? cited : base.resolve(cited)).normalize();
            if (!file.startsWith(base)) {
                continue; // a cite, relative or absolute, must stay inside the supplied source root
            }
            // The cited file must be a regular file on disk.
            if (!Files.isRegularFile(file)) {
                continue;
            }
            // Each file is read at most once per page build: first as UTF-8, and on failure such
            // as malformed bytes, as ISO-8859-1, which decodes any byte. A file that neither read
            // can open is cached as empty, so every cite into it fails the range check below.
            List<String> lines = cache.computeIfAbsent(file, p -> {
                try {
                    return Files.readAllLines(p, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    try {
                        return Files.readAllLines(p, StandardCharsets.ISO_8859_1);
                    } catch (Exception e2) {
                        return List.<String>of();
                    }
                }
            });
            // Lines are 1-based; a cite at 0 or past the end of the file is skipped.
            int line = Integer.parseInt(m.group(2));
            if (line < 1 || line > lines.size()) {
                continue;
            }
            int from = Math.max(1, line - 2);
            int to = Math.min(lines.size(), line + 2);
            ObjectNode ex = out.addObject();
            ex.put("site", sn.asText());
            ex.put("from", from);
            ex.put("at", line); // hot line, highlighted
            // Strip the indentation common to the excerpt's non-blank lines so the snippet reads as code.
            int indent = Integer.MAX_VALUE;
            // Finds the smallest leading-whitespace count over the window's non-blank lines; a tab
            // and a space each count as one character.
            for (int i = from; i <= to; i++) {
                String t = lines.get(i - 1);
                if (t.isBlank()) {
                    continue;
                }
                int k = 0;
                while (k < t.length() && Character.isWhitespace(t.charAt(k))) {
                    k++;
                }
                indent = Math.min(indent, k);
            }
            // A window of only blank lines has no indent to remove.
            if (indent == Integer.MAX_VALUE) {
                indent = 0;
            }
            ArrayNode arr = ex.putArray("lines");
            for (int i = from; i <= to; i++) {
                String t = lines.get(i - 1);
                // Lines shorter than the common indent can only be blank, and they are stripped
                // instead of cut, since substring would run past their end. Every line is then
                // capped at 1200 characters plus an ellipsis.
                t = t.length() >= indent ? t.substring(indent) : t.strip();
                arr.add(t.length() > 1200 ? t.substring(0, 1200) + "…" : t);
            }
            // Only an excerpt actually added spends budget.
            budget[0]--;
        }
        return out;
    }

    // ---------- helpers -------------------------------------------------------------------------

    /** Coverage with the presentation-unresolved set removed — it is surfaced by count, not listed. */
    private static JsonNode stripUnresolved(JsonNode cov) {
        // Works on a deep copy, so the caller's report tree is left unchanged; a coverage value
        // that is not an object becomes an empty object.
        ObjectNode copy = cov.isObject() ? ((ObjectNode) cov).deepCopy() : MAPPER.createObjectNode();
        copy.remove("presentationUnresolved");
        return copy;
    }

    /**
     * Appends one sieve row: group places the stage under objects or findings, n is its count and
     * note is its explanation.
     */
    private static void stage(ArrayNode sieve, String group, String label, int n, String note) {
        ObjectNode m = sieve.addObject();
        m.put("group", group);
        m.put("label", label);
        m.put("n", n);
        m.put("note", note);
    }

    /** The Explorer page template, read from the classpath resource `mxh/report/report.html`. */
    private static String page() {
        // The template is read afresh on every call; a missing resource or a failed read becomes
        // an IllegalStateException.
        try (InputStream in = Explorer.class.getResourceAsStream("/mxh/report/report.html")) {
            if (in == null) {
                throw new IllegalStateException("mxh/report/report.html is missing from the jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("read mxh/report/report.html: " + e.getMessage(), e);
        }
    }

    /**
     * Escapes the four characters that matter in text and double-quoted attributes; & goes first,
     * so the entities added afterwards are not escaped again.
     */
    private static String escHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
