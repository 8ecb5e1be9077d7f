/*
 * Checks whether each finding of a baseline assessment is closed in the upgraded system and writes
 * the result as closure.json and closure.md, plus mxh.lock.json. run gathers the inputs, reads the
 * baseline's from/to releases, and builds the upgraded estate through Assess. It then refuses an
 * export that looks pre-upgrade and builds the lock before the closure, because the closure
 * carries the lock's run id. The record is schema-validated before it is written, and the lock is
 * written last.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.birt.BirtEvidence;
import au.com.tellara.mxh.build.report.Closure;
import au.com.tellara.mxh.build.report.Rerun;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.SchemaCheck;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** {@code mxh verify-closure} — is each pre-upgrade finding closed in the upgraded system?
 *
 *  <p>The findings of a baseline assessment are checked against what is supplied from the
 *  upgraded system (a dictionary export, code folders, Java jars or BIRT evidence), and a
 *  closure record is written with its lock.
 *
 *  <p>It refuses a run with nothing from the upgraded system, and a dictionary export that
 *  carries none of the attributes the target release adds, since that reads as the system
 *  before the upgrade. */
public final class VerifyClosure {

  private static final String SCHEMA = "mxh/schema/closure.schema.json";

  /** With at least this many attributes added at the target release, an export holding
      none of them is taken as the system before the upgrade. */
  private static final int MEANINGFUL_SAMPLE = 20;

  public static int run(Map<String, List<String>> o, Path root) {
    Path baseline = resolve(root, Main.required(o, "baseline"));
    // --output wins over --out. This path resolves against the working directory, while the other
    // paths resolve against root.
    Path out = Paths.get(Main.one(o, "output", Main.one(o, "out", "build/mxh-closure")));
    Path export = o.containsKey("export") ? resolve(root, Main.one(o, "export", "")) : null;
    List<Path> codeDirs = new ArrayList<>();
    List<Path> javaJars = new ArrayList<>();
    // These flags repeat; each value becomes one path.
    for (String d : o.getOrDefault("code", List.of())) codeDirs.add(resolve(root, d));
    for (String j : o.getOrDefault("java-jars", List.of())) javaJars.add(resolve(root, j));

    // BIRT evidence on its own is also enough to go on.
    if (export == null && codeDirs.isEmpty() && javaJars.isEmpty()
        && !o.containsKey("birt-evidence")) {
      throw new HarnessException(
          "supply at least one of --export, --code or --java-jars. "
          + "With nothing from the upgraded system there is nothing to check the findings "
          + "against, and a record saying every one of them could not be checked is not a record.");
    }

    JsonNode before = Rerun.readAssessment(baseline);
    String from = before.path("from").asText("");
    String to = before.path("to").asText("");
    if (to.isBlank()) {
      throw new HarnessException(baseline + "/assessment.json names no target release, "
          + "so there is nothing to read the upgraded system against");
    }
    String customer = Main.one(o, "customer", null);
    Assess.Upgraded estate = Assess.upgraded(export, codeDirs, javaJars, from, to, root);
    // BIRT evidence, when supplied, is added to the estate.
    if (o.containsKey("birt-evidence")) {
      estate.birt(BirtEvidence.readAll(resolve(root, Main.one(o, "birt-evidence", ""))));
    }
    // Checked before anything is written, so a refused run leaves no record behind.
    requireUpgraded(estate, from, to, export);

    // The lock comes first because the closure takes its run id.
    ObjectNode lock = lock(baseline, root, from, to, customer, export, estate, o);
    Closure closure = Closure.of(baseline, estate,
        lock.path("runId").asText(), customer);
    try {
      Files.createDirectories(out);
      ObjectNode json = closure.toJson();
      // The record is validated against its schema before it is written.
      SchemaCheck.require(schema(), json, "closure.json");
      Files.writeString(out.resolve("closure.json"),
          Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json) + "\n");
      Files.writeString(out.resolve("closure.md"), closure.markdown());
      // Runs once both record files are on disk and before the lock file itself is written.
      Assess.sealOutputs(lock, out);
      Files.writeString(out.resolve("mxh.lock.json"),
          Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(lock) + "\n");
    } catch (HarnessException e) {
      throw e;
    } catch (Exception e) {
      throw new HarnessException("write closure record", e);
    }
    System.out.printf("verify-closure %s → %s: %d of %d closed, %d not closed, %d could not be checked%n"
            + "  read: %s%n  record: %s%n  run: %s%n",
        from, to, closure.closed().size(), closure.total(), closure.notClosed().size(),
        closure.notChecked().size(), estate.description(), out.resolve("closure.md"),
        lock.path("runId").asText().substring(0, 16));
    // Findings that could not be checked are reported but do not change the exit code, which is
    // always 0 here.
    if (!closure.notChecked().isEmpty()) {
      System.out.println("  " + closure.notChecked().size() + " finding(s) could not be checked"
          + " — each says why in the record. None of them is closed.");
    }
    return 0;
  }

  /** Refuse a dictionary export that carries none of the attributes the target release adds. */
  private static void requireUpgraded(Assess.Upgraded estate, String from, String to, Path export) {
    // Runs without a dictionary export, such as code-only runs, skip this test.
    if (!estate.dictionarySupplied()) return;
    if (estate.addedAtTarget() >= MEANINGFUL_SAMPLE && estate.addedPresent() <= 0) {
      throw new HarnessException("the export at " + export + " carries none of the "
          + estate.addedAtTarget() + " attribute(s) " + to + " adds over " + from
          + ", so it is not a dictionary of a system that has moved to " + to
          + " — it reads as the system before the upgrade. Export the dictionary again "
          + "from the upgraded system: checking closure against the old one would answer "
          + "every question about the system the findings were made on.");
    }
  }

  /** The lock for THIS run, inputs plus the exact arguments. */
  private static ObjectNode lock(Path baseline, Path root, String from, String to,
                                 String customer, Path export, Assess.Upgraded estate,
                                 Map<String, List<String>> argv) {
    // Everything put under "inputs" feeds the run id. The command line is kept outside it, so the
    // same inputs give the same id however the flags were written.
    ObjectNode inputs = Json.MAPPER.createObjectNode();
    inputs.put("from", from);
    inputs.put("to", to);
    if (customer != null && !customer.isBlank()) inputs.put("customer", customer);
    inputs.put("assessment", Json.sha256(Assess.read(baseline.resolve("assessment.json"))));
    String baselineRun = Rerun.baselineRunId(baseline);
    if (baselineRun != null) inputs.put("baselineRunId", baselineRun);
    inputs.put("dictionary",
        export == null ? "not supplied" : Assess.cite(export, root));
    ObjectNode files = inputs.putObject("files");
    // Each file the estate read is keyed by its cited path and stored with its content hash.
    for (Path p : estate.read()) files.put(Assess.cite(p, root), Json.sha256(Assess.read(p)));
    // The shipped metadata pack for the target release, when there is one, is part of the inputs.
    JsonNode pack = Assess.resource(
        "mxh/metadata/" + to + "/pack.json");
    if (pack != null) {
      inputs.putObject("packs").putObject(to)
          .put("pack", pack.path("pack").asText())
          .put("packVersion", pack.path("packVersion").asText())
          .put("signature", Assess.packIdentity(pack));
    }

    ObjectNode lock = Json.MAPPER.createObjectNode();
    // Hashing the canonical form keeps the id stable whatever order the keys were added in.
    lock.put("runId", Json.sha256(Json.canonical(inputs)));
    lock.set("inputs", inputs);
    ObjectNode cmd = lock.putObject("command");
    // Sorting the flags keeps the command object stable; repeated values are joined with spaces,
    // so two --code values give "a b".
    new java.util.TreeMap<>(argv).forEach((k, v) -> cmd.put("--" + k, String.join(" ", v)));
    return lock;
  }

  private static JsonNode schema() {
    JsonNode n = Assess.resource(SCHEMA);
    if (n == null) {
      throw new HarnessException("missing resource " + SCHEMA + " — the closure schema is part of "
          + "the jar, and writing a record nothing can validate is not a fallback worth having");
    }
    return n;
  }

  /**
   * Absolute paths are kept as they are, and relative ones resolve against root.
   */
  private static Path resolve(Path root, String raw) {
    Path p = Paths.get(raw);
    return p.isAbsolute() ? p : root.resolve(p);
  }

  private VerifyClosure() { }
}
