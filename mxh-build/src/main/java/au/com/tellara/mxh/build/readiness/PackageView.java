package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** What an input package supplies, as the readiness checks read it. */
public record PackageView(Map<String, Script> scripts, Map<String, String> javaClasses,
                          List<Map<String, String>> launchPoints, Map<String, List<Map<String, String>>> tables,
                          JsonNode products, List<String> read) {

    /** An automation script and its source. */
    public record Script(String name, String source) {}

    /** The rows of one configuration table, by its lower-case name; empty when not supplied. */
    public List<Map<String, String>> table(String name) {
        return tables.getOrDefault(name.toLowerCase(java.util.Locale.ROOT), List.of());
    }

    public static PackageView read(Path configuration, List<Path> code, Path presentation, Path launchPoints,
                                   Path dictionary) {
        return read(configuration, code, presentation, launchPoints, dictionary, List.of(), null);
    }

    public static PackageView read(Path configuration, List<Path> code, Path presentation, Path launchPoints,
                                   Path dictionary, List<Path> javaJars, Path security) {
        if (configuration == null && (code == null || code.isEmpty()) && presentation == null && launchPoints == null
                && dictionary == null && (javaJars == null || javaJars.isEmpty()) && security == null) {
            return new PackageView(Map.of(), Map.of(), List.of(), Map.of(), null, List.of());
        }
        throw new UnsupportedOperationException("issue 7: PackageView.read of a package's surfaces");
    }
}
