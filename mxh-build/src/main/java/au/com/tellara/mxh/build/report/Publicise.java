package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An assessment fit to publish: the findings, grades, owners, actions, closure tests, decisions, run
 * id and counts as delivered, and none of how mxh knew: no IBM update script name, no image or
 * registry reference, no derivation.
 */
public final class Publicise {

    private Publicise() {}

    /** IBM update scripts are named for their level and step, such as V7612_04 or V8000_01.dbc. */
    private static final Pattern SCRIPT = Pattern.compile("\\bV\\d{4,5}_\\d{2,3}(\\.[A-Za-z0-9]+)?\\b");
    /** Container images and registries: an icr.io reference, an image digest, a harvested image. */
    private static final Pattern IMAGE = Pattern.compile(
            "\\b(?:[\\w-]+\\.)*icr\\.io/\\S*|\\bsha256:[0-9a-f]{64}\\b|harvested image \\S+");
    /** Fields that say how a finding was derived; they are left out whole. */
    private static final Set<String> DERIVATION = Set.of("derivation", "derivations");
    /** Fields kept exactly as delivered, even where they name the method: leaks reports them instead. */
    private static final Set<String> AS_DELIVERED = Set.of("message", "requiredAction", "closureTest", "owner");

    /** A copy with the derivations left out and the method's names taken out of every other text. */
    public static ObjectNode apply(JsonNode assessment) {
        ObjectNode copy = assessment.deepCopy();
        scrub(copy);
        return copy;
    }

    /** The same for a markdown page. */
    public static String applyToMarkdown(String text) {
        return IMAGE.matcher(SCRIPT.matcher(text).replaceAll("an IBM update script")).replaceAll("an IBM image");
    }

    /** The JSON paths that still name the method. */
    public static List<String> leaks(JsonNode tree) {
        List<String> out = new ArrayList<>();
        leaks(tree, "", out);
        return out;
    }

    /** True when the text still names the method. */
    public static boolean leaks(String text) {
        return SCRIPT.matcher(text).find() || IMAGE.matcher(text).find();
    }

    private static void scrub(JsonNode n) {
        if (n instanceof ObjectNode o) {
            o.remove(DERIVATION);
            for (Map.Entry<String, JsonNode> e : o.properties()) {
                if (e.getValue().isTextual()) {
                    if (!AS_DELIVERED.contains(e.getKey())) e.setValue(TextNode.valueOf(applyToMarkdown(e.getValue().asText())));
                } else {
                    scrub(e.getValue());
                }
            }
        } else if (n instanceof ArrayNode a) {
            for (int i = 0; i < a.size(); i++) {
                if (a.get(i).isTextual()) a.set(i, TextNode.valueOf(applyToMarkdown(a.get(i).asText())));
                else scrub(a.get(i));
            }
        }
    }

    private static void leaks(JsonNode n, String path, List<String> out) {
        if (n.isObject()) {
            n.fields().forEachRemaining(e -> {
                String p = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
                if (DERIVATION.contains(e.getKey())) out.add(p);
                else leaks(e.getValue(), p, out);
            });
        } else if (n.isArray()) {
            for (int i = 0; i < n.size(); i++) leaks(n.get(i), path + "[" + i + "]", out);
        } else if (n.isTextual() && leaks(n.asText())) {
            out.add(path);
        }
    }
}
