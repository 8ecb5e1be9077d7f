/*
 * Judges a runner's raw run result into a targetExecution and observedResult, then wraps such a
 * result with the report's target and static assessment into a schema-checked evidence record. It
 * also reads stored records back and prints one-line summaries. record expects a run shaped like
 * judge's output: it copies those two blocks from the run and may prefer the run's own target over
 * the caller's. Both record and readAll validate against the tree returned by schema, which
 * re-reads the classpath resource on every call. Records stay plain Jackson trees throughout, with
 * no typed model.
 */
package au.com.tellara.mxh.build.birt;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.SchemaCheck;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Builds, judges, reads and summarises a report's target-execution evidence.
 * <p>
 * Records are held against the schema {@code mxh/schema/birt-execution.schema.json}
 * both when they are assembled and when they are read back. Target evidence and
 * the static assessment are kept as two separate fields.
 */
public final class BirtEvidence {

  /** The model id every evidence record carries. */
  public static final String MODEL = "birt-execution@1";

  /** Target-execution statuses. */
  public static final String PASS = "pass";
  public static final String FAIL = "fail";
  public static final String COULD_NOT_CHECK = "could-not-check";

  /** The schema resource, by classpath path. */
  private static final String SCHEMA = "mxh/schema/birt-execution.schema.json";

  private BirtEvidence() {
  }

  /**
   * Assemble one evidence record from a judged run result, the target and the
   * static assessment. Validated against the schema before it is returned.
   *
   * @param report     the report name
   * @param target     {@code {release, maxupg, capturedAt}}; null for an empty target.
   *                   A run that carries its own target with a maxupg overrides it
   * @param assessment a static-assessment block, or null when not assessed
   * @param run        the judged run result; null when the report was never run
   * @param notRunReason the reason used when {@code run} is null; a default is used when blank
   */
  public static ObjectNode record(String report, JsonNode target, JsonNode assessment, JsonNode run, String notRunReason) {
    // staticAssessment is stored apart from targetExecution, so the static verdict never
    // influences the target status.
    ObjectNode record = Json.MAPPER.createObjectNode();
    record.put("model", MODEL);
    record.put("report", report);
    record.set("target", target == null ? unknownTarget() : target);
    record.set("staticAssessment", assessment == null ? notAssessed() : assessment);

    if (run == null) {
      // A never-run report still gets a full targetExecution and observedResult, with empty
      // parameters, empty evidence and null measurements. The schema check therefore sees the same
      // shape as for a judged run.
      ObjectNode te = record.putObject("targetExecution");
      te.put("status", COULD_NOT_CHECK);
      te.put("reason", notRunReason == null || notRunReason.isBlank() ? "the report was not run on the target" : notRunReason);
      te.putObject("parameters");
      te.putArray("evidence");
      ObjectNode observed = record.putObject("observedResult");
      observed.put("outputProduced", false);
      observed.putNull("rowCount");
      observed.putNull("pageCount");
      observed.putNull("checksum");
      observed.putNull("errorGroup");
      observed.putNull("errorKey");
    } else {
      // path yields a missing node rather than null for an absent field; whether such a record is
      // acceptable is left to the schema check below.
      record.set("targetExecution", run.path("targetExecution"));
      record.set("observedResult", run.path("observedResult"));
      // A run carries the target it was observed on; honour that over the fallback.
      if (run.has("target") && !run.path("target").path("maxupg").asText().isBlank()) {
        record.set("target", run.path("target"));
      }
    }
    // Validation runs after the target has been chosen, so the record that is checked is exactly
    // the one returned.
    SchemaCheck.require(schema(), record, "birt-execution " + report);
    return record;
  }

  /**
   * Judge a raw run result.
   * <p>
   * A run passes only when it was submitted and completed with no reported error,
   * no unsuccessful REPORTUSAGELOG row, and either an output or a REPORTUSAGELOG
   * row recording success.
   *
   * @param run the raw run result as the runner emits it
   * @return a complete targetExecution + observedResult
   */
  public static ObjectNode judge(JsonNode run) {
    ObjectNode result = Json.MAPPER.createObjectNode();
    ObjectNode targetExecution = result.putObject("targetExecution");
    ObjectNode observed = result.putObject("observedResult");

    // Missing or non-boolean flags count as false, so an empty run ends as could-not-check.
    boolean submitted = run.path("submitted").asBoolean(false);
    boolean completed = run.path("completed").asBoolean(false);
    JsonNode usage = run.path("usageLog");
    JsonNode output = run.path("output");
    JsonNode error = run.path("error");

    // The error counts only when group, key, birtException or message is non-blank. A logExcerpt
    // alone does not make a run fail.
    boolean hasError = error.isObject() && !error.isEmpty()
        && (!error.path("group").asText().isBlank()
            || !error.path("key").asText().isBlank()
            || !error.path("birtException").asText().isBlank()
            || !error.path("message").asText().isBlank());
    boolean outputProduced = output.isObject() && output.path("produced").asBoolean(false);
    // Three-valued. It is null when usageLog is not an object or has no non-null success. It is
    // true for 1, for the text "1" via asInt, or for boolean true, and false otherwise, such as 0.
    Boolean usageSuccess = usage.isObject() && usage.has("success") && !usage.path("success").isNull()
        ? (usage.path("success").asInt() == 1 || usage.path("success").asBoolean(false)) : null;

    targetExecution.put("executedAt", run.path("executedAt").asText(""));
    targetExecution.put("transport", run.path("transport").asText("unknown"));
    // A parameters field that is not an object is replaced by an empty object.
    targetExecution.set("parameters", run.path("parameters").isObject() ? run.path("parameters") : Json.MAPPER.createObjectNode());
    ArrayNode evidence = targetExecution.putArray("evidence");
    for (JsonNode e : run.path("evidence")) {
      // Each evidence item is stored as text; a non-textual item such as an object becomes an
      // empty string through asText.
      evidence.add(e.asText());
    }
    targetExecution.put("submitted", submitted);
    targetExecution.put("completed", completed);

    observed.put("outputProduced", outputProduced);
    // Non-numeric counts and blank or non-text strings are stored as null, so an absent
    // measurement stays distinct from a zero.
    putIntOrNull(observed, "rowCount", output.path("rows"));
    putIntOrNull(observed, "pageCount", output.path("pages"));
    putTextOrNull(observed, "checksum", output.path("sha256"));
    putTextOrNull(observed, "contentType", output.path("contentType"));
    putTextOrNull(observed, "marker", output.path("marker"));
    putTextOrNull(observed, "errorGroup", error.path("group"));
    putTextOrNull(observed, "errorKey", error.path("key"));
    putTextOrNull(observed, "birtException", error.path("birtException"));
    putTextOrNull(observed, "errorMessage", error.path("message"));
    putTextOrNull(observed, "logExcerpt", error.path("logExcerpt"));
    // The usage log is copied whole, but only when it is a non-empty object.
    if (usage.isObject() && !usage.isEmpty()) {
      observed.set("usageLog", usage);
    } else {
      observed.putNull("usageLog");
    }

    String status;
    String reason;
    // The check order sets precedence. Not submitted outranks any error, an error outranks the
    // usage log, an unsuccessful usage log outranks missing completion, and only a completed run
    // can pass. Example: submitted, completed, no error, no output object and usage success 1
    // gives pass with the reason that REPORTUSAGELOG records success.
    if (!submitted) {
      status = COULD_NOT_CHECK;
      reason = "the runner did not submit the report" + detail(run);
    } else if (hasError) {
      status = FAIL;
      reason = "the product reported an error: " + describe(error);
    } else if (usageSuccess != null && !usageSuccess) {
      status = FAIL;
      reason = "REPORTUSAGELOG records the run as unsuccessful"
          + (usage.path("ulmsg").asText().isBlank() ? "" : ": " + usage.path("ulmsg").asText());
    } else if (!completed) {
      status = COULD_NOT_CHECK;
      reason = "the report was submitted and its completion was not observed" + detail(run);
    } else if (outputProduced || Boolean.TRUE.equals(usageSuccess)) {
      status = PASS;
      reason = (outputProduced ? "output produced on the target" : "REPORTUSAGELOG records success")
          + (outputProduced && Boolean.TRUE.equals(usageSuccess) ? " and REPORTUSAGELOG records success" : "");
    } else if (usageSuccess == null && !output.isObject()) {
      status = COULD_NOT_CHECK;
      reason = "the run completed but neither an output nor a REPORTUSAGELOG row was captured";
    } else {
      status = FAIL;
      reason = "the run completed with no output and no success recorded";
    }
    targetExecution.put("status", status);
    targetExecution.put("reason", reason);

    // The run's own target and report name are carried forward for record.
    if (run.has("target")) {
      result.set("target", run.path("target"));
    }
    result.put("report", run.path("report").asText(""));
    return result;
  }

  /**
   * Read every stored record of this model under a directory, validated against the schema.
   *
   * @return lower-cased report name → evidence record
   */
  public static Map<String, JsonNode> readAll(Path evidenceDir) {
    // A TreeMap keeps keys sorted. A null, missing or non-directory path gives an empty map rather
    // than an error.
    Map<String, JsonNode> out = new TreeMap<>();
    if (evidenceDir == null || !Files.isDirectory(evidenceDir)) {
      return out;
    }
    try (Stream<Path> files = Files.list(evidenceDir)) {
      // Files are read in sorted path order, so when two records share a report name ignoring
      // case, the later file wins.
      for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
        JsonNode record = Json.MAPPER.readTree(Files.readString(file));
        // JSON files of another model are skipped without validation. A file that cannot be read
        // or parsed ends the whole read with a HarnessException.
        if (!MODEL.equals(record.path("model").asText())) {
          continue;
        }
        SchemaCheck.require(schema(), record, file.toString());
        out.put(record.path("report").asText().toLowerCase(Locale.ROOT), record);
      }
    } catch (IOException ex) {
      throw new HarnessException("read birt evidence " + evidenceDir, ex);
    }
    return out;
  }

  /**
   * A one-line summary of a record, with the static and target-execution statuses
   * kept as separate axes.
   */
  public static String summary(JsonNode record) {
    // asText on a missing node gives an empty string, so a record without a status prints an empty
    // status.
    String staticStatus = record.path("staticAssessment").path("status").asText();
    String targetStatus = record.path("targetExecution").path("status").asText();
    // The "?" default applies only when release is absent. An empty release, as in unknownTarget,
    // prints nothing, and trim removes the leftover space.
    String target = record.path("target").path("release").asText("?") + " " + record.path("target").path("maxupg").asText("");
    StringBuilder line = new StringBuilder(record.path("report").asText())
        .append(": static ").append(staticStatus)
        .append("; target execution ").append(targetStatus);
    // A pass shows where and when, and a fail shows where and why. could-not-check and any other
    // status show only the reason.
    if (targetStatus.equals(PASS)) {
      line.append(" on ").append(target.trim()).append(" at ").append(record.path("targetExecution").path("executedAt").asText());
    } else if (targetStatus.equals(FAIL)) {
      line.append(" on ").append(target.trim()).append(" — ").append(record.path("targetExecution").path("reason").asText());
    } else {
      line.append(" — ").append(record.path("targetExecution").path("reason").asText());
    }
    return line.toString();
  }

  /** The parsed evidence schema, loaded from the classpath. */
  public static JsonNode schema() {
    // A missing resource is turned into a HarnessException instead of letting a null stream reach
    // readTree.
    try (InputStream in = BirtEvidence.class.getClassLoader().getResourceAsStream(SCHEMA)) {
      if (in == null) {
        throw new HarnessException("schema not on classpath: " + SCHEMA);
      }
      return Json.MAPPER.readTree(in);
    } catch (IOException ex) {
      throw new HarnessException("read " + SCHEMA, ex);
    }
  }

  /**
   * Carries the same three keys as a captured target, all empty strings, so the record keeps its
   * usual target shape.
   */
  private static ObjectNode unknownTarget() {
    ObjectNode t = Json.MAPPER.createObjectNode();
    t.put("release", "").put("maxupg", "").put("capturedAt", "");
    return t;
  }

  /**
   * An assessment block with status not-assessed and empty dependency and finding lists.
   */
  private static ObjectNode notAssessed() {
    ObjectNode s = Json.MAPPER.createObjectNode();
    s.put("status", "not-assessed");
    s.putArray("dependencies");
    s.putArray("findings");
    return s;
  }

  /**
   * Example: group G, key 12 and message M give "G 12 — M". A key is shown only together with its
   * group.
   */
  private static String describe(JsonNode error) {
    List<String> bits = new ArrayList<>();
    if (!error.path("group").asText().isBlank()) {
      bits.add(error.path("group").asText() + (error.path("key").asText().isBlank() ? "" : " " + error.path("key").asText()));
    }
    if (!error.path("birtException").asText().isBlank()) {
      bits.add(error.path("birtException").asText());
    }
    if (!error.path("message").asText().isBlank()) {
      bits.add(error.path("message").asText());
    }
    return String.join(" — ", bits);
  }

  /**
   * Returns a blank detail as an empty string; otherwise it is wrapped in parentheses with a
   * leading space for appending to a reason.
   */
  private static String detail(JsonNode run) {
    String detail = run.path("detail").asText("");
    return detail.isBlank() ? "" : " (" + detail + ")";
  }

  /**
   * asInt truncates fractions, so a row count of 2.7 is stored as 2.
   */
  private static void putIntOrNull(ObjectNode target, String field, JsonNode value) {
    if (value.isNumber()) {
      target.put(field, value.asInt());
    } else {
      target.putNull(field);
    }
  }

  /**
   * Blank text and non-text values such as numbers are both stored as null.
   */
  private static void putTextOrNull(ObjectNode target, String field, JsonNode value) {
    if (value.isTextual() && !value.asText().isBlank()) {
      target.put(field, value.asText());
    } else {
      target.putNull(field);
    }
  }
}
