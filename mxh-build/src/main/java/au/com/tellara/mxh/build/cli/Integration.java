package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.readiness.PackageView;
import au.com.tellara.mxh.build.readiness.ReadinessReport;
import au.com.tellara.mxh.build.report.Explorer;
import au.com.tellara.mxh.build.report.Publicise;
import au.com.tellara.mxh.build.report.ReportSet;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.Confidence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@code mxh integration}: the versioned integration package the portal consumes.
 *
 * <p>It is generated, and with {@code --check} it is compared against the
 * committed copy, which is reported stale when any file is missing, differs or
 * is no longer part of the package.
 *
 * <p>The package carries no packs, no corpus and no product source.
 */
public final class Integration {
    private Integration() {}

    // repo-relative source files copied into the package, and their names there
    private static final Map<String, String> COPIED = Map.of(
            "claims/retired-claims.json", "retired-claims.json",
            "mxh-build/src/main/resources/mxh/schema/assessment.schema.json", "assessment.schema.json",
            "docs/integration-package.md", "README.md",
            "mxh-mbo/src/main/resources/mxh/changes/baselines.json", "baselines.json",
            "mxh-mbo/src/main/resources/mxh/changes/ecosystem.json", "ecosystem.json",
            "mxh-mbo/src/main/resources/mxh/changes/rule-coverage.json", "rule-coverage.json");

    /** The repo-relative path of the committed sample assessment. */
    private static final String SAMPLE = "examples/customer-upgrade/report";
    private static final List<String> SAMPLE_FILES = List.of(
            "assessment.json", "assessment.md", "report.html", "findings.xlsx", "mxh.lock.json");

    /**
     * The sample assessment with the method redacted, plus the files built from it:
     * its markdown, its lock, the report set and the readiness report. Each is
     * checked for leaks before it is added. Empty when the sample has no
     * assessment.json.
     */
    static Map<String, byte[]> publicSample(Path sample) {
        Map<String, byte[]> out = new TreeMap<>();
        Path json = sample.resolve("assessment.json");
        if (!Files.isRegularFile(json)) return out;
        try {
            ObjectNode pub = Publicise.apply(Json.MAPPER.readTree(Files.readString(json)));
            List<String> leaks = Publicise.leaks(pub);
            if (!leaks.isEmpty())
                throw new HarnessException("integration: the public sample still names the method at " + leaks.get(0));
            out.put("sample/assessment.json",
                    (Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(pub) + "\n").getBytes(StandardCharsets.UTF_8));

            Path md = sample.resolve("assessment.md");
            if (Files.isRegularFile(md)) {
                String pubMd = Publicise.applyToMarkdown(Files.readString(md));
                if (Publicise.leaks(pubMd))
                    throw new HarnessException("integration: the public sample's assessment.md still names the method");
                out.put("sample/assessment.md", pubMd.getBytes(StandardCharsets.UTF_8));
            }
            Path lock = sample.resolve("mxh.lock.json");
            if (Files.isRegularFile(lock)) out.put("sample/mxh.lock.json", read(lock));

            // the report set, rebuilt from the publicised assessment
            Path tmp = Files.createTempDirectory("mxh-public-sample");
            for (Path p : new ReportSet(pub, null, null).writeAll(tmp, false)) {
                String name = p.getFileName().toString();
                byte[] bytes = Files.readAllBytes(p);
                Files.delete(p);
                if (name.endsWith(".html") && Publicise.leaks(new String(bytes, StandardCharsets.UTF_8)))
                    throw new HarnessException("integration: the public sample's " + name + " still names the method");
                out.put("sample/" + name, bytes);
            }
            Files.delete(tmp);

            // the readiness report, rebuilt from the same publicised assessment and
            // the sample's manifest, with its JSON and markdown publicised in turn
            AssessManifest man = AssessManifest.read(sample.getParent());
            PackageView view = PackageView.read(man.configuration(), man.code(), man.presentation(),
                    man.launchPoints(), man.dictionary(), man.javaJars(), man.security());
            Path rtmp = Files.createTempDirectory("mxh-public-readiness");
            for (Path p : ReadinessReport.write(rtmp, pub, view, Assess.shippedVersions(),
                    pub.path("to").asText(), Assess::resource)) {
                String name = p.getFileName().toString();
                String text = Files.readString(p);
                Files.delete(p);
                if (name.endsWith(".json")) {
                    ObjectNode node = Publicise.apply(Json.MAPPER.readTree(text));
                    List<String> rl = Publicise.leaks(node);
                    if (!rl.isEmpty())
                        throw new HarnessException("integration: the public sample's " + name
                                + " still names the method at " + rl.get(0));
                    text = Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node) + "\n";
                } else if (name.endsWith(".md")) {
                    text = Publicise.applyToMarkdown(text);
                }
                if (!name.endsWith(".json") && Publicise.leaks(text))
                    throw new HarnessException("integration: the public sample's " + name + " still names the method");
                out.put("sample/" + name, text.getBytes(StandardCharsets.UTF_8));
            }
            Files.delete(rtmp);
            // the explorer page is built from the publicised readiness.json and replaces the report set's one
            byte[] readiness = out.get("sample/readiness.json");
            if (readiness != null) {
                String page = Explorer.html(pub, Json.MAPPER.readTree(readiness), null);
                if (Publicise.leaks(page))
                    throw new HarnessException("integration: the public sample's report.html still names the method");
                out.put("sample/report.html", page.getBytes(StandardCharsets.UTF_8));
            }
            return out;
        } catch (HarnessException e) { throw e; } catch (Exception e) {
            throw new HarnessException("integration: public sample: " + e.getMessage(), e);
        }
    }

    public static int run(Map<String, List<String>> o, Path root) {
        Path out = root.resolve(Main.one(o, "out", "integration"));
        boolean check = o.containsKey("check");

        Map<String, byte[]> files = new TreeMap<>();
        files.put("releases.json", pretty(releases()));
        files.put("copy.json", pretty(copy()));
        // the licence the metadata ships under, read from the repository's file
        files.put("licence.json", pretty(licence(root)));
        COPIED.forEach((from, name) -> files.put(name, read(root.resolve(from))));
        files.putAll(publicSample(root.resolve(SAMPLE)));

        // The index goes in last, computed over everything above, so its version
        // is the version of these bytes.
        ObjectNode index = Json.MAPPER.createObjectNode();
        index.put("mxhVersion", mxhVersion());
        ObjectNode hashes = Json.MAPPER.createObjectNode();
        files.forEach((name, bytes) -> hashes.put(name, Json.sha256(bytes)));
        index.set("files", hashes);
        index.put("packageVersion", Json.sha256(Json.canonical(hashes)).substring(0, 16));
        index.put("note", "The versioned integration package portal.example consumes. Generated by "
                + "`mxh integration`; do not edit by hand. Contains no packs, no corpus and no product source: "
                + "the portal cannot rebuild mxh from this, which is the point.");
        files.put("integration.json", pretty(index));

        if (check) {
            List<String> bad = new ArrayList<>();
            for (var e : files.entrySet()) {
                Path p = out.resolve(e.getKey());
                if (!Files.isRegularFile(p)) bad.add(e.getKey() + " (missing)");
                else if (!Json.sha256(read(p)).equals(Json.sha256(e.getValue()))) bad.add(e.getKey() + " (differs)");
            }
            // a file removed from the package is stale too
            for (Path p : existing(out)) {
                String rel = out.relativize(p).toString().replace('\\', '/');
                if (!files.containsKey(rel)) bad.add(rel + " (not in the package)");
            }
            if (!bad.isEmpty()) {
                System.err.println("integration package is stale:\n  " + String.join("\n  ", bad)
                        + "\n\nRun `mxh integration` and commit the result.");
                return 1;
            }
            System.out.println("integration package current: " + index.path("packageVersion").asText()
                    + " (" + files.size() + " files)");
            return 0;
        }

        // A rebuild replaces what it owns rather than merging into whatever is
        // already there: a file the package no longer produces must stop existing.
        for (Path p : existing(out)) delete(p);
        files.forEach((name, bytes) -> write(out.resolve(name), bytes));
        System.out.println("integration " + index.path("packageVersion").asText()
                + ": " + files.size() + " file(s) -> " + Main.one(o, "out", "integration"));
        return 0;
    }

    private static ObjectNode releases() {
        ObjectNode n = Json.MAPPER.createObjectNode();
        n.put("note", "The dictionaries mxh ships. Counts are read from the packs at build time, not transcribed. "
                + "\"Across versions\" means these and only these.");
        ArrayNode arr = n.putArray("releases");
        for (String v : au.com.tellara.mxh.build.Releases.SHIPPED) {
            JsonNode index = resource("mxh/metadata/" + v + "/index.json");
            if (index == null) continue;
            int objects = 0, attributes = 0;
            for (JsonNode o : index.path("objects")) {
                JsonNode meta = resource("mxh/metadata/" + v + "/" + o.asText() + ".json");
                if (meta == null) continue;
                objects++;
                attributes += meta.path("attributes").size();
            }
            ObjectNode r = arr.addObject();
            r.put("version", v).put("objects", objects).put("attributes", attributes);
            boolean ga = au.com.tellara.mxh.build.Releases.generallyAvailable(v);
            r.put("generallyAvailable", ga);
            if (!ga) r.put("caveat", "MAS " + v + " is not generally available. Any mention of it carries this "
                    + "statement in the same breath.");
        }
        return n;
    }

    /** The licences mxh ships under: the code's name, and the packs' licence
     * verbatim from LICENSE-PACKS.md. */
    private static ObjectNode licence(Path root) {
        ObjectNode n = Json.MAPPER.createObjectNode();
        n.put("note", "The licences mxh ships under. The code is Apache-2.0 (LICENSE); the metadata packs are "
                + "free to use under the Example Metadata Pack Licence, whose text is below verbatim.");
        n.put("code", "Apache-2.0");
        ObjectNode packs = n.putObject("packs");
        packs.put("name", "Example Metadata Pack Licence");
        packs.put("file", "LICENSE-PACKS.md");
        packs.put("text", new String(read(root.resolve("LICENSE-PACKS.md")), StandardCharsets.UTF_8));
        return n;
    }

    /** Canonical product copy: positioning lines, grades and evidence classes. */
    private static ObjectNode copy() {
        ObjectNode n = Json.MAPPER.createObjectNode();
        n.put("note", "Canonical product copy. The two positioning lines do different jobs and are not "
                + "interchangeable. The evidence classes and grades are read from the product itself.");

        ObjectNode pos = n.putObject("positioning");
        pos.putObject("category")
                .put("line", "Evidence-driven Maximo upgrade intelligence across versions — connecting IBM "
                        + "product changes to what they mean for your Maximo.")
                .put("job", "What the product is. Use it wherever the question is what mxh is.");
        pos.putObject("hook")
                .put("line", "Your Maximo upgrade is a diff. mxh runs your customisations against every release "
                        + "and tells you which lines of that diff are yours.")
                .put("job", "What a page leads with, and it stays the hook.");
        pos.put("guard", "\"Across versions\" means the releases in releases.json and no others — never "
                + "\"any version\". \"Evidence-driven\" is a promise the next sentence pays for, with a "
                + "script name or a count.");

        // each grade with the meaning the site prints next to it
        ArrayNode grades = n.putArray("grades");
        grades.addObject().put("grade", "BLOCKING").put("meaning", "Will not compile, will not load, or throws on first use.");
        grades.addObject().put("grade", "REVIEW").put("meaning", "A real difference whose consequence depends on what the code does with it.");
        grades.addObject().put("grade", "ENVIRONMENT").put("meaning", "Differs between the two systems; not a property of the release.");
        grades.addObject().put("grade", "NOT ASSESSED")
                .put("meaning", "Stated on every report, so a clean result's meaning is bounded.");

        ArrayNode classes = n.putArray("evidenceClasses");
        for (Confidence c : Confidence.values()) {
            classes.addObject()
                    .put("class", c.name())
                    .put("summary", c.summary())
                    .put("mayBeStatedAs", c.permittedWording())
                    .put("mayNotBeConcluded", c.publishedLimit())
                    .put("stated", c.isStated());
        }
        return n;
    }

    private static String mxhVersion() {
        JsonNode pack = resource("mxh/metadata/9.2/pack.json");
        return pack == null ? "unknown" : pack.path("packVersion").asText("unknown");
    }

    private static com.fasterxml.jackson.databind.JsonNode resource(String path) {
        try (java.io.InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? null : Json.MAPPER.readTree(in);
        } catch (Exception e) { return null; }
    }

    private static byte[] pretty(com.fasterxml.jackson.databind.JsonNode n) {
        try {
            return (Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(n) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { throw new HarnessException("serialise integration package", e); }
    }

    /** Every file currently in the out directory, or none if it does not exist. */
    private static List<Path> existing(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (var w = Files.walk(dir)) {
            return w.filter(Files::isRegularFile).sorted().toList();
        } catch (Exception e) { throw new HarnessException("list " + dir, e); }
    }

    private static byte[] read(Path p) {
        try { return Files.readAllBytes(p); } catch (Exception e) { throw new HarnessException("read " + p, e); }
    }

    private static void write(Path p, byte[] bytes) {
        try {
            Files.createDirectories(p.getParent());
            Files.write(p, bytes);
        } catch (Exception e) { throw new HarnessException("write " + p, e); }
    }

    private static void delete(Path p) {
        try { Files.deleteIfExists(p); } catch (Exception e) { throw new HarnessException("delete " + p, e); }
    }
}
