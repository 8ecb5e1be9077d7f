package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/** An assessment fit to publish: what was found kept, how mxh knew it left out. */
public final class Publicise {

    private Publicise() {}

    public static ObjectNode apply(JsonNode assessment) {
        throw new UnsupportedOperationException("issue 8: Publicise.apply");
    }

    public static String applyToMarkdown(String text) {
        throw new UnsupportedOperationException("issue 8: Publicise.applyToMarkdown");
    }

    public static List<String> leaks(JsonNode tree) {
        throw new UnsupportedOperationException("issue 8: Publicise.leaks");
    }

    public static boolean leaks(String text) {
        throw new UnsupportedOperationException("issue 8: Publicise.leaks");
    }
}
