package au.com.tellara.mxh.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One object of a metadata pack: its attributes, upper-cased, and whether the pack describes it
 * completely or only by example.
 */
public record ObjectMeta(String object, boolean complete, Map<String, JsonNode> attributes) {

    /** Read from a pack's {@code <OBJECT>.json}. */
    public static ObjectMeta read(JsonNode n) {
        Map<String, JsonNode> attrs = new TreeMap<>();
        n.path("attributes").fields().forEachRemaining(e -> attrs.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue()));
        return new ObjectMeta(n.path("object").asText().toUpperCase(Locale.ROOT), n.path("complete").asBoolean(false), attrs);
    }

    /** Case-insensitive. */
    public boolean knows(String attribute) {
        return attribute != null && attributes.containsKey(attribute.toUpperCase(Locale.ROOT));
    }
}
