package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

/** What a second run needs of a baseline assessment. */
public final class Rerun {

    private Rerun() {}

    /** The baseline's {@code assessment.json}; refused when it is absent or not a JSON object. */
    public static JsonNode readAssessment(Path dir) {
        Path file = dir.resolve("assessment.json");
        if (!Files.isRegularFile(file))
            throw new HarnessException("no assessment.json in " + dir + " — --baseline names the output directory of an assessment");
        JsonNode n;
        try {
            n = Json.MAPPER.readTree(Files.readString(file));
        } catch (Exception e) {
            throw new HarnessException(file + " is not JSON: " + e.getMessage(), e);
        }
        if (n == null || !n.isObject()) throw new HarnessException(file + " is not a JSON object");
        return n;
    }

    /** The run id of the baseline's lock, else of its assessment.json, else null. */
    public static String baselineRunId(Path dir) {
        for (String name : new String[] {"mxh.lock.json", "assessment.json"}) {
            try {
                String id = Json.MAPPER.readTree(Files.readString(dir.resolve(name))).path("runId").asText("");
                if (!id.isBlank()) return id;
            } catch (Exception e) {
                // an absent or unreadable file carries no run id; the next one is asked
            }
        }
        return null;
    }

    /** {@code kind|object|attribute}, an absent field as "". */
    public static String keyOf(JsonNode finding) {
        return finding.path("kind").asText("") + "|" + finding.path("object").asText("") + "|"
                + finding.path("attribute").asText("");
    }

    /** The file part of a site: no {@code #} fragment, no trailing {@code :line}, {@code /} separators. */
    public static String siteFile(String site) {
        String x = site.replace('\\', '/');
        int hash = x.indexOf('#');
        if (hash >= 0) x = x.substring(0, hash);
        int colon = x.lastIndexOf(':');
        if (colon > x.lastIndexOf('/') && colon > 0 && x.substring(colon + 1).matches("\\d+"))
            x = x.substring(0, colon);
        return x;
    }

    /** Refuses a run whose customer differs from the one the baseline was made for. */
    public static void requireSameEstate(String baselineCustomer, String customer) {
        if (baselineCustomer == null || baselineCustomer.isBlank() || customer == null || customer.isBlank()) return;
        if (!baselineCustomer.strip().equals(customer.strip()))
            throw new HarnessException("the baseline assessment is customer \"" + baselineCustomer
                    + "\" and this run is for \"" + customer + "\": a closure record is only about the system"
                    + " the findings were made on");
    }
}
