package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** What the readiness checks share: the report's wording helpers and the IBM topics they cite. */
public final class Checks {

    private Checks() {}

    /* IBM documentation topics. Where the page address is not known, the link is IBM documentation's
       search for the topic's words. */
    public static final Action.Source API_KEYS = ibm("API keys for Maximo Manage");
    public static final Action.Source API_LOGIN = ibm("Maximo Manage REST API authentication");
    public static final Action.Source ATTACHMENTS = ibm("Maximo Manage attachments storage");
    public static final Action.Source ATTACHMENTS_S3 = ibm("Maximo Manage attachments S3 object storage");
    public static final Action.Source BIRT = ibm("Maximo Manage BIRT reports");
    public static final Action.Source CHECKLIST = ibm("Maximo Manage upgrade checklist");
    public static final Action.Source CRON_BUNDLE = ibm("Maximo Manage cron server bundle");
    public static final Action.Source CUSTOM_ARCHIVE = ibm("Maximo Manage customization archive");
    public static final Action.Source JAVA17 = ibm("Maximo Manage Java 17");
    public static final Action.Source JAVA25 = ibm("Maximo Manage Java 25");
    public static final Action.Source JMS = ibm("Maximo Manage JMS integration queues");
    public static final Action.Source LEGACY_REST = ibm("Maximo Manage REST API legacy maxrest");
    public static final Action.Source TIMEZONE = ibm("Maximo Manage server time zone");
    public static final Action.Source USER_SYNC_DOC = ibm("Maximo Application Suite user synchronization Manage");
    public static final Action.Source WORK_CENTERS = ibm("Maximo Manage work centers role-based applications");

    private static Action.Source ibm(String topic) {
        return new Action.Source("IBM documentation: " + topic,
                "https://www.ibm.com/docs/en/search/" + URLEncoder.encode(topic, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /** A SQL or command line, set as code in the report's markdown. */
    public static String code(String text) {
        return text.contains("`") ? "`` " + text + " ``" : "`" + text + "`";
    }

    /** The first {@code limit} names as code, then how many more there are. */
    public static String joinCodes(Collection<String> names, int limit) {
        List<String> shown = new ArrayList<>();
        for (String n : names) {
            if (shown.size() == limit) break;
            shown.add(code(n));
        }
        String s = String.join(", ", shown);
        return names.size() > limit ? s + " and " + (names.size() - limit) + " more" : s;
    }

    /** "1 file", "2 files". */
    public static String plural(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /** The assessment's findings of one kind. */
    public static List<JsonNode> findings(JsonNode assessment, String kind) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode f : assessment.path("findings")) {
            if (f.path("kind").asText().equals(kind)) out.add(f);
        }
        return out;
    }
}
