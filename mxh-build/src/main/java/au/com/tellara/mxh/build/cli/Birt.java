/*
 * Assesses BIRT report designs against a target release, or, with --judge, turns one runner
 * submission into a record. On the main path it loads the release's shipped dictionary, collects
 * the design files, optional library file names, inventory rows, execution evidence and target
 * build details. Each design is parsed, assessed statically and combined with any execution
 * evidence into one record. Each record is written as its own JSON file, and birt.md and
 * birt-summary.json are written after the loop. Designs, inventory and executions are matched on
 * the lower-cased report file name. HarnessException passes through unchanged; any other failure
 * is wrapped in one.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.birt.BirtDesign;
import au.com.tellara.mxh.build.birt.BirtEvidence;
import au.com.tellara.mxh.build.birt.BirtStaticAnalyser;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * mxh birt: assess BIRT reports against a named target build.
 *
 * <p>The three results are reported separately and never merged into one verdict: static reference
 * validity is computed here from the report inventory and shipped dictionary; target execution and
 * observed output are read from runner evidence supplied with --execution (or judged directly with
 * --judge).
 */
public final class Birt {

  private Birt() {}

  public static int run(Map<String, List<String>> o, Path root) {
    // --output wins over --out, and both default to build/mxh-birt. Unlike the input paths this is
    // not passed through resolve, so a relative value is taken against the process working
    // directory rather than root.
    Path out = Paths.get(Main.one(o, "output", Main.one(o, "out", "build/mxh-birt")));
    // --judge short-circuits: no design, dictionary, inventory or execution option is read on that
    // path.
    if (o.containsKey("judge")) {
      return judge(resolve(root, Main.one(o, "judge", "")), out);
    }
    Path design = resolve(root, Main.required(o, "design"));
    // The release picks both the dictionary pack and the target release written into every record.
    String to = Main.one(o, "to", "9.2");
    // A null path means the option was absent; the later steps treat null as "not supplied".
    Path inventory = o.containsKey("inventory") ? resolve(root, Main.one(o, "inventory", "")) : null;
    Path libraries = o.containsKey("libraries") ? resolve(root, Main.one(o, "libraries", "")) : null;
    Path execution = o.containsKey("execution") ? resolve(root, Main.one(o, "execution", "")) : null;
    Path targetEvidence =
        o.containsKey("target-evidence") ? resolve(root, Main.one(o, "target-evidence", "")) : null;

    Map<String, ObjectMeta> dict = Assess.readPack(to);
    // Failing here, before any directory is created, means an unknown release leaves no partial
    // output behind.
    if (dict.isEmpty()) {
      throw new HarnessException("no shipped dictionary for " + to);
    }
    BirtStaticAnalyser.Dictionary target =
        BirtStaticAnalyser.of(dict, true, to + " shipped dictionary (" + dict.size() + " objects)");

    List<Path> designs = designs(design);
    if (designs.isEmpty()) {
      throw new HarnessException("no .rptdesign under " + design);
    }
    // Only bare file names are kept, so a library in a subfolder is matched by name alone; the
    // TreeSet drops duplicates.
    Set<String> libs = new TreeSet<>();
    if (libraries != null) {
      try (Stream<Path> walk = Files.walk(libraries)) {
        walk.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).forEach(libs::add);
      } catch (Exception e) {
        throw new HarnessException("read libraries " + libraries, e);
      }
    }
    // Without --inventory every design falls back to Inventory.NONE.
    Map<String, BirtStaticAnalyser.Inventory> inv =
        inventory == null ? Map.of() : inventory(inventory);
    Map<String, JsonNode> runs = executions(execution);
    ObjectNode targetNode = target(targetEvidence, to);

    List<ObjectNode> records = new ArrayList<>();
    try {
      Files.createDirectories(out);
      for (Path p : designs) {
        String name = p.getFileName().toString();
        // The name keeps its extension, so an inventory row only matches when its reportname
        // equals the full file name, e.g. "orders.rptdesign", ignoring case.
        BirtDesign d = BirtDesign.parse(name, Files.readString(p));
        BirtStaticAnalyser.Inventory i =
            inv.getOrDefault(name.toLowerCase(Locale.ROOT), BirtStaticAnalyser.Inventory.NONE);
        ObjectNode stat = BirtStaticAnalyser.assess(d, i, target, libs);
        JsonNode exec = runs.get(name.toLowerCase(Locale.ROOT));
        // The fallback reason tells apart "no --execution given" from "given, but nothing found
        // for this report".
        ObjectNode r =
            BirtEvidence.record(
                name,
                targetNode,
                stat,
                exec,
                execution == null
                    ? "no --execution directory supplied; the report was not run on the target"
                    : "no runner output or record for " + name + " under " + execution);
        // These keys are added only when non-blank, and markdown decides whether to print the
        // application line by checking whether the key exists.
        if (!i.appName().isBlank()) {
          r.put("application", i.appName());
        }
        if (!i.baseTable().isBlank()) {
          r.put("baseTable", i.baseTable());
        }
        // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so "My
        // Report.rptdesign" is written to "My_Report.rptdesign.json". Two names that differ only
        // in such characters write to the same file, and the later one overwrites the earlier.
        Files.writeString(
            out.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_") + ".json"),
            Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(r) + "\n");
        records.add(r);
        System.out.println(BirtEvidence.summary(r));
      }
      // Written after the loop so both summaries cover every record; a failure midway leaves the
      // per-report files already written but no summaries.
      Files.writeString(out.resolve("birt.md"), markdown(records, to));
      ObjectNode summary =
          Json.MAPPER.createObjectNode().put("model", "birt-summary@1").put("to", to);
      ArrayNode arr = summary.putArray("reports");
      for (ObjectNode r : records) {
        // path() never returns null, so missing fields come out as "" or false instead of failing.
        arr.addObject()
            .put("report", r.path("report").asText())
            .put("static", r.path("staticAssessment").path("status").asText())
            .put("execution", r.path("targetExecution").path("status").asText())
            .put("outputProduced", r.path("observedResult").path("outputProduced").asBoolean());
      }
      Files.writeString(
          out.resolve("birt-summary.json"),
          Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(summary) + "\n");
    } catch (HarnessException e) {
      // Rethrown as is so inner messages are not wrapped a second time.
      throw e;
    } catch (Exception e) {
      throw new HarnessException("write birt records", e);
    }
    System.out.println("  record: " + out.resolve("birt.md"));
    return 0;
  }

  /** --judge: turn a runner submission into a record and print the outcome. */
  private static int judge(Path raw, Path out) {
    // The submission is judged on its own: no static assessment, dictionary or target evidence is
    // involved.
    try {
      JsonNode in = Json.MAPPER.readTree(Files.readString(raw));
      ObjectNode j = BirtEvidence.judge(in);
      // The report name comes from the submission's "report" field, or the submission's file name
      // when that field is absent. The target is whatever the judge returned; null (an empty
      // target) when the submission carries none.
      ObjectNode r =
          BirtEvidence.record(
              in.path("report").asText(raw.getFileName().toString()),
              j.get("target"), null, j, null);
      Files.createDirectories(out);
      Path f = out.resolve(r.path("report").asText().replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
      Files.writeString(f, Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(r) + "\n");
      System.out.println(BirtEvidence.summary(r));
      System.out.println("  record: " + f);
      // Exit code 2 marks a failed target execution; every other status, including missing,
      // returns 0.
      return r.path("targetExecution").path("status").asText().equals(BirtEvidence.FAIL) ? 2 : 0;
    } catch (HarnessException e) {
      throw e;
    } catch (Exception e) {
      throw new HarnessException("judge " + raw, e);
    }
  }

  /**
   * A regular file is returned on its own whatever its extension. A directory is walked
   * recursively, keeping names ending in .rptdesign in any case, sorted so the output order stays
   * the same between runs.
   */
  static List<Path> designs(Path p) {
    List<Path> out = new ArrayList<>();
    try {
      if (Files.isRegularFile(p)) {
        out.add(p);
        return out;
      }
      try (Stream<Path> walk = Files.walk(p)) {
        walk.filter(Files::isRegularFile)
            .filter(f -> f.toString().toLowerCase(Locale.ROOT).endsWith(".rptdesign"))
            .sorted()
            .forEach(out::add);
      }
      return out;
    } catch (Exception e) {
      throw new HarnessException("read designs " + p, e);
    }
  }

  /** Key the exported JSON rows by report name. */
  static Map<String, BirtStaticAnalyser.Inventory> inventory(Path dir) {
    Map<String, Set<String>> params = new HashMap<>();
    Map<String, Set<String>> required = new HashMap<>();
    Map<String, String[]> report = new HashMap<>();
    for (JsonNode row : rows(dir.resolve("REPORTPARAM.json"))) {
      params
          .computeIfAbsent(row.path("reportname").asText().toLowerCase(Locale.ROOT), k -> new TreeSet<>())
          .add(row.path("paramname").asText().toLowerCase(Locale.ROOT));
    }
    for (JsonNode row : rows(dir.resolve("REPORTLOOKUP.json"))) {
      String r = row.path("reportname").asText().toLowerCase(Locale.ROOT);
      String p = row.path("parametername").asText().toLowerCase(Locale.ROOT);
      params.computeIfAbsent(r, k -> new TreeSet<>()).add(p);
      // A missing or non-numeric value reads as 0, so the parameter counts as optional.
      if (row.path("required").asInt(0) == 1) {
        required.computeIfAbsent(r, k -> new TreeSet<>()).add(p);
      }
    }
    for (JsonNode row : rows(dir.resolve("REPORT.json"))) {
      String r = row.path("reportname").asText().toLowerCase(Locale.ROOT);
      // putIfAbsent keeps the first REPORT row when a report name repeats.
      report.putIfAbsent(
          r, new String[] {row.path("appname").asText(""), row.path("basetablename").asText("")});
    }
    Map<String, BirtStaticAnalyser.Inventory> out = new TreeMap<>();
    Set<String> names = new TreeSet<>(params.keySet());
    names.addAll(report.keySet());
    for (String n : names) {
      // A report seen only in the parameter exports gets a blank application and base table.
      String[] r = report.getOrDefault(n, new String[] {"", ""});
      out.put(
          n,
          new BirtStaticAnalyser.Inventory(
              r[0],
              r[1],
              params.getOrDefault(n, Set.of()),
              required.getOrDefault(n, Set.of())));
    }
    return out;
  }

  private static List<JsonNode> rows(Path f) {
    if (!Files.isRegularFile(f)) {
      return List.of();
    }
    try {
      JsonNode n = Json.MAPPER.readTree(Files.readString(f));
      // Accepts an envelope with "data", else one with "rows", else the top-level node itself.
      // forEach then yields array elements, or the field values of an object.
      JsonNode data = n.has("data") ? n.path("data") : n.has("rows") ? n.path("rows") : n;
      List<JsonNode> out = new ArrayList<>();
      data.forEach(out::add);
      return out;
    } catch (Exception e) {
      throw new HarnessException("read " + f, e);
    }
  }

  /** Execution evidence: records in the dir plus *.json runner submissions with report and submitted. */
  static Map<String, JsonNode> executions(Path dir) {
    // Records from readAll go in first, and submissions below use putIfAbsent, so an existing
    // record always wins over a submission for the same report.
    Map<String, JsonNode> out = new TreeMap<>(BirtEvidence.readAll(dir));
    if (dir == null || !Files.isDirectory(dir)) {
      return out;
    }
    try (Stream<Path> files = Files.list(dir)) {
      // Only the top level of dir is listed, and it is sorted, so when two submissions name the
      // same report the one whose path sorts first is kept.
      for (Path p : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
        JsonNode n = Json.MAPPER.readTree(Files.readString(p));
        // Skips files that are already records, lack "submitted", or name no report.
        if (BirtEvidence.MODEL.equals(n.path("model").asText()) || !n.has("submitted")
            || n.path("report").asText().isBlank()) {
          continue;
        }
        out.putIfAbsent(n.path("report").asText().toLowerCase(Locale.ROOT), BirtEvidence.judge(n));
      }
    } catch (Exception e) {
      throw new HarnessException("read executions " + dir, e);
    }
    return out;
  }

  /** The execution build, from a manifest.json or a snapshot's environment.json. */
  private static ObjectNode target(Path snapshot, String to) {
    // Defaults used when no target evidence is given: the requested release with empty maxupg and
    // capturedAt.
    ObjectNode t = Json.MAPPER.createObjectNode().put("release", to).put("maxupg", "").put("capturedAt", "");
    if (snapshot == null) {
      return t;
    }
    // A directory with its own manifest.json is used directly; otherwise its snapshot-B subfolder
    // is. Inside that, environment.json is preferred over manifest.json.
    Path root = Files.isRegularFile(snapshot.resolve("manifest.json")) ? snapshot : snapshot.resolve("snapshot-B");
    Path env = Files.isRegularFile(root.resolve("environment.json")) ? root.resolve("environment.json") : root.resolve("manifest.json");
    try {
      JsonNode n = Json.MAPPER.readTree(Files.readString(env));
      // The fields are read at the top level when "maxvars" is there, otherwise from under
      // "environment".
      JsonNode e = n.has("maxvars") ? n : n.path("environment");
      t.put("maxupg", e.path("maxvars").path("MAXUPG").asText(""));
      // fingerprinted_at is preferred; the top-level finished_at is the fallback.
      t.put("capturedAt", e.path("fingerprinted_at").asText(n.path("finished_at").asText("")));
      // Workspace is appended after a slash only when non-blank, e.g. id "e1" and workspace "w"
      // give "e1/w".
      t.put(
          "environment",
          e.path("environment_id").asText("")
              + (e.path("workspace").asText().isBlank() ? "" : "/" + e.path("workspace").asText()));
      return t;
    } catch (Exception ex) {
      throw new HarnessException("read target evidence " + env, ex);
    }
  }

  /**
   * Builds one table row per record, then one section per record with its static findings,
   * execution reason, run details and evidence lines.
   */
  static String markdown(List<ObjectNode> records, String to) {
    StringBuilder b = new StringBuilder("# BIRT reports against " + to + "\n\n");
    b.append(
        "| Report | Static | Target execution | Output | Finding(s) |\n|---|---|---|---|---|\n");
    for (ObjectNode r : records) {
      JsonNode te = r.path("targetExecution");
      JsonNode ob = r.path("observedResult");
      b.append("| ").append(r.path("report").asText())
          .append(" | ").append(r.path("staticAssessment").path("status").asText())
          .append(" | ").append(te.path("status").asText())
          .append(" | ").append(
              ob.path("outputProduced").asBoolean()
                  ? "yes"
                      + (ob.path("checksum").isNull() ? "" : " `"
                          + ob.path("checksum").asText()
                              .substring(0, Math.min(12, ob.path("checksum").asText().length()))
                          + "`")
                  : (ob.path("errorGroup").isNull()
                      ? "none"
                      : ob.path("errorGroup").asText()
                          + " " + ob.path("errorKey").asText("")))
          .append(" | ").append(r.path("staticAssessment").path("findings").size())
          .append(" |\n");
    }
    b.append(
        "\nStatic, target execution and observed result are separate columns on purpose: a static"
            + " pass says the references resolve; only a target execution pass says the report ran"
            + " on the named build and produced output.\n");
    for (ObjectNode r : records) {
      b.append("\n## ").append(r.path("report").asText()).append("\n\n");
      if (r.has("application")) {
        b.append("Application ").append(r.path("application").asText())
            .append(", main object ").append(r.path("baseTable").asText()).append(".\n\n");
      }
      b.append("**Static:** ").append(r.path("staticAssessment").path("status").asText())
          .append(". ");
      for (JsonNode f : r.path("staticAssessment").path("findings")) {
        b.append("\n- ").append(f.path("grade").asText()).append(" ")
            .append(f.path("kind").asText()).append(": ").append(f.path("message").asText());
      }
      b.append("\n\n**Target execution:** ")
          .append(r.path("targetExecution").path("status").asText())
          .append(" — ").append(r.path("targetExecution").path("reason").asText()).append("\n");
      // The run line appears only when the execution carries an executedAt value.
      if (!r.path("targetExecution").path("executedAt").asText().isBlank()) {
        b.append("Executed ").append(r.path("targetExecution").path("executedAt").asText())
            .append(" on ").append(r.path("target").path("release").asText())
            .append(" ").append(r.path("target").path("maxupg").asText())
            .append(" via ").append(r.path("targetExecution").path("transport").asText())
            .append(".\n");
      }
      for (JsonNode e : r.path("targetExecution").path("evidence")) {
        b.append("- evidence: ").append(e.asText()).append("\n");
      }
    }
    return b.toString();
  }

  private static Path resolve(Path root, String p) {
    Path x = Paths.get(p);
    // Absolute paths are kept; relative ones are taken against root.
    return x.isAbsolute() ? x : root.resolve(x);
  }
}
